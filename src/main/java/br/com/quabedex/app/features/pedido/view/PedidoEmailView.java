/*
 * Dialog that lists the e-mails sent for one order, showing the sender's name, send time, subject
 * and recipients. Each row has a button that opens the stored message body as HTML in a
 * full-screen dialog. The constructor builds the grid, loads the rows once and opens the dialog at
 * once, so the caller only has to create it.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEmail;
import br.com.quabedex.app.features.pedido.repository.PedidoEmailRepository;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

public class PedidoEmailView extends Dialog {
	private static final long serialVersionUID = 1L;
	private final PedidoEmailRepository pmr;
	private final Pedido pedido;

	public PedidoEmailView(Pedido pedido, PedidoEmailRepository pmr) {
		this.pmr = pmr;
		this.pedido = pedido;
		init();
	}

	private void init() {
		setWidth("600px");
		Grid<PedidoEmail> grid = new Grid<>(PedidoEmail.class);
		// Removes the columns generated from PedidoEmail, so only the columns added below appear.
		grid.setColumns();

		grid.addColumn(new ComponentRenderer<>(
				pm -> UIUtils.createBreakWrapSpan(pm.getEstruturaUsuario().getUsuario().getNome())))
				.setHeader("Usuário").setFlexGrow(0).setWidth("200px");
		grid.addColumn(new TextRenderer<>(p -> p.getDataHoraEnvio().format(FormatDate.DATETIME_BR.toDTF())))
				.setFlexGrow(0).setWidth("250px").setHeader("Envio");
		grid.addColumn(new ComponentRenderer<>(pm -> UIUtils.createBreakWrapSpan(pm.getAssunto())))
				.setHeader("Assunto").setFlexGrow(0).setWidth("200px");
		grid.addColumn(new ComponentRenderer<>(pm -> UIUtils.createBreakWrapSpan(pm.getDestinatarios())))
				.setHeader("Destinatários").setFlexGrow(0).setWidth("200px");

		grid.addColumn(new ComponentRenderer<>(pm -> {
			Button btn = UIUtils.createSmallButton("Ver E-mail");
			btn.addClickListener(e -> {
				Dialog dialog = new Dialog();
				Div content = new Div();
				// Sets the message as the div's innerHTML, so the client renders it as markup
				// rather than plain text.
				content.getElement().setProperty("innerHTML", pm.getMensagem());
				Button fechar = UIUtils.createSmallButton("Fechar");
				fechar.addClickListener(c -> dialog.close());
				// The viewer takes the full screen so long HTML messages have room. Its own close
				// button closes only this inner dialog.
				dialog.setWidthFull();
				dialog.setHeightFull();
				dialog.add(new VerticalContainer(content, fechar));
				dialog.open();
			});
			return btn;
		})).setHeader("Conteúdo").setFlexGrow(0).setWidth("200px");

		// Rows are loaded only here, so e-mails sent while the dialog is open do not appear until
		// it is opened again.
		grid.setItems(pmr.findByPedido(pedido, null));

		Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnClose.addClickListener(e -> close());

		add(new VerticalContainer(UIUtils.createHeader("E-mails enviados "), grid, btnClose));

		open();
	}
}
