/*
 * Shows the stage history of one order in a fixed-size dialog with a grid. create clears the
 * dialog, adds a header, the grid built by getGrid and a close button, then opens it, so each call
 * rebuilds everything for the given order. getGrid puts a new grid in the grid field with
 * hand-made columns for stage, the interval between entering and leaving, entry and exit times and
 * the users recorded on each, then povoa fills it from the service.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoStatus;
import br.com.quabedex.app.features.pedido.service.PedidoStatusService;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped, one instance per injecting view. Each create call rebuilds the dialog's content.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AtividadeStatusView extends Dialog {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoStatusService pedidoStatusService;

	/**
	 * Replaced by every getGrid call; povoa reads it, so povoa must run only after the grid is
	 * built.
	 */
	private Grid<PedidoStatus> grid;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public void create(Pedido pedido) {
		// Clearing first keeps repeated calls on the same instance from stacking headers, grids
		// and footers.
		this.removeAll();
		this.setWidth("1124px");
		this.setHeight("600px");

		this.add(UIUtils.createHeader("Movimentação de status"));
		this.add(getGrid(pedido));
		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.addClickListener(e -> this.close());

		this.add(new FooterContainer(btnFechar));
		this.open();
	}
	
	private VerticalContainer getGrid(Pedido pedido) {
		grid = new Grid<>(PedidoStatus.class);
		// With no arguments this drops the columns generated from the PedidoStatus bean, leaving
		// only the ones added below.
		grid.setColumns();
		grid.setWidthFull();

		grid.addColumn(new ComponentRenderer<>(pa -> {
			return UIUtils.createBreakWrapSpan(pa.getPedidoEtapa().getNome());
		})).setHeader("Etapa").setFlexGrow(0).setWidth("200px");

		grid.addColumn(new TextRenderer<>(p -> {
			// DateTimeUtil computes the text shown from the entry and exit times of the status.
			return DateTimeUtil.intervaloEmHoras(p.getDataHoraEntrou(), p.getDataHoraSaiu());
		})).setFlexGrow(0).setWidth("100px").setHeader("Tempo");
		
		grid.addColumn(new TextRenderer<>(p -> {
			// A null time shows as an empty cell instead of being formatted; the exit column below
			// does the same.
			return p.getDataHoraEntrou() == null ? "" : p.getDataHoraEntrou().format(FormatDate.DATETIME_BR.toDTF());
		})).setFlexGrow(0).setWidth("200px").setHeader("Entrou");
		
		grid.addColumn(new ComponentRenderer<>(pa -> {
			// A status without a recorded user likewise shows empty text rather than reading
			// through null.
			return UIUtils.createBreakWrapSpan(
					pa.getEstruturaUsuarioEntrou() == null ? "" : pa.getEstruturaUsuarioEntrou().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("160px");

		
		
		grid.addColumn(new TextRenderer<>(p -> {
			return p.getDataHoraSaiu() == null ? "" : p.getDataHoraSaiu().format(FormatDate.DATETIME_BR.toDTF());
		})).setFlexGrow(0).setWidth("200px").setHeader("Saiu");
		

		grid.addColumn(new ComponentRenderer<>(pa -> {
			return UIUtils.createBreakWrapSpan(
					pa.getEstruturaUsuarioSaiu() == null ? "" : pa.getEstruturaUsuarioSaiu().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("160px");

		
		
		// Runs after all columns exist, filling the grid with the order's status entries from the
		// service.
		povoa(pedido);

		pedidoStatusService.getByPedido(pedido);
		
		VerticalContainer v =  new VerticalContainer();
		v.setHeight("500px");
		v.add(grid);
		return v;
		
	}


	
	private void povoa(Pedido pedido) {
		grid.setItems(pedidoStatusService.getByPedido(pedido));
	}
}
