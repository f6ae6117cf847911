/*
 * Builds and opens a dialog in its constructor, for activities to be created from a list of
 * companies. On confirm it checks the inputs and the remaining daily limit, then turns the chosen
 * hierarchy entries into EstruturaUsuario objects and joins the chosen tags. It then passes the
 * work to ReceitaFederalService.criarAtividades, which is marked @Async, and closes without
 * waiting for the result.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.receitafederal.service.ReceitaFederalService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that creates activities for the chosen companies of the Receita Federal base: the user
 * picks the responsible users (activities are dealt out among them) and the tags. Opens itself.
 */
public class ReceitaAtividadeView extends Dialog {

	private static final long serialVersionUID = 1L;

	public ReceitaAtividadeView(List<MailingLimited> lista, EstruturaUsuario eu, EstruturaUsuarioService eus,
			String descricao, ReceitaFederalService receitaFederalService, UsuarioHierarquiaService hierarquiaService,
			PedidoTagsService pedidoTagsService) {
		setWidth("500px");

		MultiSelectComboBox<HierarquiaDTO> cbResponsaveis = new MultiSelectComboBox<>("Responsáveis");
		// The options are the hierarchy of eu, labelled with user and team names; each choice is
		// later resolved by its estruturaUsuarioId.
		cbResponsaveis.setItems(hierarquiaService.getHierarquiaDto(eu, true));
		cbResponsaveis.setItemLabelGenerator(HierarquiaDTO::getUsuarioAndEquipeName);
		cbResponsaveis.setWidthFull();

		MultiSelectComboBox<PedidoTags> cbTags = new MultiSelectComboBox<>("Tags");
		// Only COMERCIAL tags are offered, the same type criarAtividades saves and uses for the
		// activities.
		cbTags.setItems(pedidoTagsService.getTags(eu.getEstrutura(), PedidoTipoEnum.COMERCIAL));
		cbTags.setItemLabelGenerator(PedidoTags::getTag);
		cbTags.setWidthFull();

		TextArea txtDescricao = new TextArea("Informações");
		txtDescricao.setValue(descricao == null ? "" : descricao);
		txtDescricao.setWidthFull();
		txtDescricao.setHeight("100px");

		Button btnCancelar = UIUtils.createSmallButton("Cancelar");
		btnCancelar.addClickListener(e -> close());

		Button btnCriar = UIUtils.createSmallButton("Criar Atividades");
		btnCriar.setDisableOnClick(true);
		btnCriar.addClickListener(e -> {
			// Disable-on-click blocks repeat clicks while the request is in flight, and
			// re-enabling at once lets the user click again after a validation message.
			btnCriar.setEnabled(true);
			if (cbResponsaveis.getValue().isEmpty()) {
				UIUtils.showNotification("Selecione ao menos um responsável");
				return;
			}
			if (txtDescricao.isEmpty()) {
				UIUtils.showNotification("Informe uma descrição para a atividade");
				return;
			}
			// Gives immediate feedback here; criarAtividades checks the limit again when it runs
			// and sends a notification if the limit is exceeded.
			int disponivel = receitaFederalService.temLimiteAtividade(eu.getEstrutura());
			if (lista.size() > disponivel) {
				UIUtils.showNotification("Limite ultrapassado. Disponível: " + disponivel);
				return;
			}
			// The list follows the order in which getValue iterates the selected set;
			// criarAtividades hands activities out by index, so with 2 responsáveis the 1st and
			// 3rd companies go to the first user.
			List<EstruturaUsuario> responsaveis = new ArrayList<>();
			for (HierarquiaDTO h : cbResponsaveis.getValue())
				responsaveis.add(eus.getById(h.getEstruturaUsuarioId()));
			List<String> tags = new ArrayList<>();
			for (PedidoTags t : cbTags.getValue())
				tags.add(t.getTag());
			// The list is copied, so the async task does not see later changes to the caller's
			// list. With no tags chosen the joined string is "", which criarAtividades treats as
			// blank, so only TAG_RECEITA is applied.
			receitaFederalService.criarAtividades(eu, new ArrayList<>(lista), responsaveis, txtDescricao.getValue(),
					String.join(",", tags));
			// The dialog closes while creation may still be running; the outcome reaches the user
			// later through criarAtividades' notification.
			UIUtils.showProcessNotification();
			close();
		});

		VerticalContainer v = new VerticalContainer();
		v.add(UIUtils.createHeader("Criar atividades para " + lista.size() + " empresa(s)"));
		v.add(cbResponsaveis, cbTags, txtDescricao, new FooterContainer(btnCancelar, btnCriar));
		add(v);
		open();
	}
}
