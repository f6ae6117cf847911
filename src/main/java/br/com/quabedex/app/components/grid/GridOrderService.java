/*
 * Stores and reads a user's column order for a grid as one GridOrder row, keyed by user structure,
 * grid name and pedido type, with the column keys joined into a single comma-separated string.
 * save with a key and a list looks up the existing row for that key and either updates it or
 * builds a new one, then hands it to save(GridOrder), which validates before the repository
 * persists it. getColuns reverses the join, and delete removes the row for the key.
 */
package br.com.quabedex.app.components.grid;

import br.com.quabedex.app.components.grid.model.GridNameEnum;
import br.com.quabedex.app.components.grid.model.GridOrder;
import br.com.quabedex.app.components.grid.repository.GridOrderRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import com.vaadin.flow.component.grid.Grid;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GridOrderService implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private GridOrderRepository gor;

	public void delete(EstruturaUsuario eu, Grid<?> grid, GridNameEnum gridName, PedidoTipoEnum tipo) {
		gor.deleteByEstruturaUsuarioAndGridNameAndPedidoTipo(eu, gridName, tipo);
	}

	/**
	 * Returns null when no row exists for the key; a stored "codigo,data,valor" comes back as
	 * three entries in that order.
	 */
	public String[] getColuns(EstruturaUsuario eu, Grid<?> grid, GridNameEnum gridName, PedidoTipoEnum tipo) {
		GridOrder g = gor.findByEstruturaUsuarioAndGridNameAndPedidoTipo(eu, gridName, tipo);
		if (g == null)
			return null;
		return g.getListaColunas().split(",");
	}

	public GridOrder save(EstruturaUsuario eu, GridNameEnum gridName, List<String> colunas, PedidoTipoEnum tipo) {
		// A missing key part or an empty column list returns null without touching the repository.
		if (tipo == null || eu == null || gridName == null || colunas.size() <= 0)
			return null;
		GridOrder g = gor.findByEstruturaUsuarioAndGridNameAndPedidoTipo(eu, gridName, tipo);
		if (g == null) {
			g = new GridOrder();
			g.setGridName(gridName);
			g.setPedidoTipo(tipo);
			g.setEstruturaUsuario(eu);
		}
		// getColuns splits on the same separator, so the round trip holds only while no column key
		// itself contains a comma.
		g.setListaColunas(StringUtils.join(colunas, ","));
		return save(g);
	}

	/**
	 * Runs on every save path and rejects a row lacking the user structure, grid name or a
	 * non-empty column string with a BusinessException; pedido type is not checked here.
	 */
	public GridOrder save(GridOrder go) {
		if (go.getEstruturaUsuario() == null)
			throw new BusinessException("EU não informado");
		if (go.getGridName() == null)
			throw new BusinessException("Grid name nao informado");
		if (go.getListaColunas() == null || go.getListaColunas().isEmpty())
			throw new BusinessException("Lista de coluans nao informadas");

		return gor.save(go);
	}


}
