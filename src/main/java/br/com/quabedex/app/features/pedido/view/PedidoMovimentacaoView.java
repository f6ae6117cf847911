/*
 * Shows a dialog for one order that opens itself as soon as it is built. It holds a grid of the
 * order's movements, a footer with close and "Movimentar Pedido" buttons, and a grid of change-log
 * rows. The constructor stores the order and the three services, then calls create, which builds
 * the movement grid (filled by povoa), the footer and the log grid. Adding a movement opens a
 * nested dialog. On confirm it inserts the movement, saves the order and reloads only the movement
 * grid through povoa, which depends on the grid field that getMov sets. The log grid is loaded
 * once and never refreshed.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoLog;
import br.com.quabedex.app.features.pedido.model.PedidoMovimentacao;
import br.com.quabedex.app.features.pedido.service.PedidoLogService;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.grid.ItemDoubleClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.List;
import org.jsoup.nodes.Entities;

public class PedidoMovimentacaoView extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final Pedido pedido;
	private final PedidoLogService pls;
	private final PedidoMovimentacaoService pms;
	private final PedidoService pedidoService;
	/**
	 * Set in getMov and reused by povoa, so a reload after a new movement updates the grid already
	 * on screen; calling povoa before getMov would hit a null grid.
	 */
	private Grid<PedidoMovimentacao> grid;

	public PedidoMovimentacaoView(Pedido pedido, PedidoMovimentacaoService pms, PedidoLogService pls,
			PedidoService pedidoService) {
		this.pms = pms;
		this.pedidoService = pedidoService;
		this.pedido = pedido;
		this.pls = pls;
		// create reads pedido and the services, so every field must be assigned first; because
		// create ends with open(), constructing the view is enough to show it.
		create();
	}

	private void create() {
		setWidth("990px");
		// The order of the add calls sets the layout from top to bottom: movement grid, footer,
		// then the log grid.
		add(getMov());
		Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable) e -> close());
		add(new FooterContainer(btnClose, getBtnMov()));
		add(getLog());
		open();
	}

	private Button getBtnMov() {
		Button btnMov = UIUtils.createSmallButton("Movimentar Pedido");
		// Enabled when the order's current stage is editable or the user holds the permission to
		// move non-editable orders; this is checked only once, when the dialog is built.
		btnMov.setEnabled(pedido.getPedidoEtapa().isEditavel() || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
		btnMov.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable) e -> {
			Dialog d = new Dialog();
			TextArea ta = new TextArea("Texto Movimentação");
			ta.setWidth("230px");
			ta.setHeight("300px");
			Button b = UIUtils.createSmallButton("Movimentar");
			b.setDisableOnClick(true);
			b.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable) be -> {
				// setDisableOnClick disables the button on every click, so it is re-enabled here
				// first; otherwise the user could not retry after the empty-text notification.
				b.setEnabled(true);
				// Only null or empty text is rejected; text made only of spaces passes because
				// isEmpty is used, not isBlank.
				if (ta.getValue() != null && !ta.getValue().isEmpty()) {
					// The movement is recorded under the current user (getEu) before the order is
					// saved; closing the dialog and then calling povoa makes the new row appear.
					pms.insertMovimentacao(pedido.getId(), getEu(), ta.getValue());
					pedidoService.salvar(pedido);
					d.close();
					povoa();
				} else {
					UIUtils.showNotification("Informe um texto para movimentar");
				}
			});
			Button f = UIUtils.createSmallButton("Fechar");
			f.addClickListener((ComponentEventListener<ClickEvent<Button>>&Serializable) fe -> d.close());
			d.add(UIUtils.createHeader("Movimentação"));
			d.add(ta, new FooterContainer(f, b));
			d.open();
		});
		return btnMov;
	}

	private VerticalContainer getMov() {
		VerticalContainer v = new VerticalContainer();
		grid = new Grid<PedidoMovimentacao>(PedidoMovimentacao.class);
		// Calling setColumns with no arguments removes the columns generated from the bean, so
		// only the columns added below are shown.
		grid.setColumns();
		grid.setWidth("98%");
		grid.addColumn(new TextRenderer<PedidoMovimentacao>((ItemLabelGenerator<PedidoMovimentacao>&Serializable) p -> p.getPedido().getNumero())).setFlexGrow(0).setWidth("120px").setHeader("Numero");
		grid.addColumn(new TextRenderer<PedidoMovimentacao>((ItemLabelGenerator<PedidoMovimentacao>&Serializable) p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setFlexGrow(0).setWidth("180px")
				.setHeader("Data/Hora");
		grid.addColumn(new ComponentRenderer<Span, PedidoMovimentacao>((SerializableFunction<PedidoMovimentacao, Span>&Serializable) pm -> {
			return UIUtils.createBreakWrapSpan(pm.getEstruturaUsuario().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("200px");
		grid.addColumn(new ComponentRenderer<Span, PedidoMovimentacao>((SerializableFunction<PedidoMovimentacao, Span>&Serializable) pm -> {
			Span div = UIUtils.createBreakWrapSpan("");
			// The limit counts the original text, before escaping. A 600-character description
			// shows 500 characters plus "...".
			String text = pm.getDescricao();
			if (text.length() > 500) {
				text = text.substring(0, 500) + "...";
			}
			// escape markup from the user text, keeping only the line breaks as HTML
			text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<BR>");
			div.getElement().setProperty("innerHTML", text);
			return div;
		})).setHeader("Movimentação").setFlexGrow(0).setWidth("400px");
		// A single click shows the full description, not the 500-character cut, escaped with
		// Jsoup's Entities.escape before it reaches the dialog.
		grid.addItemClickListener((ComponentEventListener<ItemClickEvent<PedidoMovimentacao>>&Serializable) e -> InformationDialog.show("Movimentação", Entities.escape(e.getItem().getDescricao())));
		v.add(UIUtils.createHeader("Movimentações atividade " + pedido.getNumero()));
		v.add(grid);
		povoa();
		return v;
	}

	private void povoa() {
		// When the order has a non-blank origin number, the order's own movements are listed
		// first, followed by the origin order's movements; addAll writes into the list returned by
		// getByPedido, so that list must accept additions.
		if (pedido.getNumeroPedidoOrigem() != null && !pedido.getNumeroPedidoOrigem().isBlank()) {
			List<PedidoMovimentacao> lista = pms.getByPedido(pedido);
			lista.addAll(pms.getByPedidoOrigem(pedido.getNumeroPedidoOrigem()));
			grid.setItems(lista);
		} else {
			grid.setItems(pms.getByPedido(pedido));
		}
	}

	private VerticalContainer getLog() {
		VerticalContainer v = new VerticalContainer();
		Grid<PedidoLog> gridLog = new Grid<>(PedidoLog.class);
		gridLog.setColumns();
		gridLog.setWidth("98%");
		gridLog.addColumn(new TextRenderer<PedidoLog>((ItemLabelGenerator<PedidoLog>&Serializable) p -> p.getPedido().getNumero())).setFlexGrow(0).setWidth("120px").setHeader("Numero");
		gridLog.addColumn(new TextRenderer<PedidoLog>((ItemLabelGenerator<PedidoLog>&Serializable) p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setFlexGrow(0).setWidth("180px")
				.setHeader("Data/Hora");
		gridLog.addColumn(new ComponentRenderer<Span, PedidoLog>((SerializableFunction<PedidoLog, Span>&Serializable)pl -> {
			return UIUtils.createBreakWrapSpan(pl.getEstruturaUsuario().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("200px");
		gridLog.addColumn(new ComponentRenderer<Span, PedidoLog>((SerializableFunction<PedidoLog, Span>&Serializable) pl -> {
			return UIUtils.createBreakWrapSpan(pl.getAlteracoes());
		})).setHeader("Alterações").setFlexGrow(0).setWidth("300px");
		// The log rows are read once, when the dialog is built.
		gridLog.setItems(pls.getByPedido(pedido));
		// This grid opens the full escaped change text on a double-click, whereas the movement
		// grid opens on a single click.
		gridLog.addItemDoubleClickListener((ComponentEventListener<ItemDoubleClickEvent<PedidoLog>>&Serializable) e -> InformationDialog.show("Log itens",
				Entities.escape(e.getItem().getAlteracoes())));
		v.add(UIUtils.createHeader("Log itens atividade " + pedido.getNumero() + " * (a partir de 28/01/2022)"));
		v.add(gridLog);
		return v;
	}

}
