package br.com.quabedex.app.features.kanbanpedidos.model;

import br.com.quabedex.app.features.kanbanpedidos.KanbanColunaView;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the state a kanban column works with: its view, the orders loaded into it, sort direction,
 * filter and current page.
 */
public class KanbanListenerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private KanbanColunaView	main;

	private List<ProducaoPedidoDTO>	lista;

	/**
	 * Boxed Boolean, so null is possible and differs from false; callers that unbox isAsc() must
	 * handle null.
	 */
	private Boolean					asc;

	private ProducaoPedidoFilter	filter;

	private KanbanPedidos			kp;

	/**
	 * Boxed Integer that stays null until set, so unboxing it before a page is assigned throws
	 * NullPointerException.
	 */
	private Integer					paginaAtual;

	/**
	 * @return the main
	 */
	public KanbanColunaView getMain() {
		return main;
	}

	/**
	 * @param main the main to set
	 */
	public void setMain(KanbanColunaView main) {
		this.main = main;
	}

	/**
	 * @return the lista
	 */
	public List<ProducaoPedidoDTO> getLista() {
		return lista;
	}

	/**
	 * @param lista the lista to set
	 */
	public void setLista(List<ProducaoPedidoDTO> lista) {
		this.lista = lista;
	}

	/**
	 * @return the asc
	 */
	public Boolean isAsc() {
		return asc;
	}

	/**
	 * @param asc the asc to set
	 */
	public void setAsc(Boolean asc) {
		this.asc = asc;
	}

	/**
	 * @return the filter
	 */
	public ProducaoPedidoFilter getFilter() {
		return filter;
	}

	/**
	 * @param filter the filter to set
	 */
	public void setFilter(ProducaoPedidoFilter filter) {
		this.filter = filter;
	}

	/**
	 * @return the kp
	 */
	public KanbanPedidos getKp() {
		return kp;
	}

	/**
	 * @param kp the kp to set
	 */
	public void setKp(KanbanPedidos kp) {
		this.kp = kp;
	}

	/**
	 * @return the paginaAtual
	 */
	public Integer getPaginaAtual() {
		return paginaAtual;
	}

	/**
	 * @param paginaAtual the paginaAtual to set
	 */
	public void setPaginaAtual(Integer paginaAtual) {
		this.paginaAtual = paginaAtual;
	}
	
}
