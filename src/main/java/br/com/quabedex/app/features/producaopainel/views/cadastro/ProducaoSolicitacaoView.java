/*
 * A dialog for choosing which request items apply to a production line. The multi-select offers
 * the active items for the user's structure type and starts with the items already linked to this
 * line through ptsr. Saving replaces all of the line's links with the current selection. An empty
 * selection is refused, and stored links are left as they were.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoTipoSolicitacao;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoTipoSolicitacaoRepository;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProducaoSolicitacaoView extends Dialog implements SecurityContext{

	private static final long serialVersionUID = 1L;
	private final EstruturaUsuario eu;
	private final ProducaoLinhas linha;
	private final ProducaoTipoSolicitacaoRepository ptsr;
	private final PedidoItemSolicitacaoRepository pisr;
	
	public ProducaoSolicitacaoView(EstruturaUsuario eu, ProducaoLinhas linha, 
			ProducaoTipoSolicitacaoRepository ptsr, PedidoItemSolicitacaoRepository pisr) {
		this.eu = eu;
		this.linha = linha;
		this.ptsr = ptsr;
		this.pisr = pisr;
		createContent();
	}
	
	private void createContent() {
		if (linha == null) {
			UIUtils.showNotification("Linha esta nula");
			return;
		}
		setWidth("600px");
		setHeight("650px");
		
		MultiComboBox<PedidoItemSolicitacao> cbSol = new MultiComboBox<PedidoItemSolicitacao>("Solicitação",
				pisr.findByEstruturaTipoAndAtivo(eu.getEstrutura().getEstruturaTipo(), true));
		cbSol.setItemLabelGenerator(PedidoItemSolicitacao::getNome);
		// Reads the links currently stored for this line so the selection can start from them.
		List<ProducaoTipoSolicitacao> listaSol = ptsr.findByProducaoLinhasAndPedidoItemSolicitacaoNomeContains(this.linha, "", null);
		if(listaSol.size() >0) {
			// Links are gathered into a set because the multi-select takes a set as its value, so
			// repeated items collapse into one.
			Set<PedidoItemSolicitacao> value = new HashSet<PedidoItemSolicitacao>();
			for(ProducaoTipoSolicitacao pts : listaSol) {
				value.add(pts.getPedidoItemSolicitacao());
			}
			cbSol.setValue(value);
		}
		Button salvar = UIUtils.createSmallButton(VaadinIcon.INBOX, "Salvar registro");
		salvar.addClickListener(e ->{
			// The delete below runs only when something is selected, so an empty selection can
			// never wipe the line's links.
			if(cbSol.getValue() != null && cbSol.getValue().size() >0) {
				//Deleta os que já existe e salva novamente
				ptsr.deleteByProducaoLinhas(this.linha);
				for(PedidoItemSolicitacao pis : cbSol.getValue()) {
					ProducaoTipoSolicitacao pts = new ProducaoTipoSolicitacao();
					pts.setPedidoItemSolicitacao(pis);
					pts.setProducaoLinhas(linha);
					ptsr.save(pts);
				}
				UIUtils.showNotification("Atualizado com sucesso");
				this.close();
			}else {
				UIUtils.showNotification("Selecione pelo menos uma solicitacao");
			}
		});
		Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE,"");
		// Closing without saving discards any change to the selection; nothing is written.
		close.addClickListener(e -> this.close());
		add(new VerticalContainer(cbSol , new HorizontalContainer(close, salvar)));
		
	}

}
