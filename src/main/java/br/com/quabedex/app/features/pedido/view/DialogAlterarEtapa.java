/*
 * Opens a dialog in which the user picks a target stage for one or more production orders and
 * moves them there. The stage grid is filled by povoa from PedidoEtapaService using the name
 * filter, the chosen origin and the order type given at construction, and is refilled whenever
 * either filter changes. Choosing an origin also shows an HTML warning listing orders whose own
 * origin differs. Confirm stores the chosen stage in etapa and hands the move to PedidoService;
 * getDialog returns null until open has run.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.TextRenderer;

import java.io.Serializable;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

public class DialogAlterarEtapa implements SecurityContext, Serializable {
	private static final long serialVersionUID = 1L;
	private final EstruturaUsuario estruturaUsuario;
	private final PedidoService pedidoService;
	private final PedidoEtapaService pedidoEtapaService;
	/**
	 * One order takes the single move path with a local editability check, and more than one takes
	 * the batch path.
	 */
	private final List<ProducaoPedidoDTO> pedidos;
	private final PedidoOrigemService pedidoOrigemService;
	private final PedidoTipoEnum pte;
	private Dialog dialog;
	private PedidoEtapa etapa;

	public Dialog getDialog() {
		return dialog;
	}

	public DialogAlterarEtapa(final List<ProducaoPedidoDTO> pedidos, final EstruturaUsuario estruturaUsuario,
			final PedidoService pedidoService, final PedidoEtapaService pedidoEtapaService,
			final PedidoOrigemService pedidoOrigemService, final PedidoTipoEnum pte) {
		this.pte = pte;
		this.estruturaUsuario = estruturaUsuario;
		this.pedidoOrigemService = pedidoOrigemService;
		this.pedidoService = pedidoService;
		this.pedidoEtapaService = pedidoEtapaService;
		this.pedidos = pedidos;
	}

	/**
	 * Stays null until Confirm is pressed with a selection, and is set even when a single
	 * non-editable move is then refused.
	 */
	public PedidoEtapa getEtapa() {
		return etapa;
	}

	public void open() {
		final Card card = new Card();
		card.setHeader("Etapa atividade");
		
		final Div alertOrigem = new Div();
		alertOrigem.setWidth("300px");

		final TextField nome = new TextField("Filtrar atividade");
		final Grid<PedidoEtapa> grid = new Grid<>();

		final ComboBox<PedidoOrigem> cbOrigem = new ComboBox<>("Origem",
				pedidoOrigemService.getByEstruturaTipoActiveOnly(estruturaUsuario.getEstrutura().getEstruturaTipo()));
		cbOrigem.setItemLabelGenerator(PedidoOrigem::getNome);
		// The listener is added before the default origin is set, so that value both fills the
		// grid and builds the warning.
		cbOrigem.addValueChangeListener(e -> {
			povoa(grid, nome.getValue(), e.getValue());
			String msg = "";
			for (ProducaoPedidoDTO ppd : pedidos) {
				// A null origin produces no warning lines and clears the previous message.
				if (e.getValue() != null && !ppd.getPedidoOrigemId().equals(e.getValue().getId())) {
					if (msg.isBlank()) {
						msg = "<b>Atenção, origens divergentes</b><BR>";
					}
					// Order number and origin name are HTML-escaped because the message is set as
					// innerHTML.
					msg = msg + "Pedido <b>" + HtmlUtils.htmlEscape(String.valueOf(ppd.getNumeroPedido()))
							+ "</b> Origem <b>" + HtmlUtils.htmlEscape(String.valueOf(ppd.getNomeOrigem()))
							+ "</b><BR>";
				}
			}
			alertOrigem.getElement().setProperty("innerHTML", "<span>"+msg+"</span>");
				
		});
		
		// The origin returned by getOrigemAtividade for the structure becomes the initial filter.
		final PedidoOrigem origemAtividade = pedidoOrigemService.getOrigemAtividade(estruturaUsuario.getEstrutura());
		cbOrigem.setValue(origemAtividade);

		grid.addColumn(new TextRenderer<>(p -> p.getNome())).setHeader("Nome").setSortable(true).setFlexGrow(0)
				.setWidth("400px");
		grid.addColumn(new TextRenderer<>(p -> p.getPedidoOrigem().getNome())).setHeader("Origem")
				.setSortable(true).setFlexGrow(0).setWidth("190px");

		// Fills the grid explicitly for cases where setting the origin fires no change event, such
		// as when it stays null.
		povoa(grid, nome.getValue(), cbOrigem.getValue());

		nome.addValueChangeListener(e -> povoa(grid, e.getValue(), cbOrigem.getValue()));
		card.setContent(
				UIUtils.createSmallSpan("Total Atividades: " + pedidos.size()), 
				new HorizontalContainer(new VerticalContainer(cbOrigem, nome), alertOrigem), 
				grid
				);

		final Button btnConfirmar = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
		// The button disables itself on click; only the empty-selection path enables it again,
		// because the other paths close the dialog.
		btnConfirmar.setDisableOnClick(true);

		final Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		card.setFooter(btnFechar, btnConfirmar);
		card.getFooterBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

		dialog = new Dialog();
		dialog.add(card);
		dialog.setWidth("600px");
		btnConfirmar.addClickListener(e -> {
			if (grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione uma Etapa");
				btnConfirmar.setEnabled(true);
				return;
			}
			// The grid uses its default single selection, so the first selected item is the chosen
			// stage.
			etapa = grid.getSelectedItems().iterator().next();
			if (pedidos.size() > 1) {
				// For several orders the ATIVIDADE_MOVER_NAO_EDITAVEIS permission is passed to
				// PedidoService as a flag, and the user is pointed to notifications for the
				// outcome.
				pedidoService.alterarEtapaPedido(pedidos, etapa, estruturaUsuario, hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"), false);
				UIUtils.showProcessNotification("Etapas alteradas com sucesso, resultado em notificacoes");
			} else {
				final ProducaoPedidoDTO p = pedidos.iterator().next();
				// A single non-editable order is refused here unless the user holds the
				// permission, yet the dialog still closes.
				if(!p.getEditavel() && !hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS")) {
					UIUtils.showNotification("Esta atividade está em uma etapa não editavel e você não tem permissão de movimenta-la");
				} else {
					// After the local check passes, true is passed for the editability flag.
					pedidoService.alterarEtapaPedido(p, etapa, estruturaUsuario,true, true);
					UIUtils.showNotification("Etapa alterada com sucesso");
				}
			}
			dialog.close();
		});
		btnFechar.addClickListener(e -> dialog.close());

		dialog.open();

	}

	/**
	 * Replaces all grid items with the active stages that match the structure, name filter, origin
	 * and order type.
	 */
	private void povoa(final Grid<PedidoEtapa> grid, final String filtername, final PedidoOrigem origem) {
		grid.setItems(pedidoEtapaService.getAtivosNomeContains(estruturaUsuario.getEstrutura(),
				filtername, origem, pte));
	}
}
