/*
 * Shows a 900px-wide dialog with a read-only grid of activity summaries for one client. The
 * summaries are loaded from PedidoService by the given EstruturaUsuario and the client's
 * getCpfCnpj value. The constructor builds content only when the ATIVIDADE_VIEW permission holds;
 * otherwise it shows a notification and leaves the dialog empty. Each row's Abrir button reloads
 * the full Pedido and hands it to the shared AtividadeView.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.PedidoResumeDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

public class ClienteAtividadeView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final PedidoService pedidoService;
	private final Cliente cliente;
	private Grid<PedidoResumeDTO> grid;
	private final EstruturaUsuario eu;
	/**
	 * Created without a click listener; whoever opens the dialog wires closing through
	 * getCloseButton, and init places it in the footer.
	 */
	private final Button btnClose;
	private final AtividadeView atividadeView;
	private final EstruturaUsuarioService eus;

	public ClienteAtividadeView(Cliente cliente, EstruturaUsuario eu, PedidoService pedidoService, AtividadeView atividadeView, EstruturaUsuarioService eus) {
		this.pedidoService = pedidoService;
		this.eus = eus;
		this.cliente = cliente;
		this.atividadeView = atividadeView;
		this.eu = eu;
		this.btnClose = UIUtils.createSmallButton("Fechar");
		// Without the permission init never runs, so grid stays null and nothing is added to the
		// dialog.
		if (hasPermission("ATIVIDADE_VIEW")) {
			init();
		} else {
			UIUtils.showNotification("Você não tem Permissão para visualisar as atividades desse cliente");
		}
	}

	public Button getCloseButton() {
		return btnClose;
	}

	private void povoa() {
		// Filters by the eu passed to the constructor, not by getEu(), and runs once from init
		// after every column exists.
		grid.setItems(pedidoService.getForResume(eu, cliente.getCpfCnpj()));
	}

	private void init() {
		this.setWidth("900px");
		grid = new Grid<>(PedidoResumeDTO.class);
		// setColumns with no arguments clears the columns generated from PedidoResumeDTO's
		// properties, so only the columns added below show.
		grid.setColumns();
		//Tipo da atividade
		grid.addColumn(new TextRenderer<>(p -> p.getTipoAtividade())).setFlexGrow(0).setWidth("130px")
		.setHeader("Tipo");

		//Número
		grid.addColumn(new TextRenderer<>(p -> p.getNumero())).setFlexGrow(0).setWidth("180px")
		.setHeader("Número");

		//Status
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getStatus()))).setHeader("Status").setFlexGrow(0)
		.setWidth("200px");

		//Criado
		grid.addColumn(new TextRenderer<>(p -> p.getDataCadastro() == null ? "" : p.getDataCadastro().format(FormatDate.DATE_BR.toDTF()))).setFlexGrow(0).setWidth("150px")
		.setHeader("Criação");

		//Atualizado
		grid.addColumn(new TextRenderer<>(p -> p.getDataHoraAtualizacao() == null ? "" : p.getDataHoraAtualizacao().format(FormatDate.DATETIME_BR.toDTF()))).setFlexGrow(0).setWidth("180px")
		.setHeader("Atualização");

		//Data Retorno.
		grid.addColumn(new TextRenderer<>(p -> p.getDataRetornoFuturo() == null ? "" : p.getDataRetornoFuturo().format(FormatDate.DATE_BR.toDTF()))).setFlexGrow(0).setWidth("180px")
		.setHeader("Retorno Futuro");

		//Login
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getLogin()))).setHeader("Usuário").setFlexGrow(0)
		.setWidth("250px");

		//Tags
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getTags()))).setHeader("Tags").setFlexGrow(0)
		.setWidth("200px");

		//Ação
		grid.addColumn(new ComponentRenderer<Button, PedidoResumeDTO>(p -> {
			Button btn = UIUtils.createSmallButton("Abrir");
			btn.setEnabled(hasPermission("ATIVIDADE_VIEW"));
			// Hidden by default and shown below only for rows whose owning structure lies within
			// the current user's hierarchy, as checked by naHierarquia.
			btn.setVisible(false);
			btn.addClickListener(e -> {
				// The row holds only a summary DTO, so each click reloads the full Pedido by id.
				Pedido pedido = pedidoService.getById(p.getId());
				abrePedido(pedido);
			});
			if (eus.naHierarquia(getEu(), p.getEstruturaUsuarioId())) {
				btn.setVisible(true);
			}
			return btn;
		})).setFlexGrow(0).setWidth("150px");

		povoa();
		add(UIUtils.createHeader("Atividades do Cliente"));
		add(grid);
		add(new FooterContainer(btnClose));
	}

	private void abrePedido(Pedido pedido) {
		atividadeView.create(pedido, getEu(), pedido.getPedidoTipo());
		// Save is enabled only when the activity's owner is the current user, e.g. owner id 7 with
		// getEu() id 7 enables it, while owner id 9 leaves it disabled.
		atividadeView.getBtnSalvar().setEnabled(pedido.getEstruturaUsuario().getId().equals(getEu().getId()));
	}
}
