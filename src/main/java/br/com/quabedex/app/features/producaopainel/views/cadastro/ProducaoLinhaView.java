/*
 * Builds a dialog that lists and edits the production lines (ProducaoLinhas) of one panel and
 * opens per-line dialogs for products and request types. A GridCrud pages lines through
 * ProducaoLinhasService for the panel and the name filter. Its add, update and delete actions go
 * back to the same service, and each button is shown only under its permission. The crud field
 * outlives createContent because the Produtos and Solicitacao buttons read the grid selection when
 * clicked and pass the first selected line to a new child dialog.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoTipoSolicitacaoRepository;
import br.com.quabedex.app.features.producaopainel.service.ProducaoLinhasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoProdutosService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

public class ProducaoLinhaView extends Dialog implements SecurityContext{
	
	private static final long serialVersionUID = 1L;
	private final ProducaoLinhasService pls;
	private final ProducaoProdutosService pps;
	private final ProducaoTipoSolicitacaoRepository pts;
	private final ProdutoService ps;
	private final ProducaoPainel painel;
	/**
	 * Not final because it is assigned in createContent; getOptions and isValido read it later
	 * from click handlers.
	 */
	private GridCrud<ProducaoLinhas> crud;
	private final PedidoItemSolicitacaoRepository pisr;

	public ProducaoLinhaView(ProducaoLinhasService pls, ProducaoProdutosService pps,
			ProducaoTipoSolicitacaoRepository pts, ProdutoService ps,
			ProducaoPainel painel, PedidoItemSolicitacaoRepository pisr) {
		this.pls = pls;
		this.pps = pps;
		this.pts = pts;
		this.ps = ps;
		this.painel = painel;
		this.pisr = pisr;
		createContent();
	}
	
	private void createContent() {
		if(painel == null) {
			UIUtils.showNotification("Painel esta nulo");
			return;
		}
		
		this.setWidth("600px");
		this.setHeight("600px");
		
		crud = new GridCrud<>(ProducaoLinhas.class);
		
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);
		
		crud.getGrid().setColumns();
		// Columns are named by string, so these names must match ProducaoLinhas properties; the
		// grid shows nome and posicaoLinha, while the forms also show nomeBi.
		crud.getGrid().addColumn("nome").setFlexGrow(0).setWidth("350px");
		crud.getGrid().addColumn("posicaoLinha").setFlexGrow(0).setWidth("120px");
		
		// The forms check field values against the bean's validation constraints before add or
		// update is called.
		crud.getCrudFormFactory().setUseBeanValidation(true);
		crud.getCrudFormFactory().setVisibleProperties("nome","nomeBi", "posicaoLinha");
		// This second call overrides the field order for the add form only, putting nomeBi first;
		// update and the other operations keep the order set just above.
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.ADD,"nomeBi", "nome", "posicaoLinha");
		
		crud.getAddButton().setVisible(hasPermission("PAINEL_PROUCAO_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("PAINEL_PROUCAO_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("PAINEL_PRODUCAO_DELETE"));
		
		crud.setCrudListener(new LazyCrudListener<ProducaoLinhas>() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ProducaoLinhas, Void> getDataProvider() {
				// The filter text is read on each page fetch and count, so refreshing the grid
				// after a filter change is enough to apply it.
				return DataProvider.fromCallbacks(query -> pls
						.getLinhas(painel, filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) pls.countLinhas(painel, filter.getValue()));
			}

			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			@Override
			public ProducaoLinhas add(ProducaoLinhas pl) {
				// The form has no panel field, so the panel is set here to tie each new line to
				// this dialog's panel; update keeps whatever panel the line already has.
				pl.setProducaoPainel(painel);
				return pls.save(pl);
			}

			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			@Override
			public ProducaoLinhas update(ProducaoLinhas pl) {
				return pls.save(pl);
			}

			@HasPermissionMethod("PAINEL_PRODUCAO_DELETE")
			@Override
			public void delete(ProducaoLinhas pl) {
				pls.delete(pl);
				
			}
		});
		
		filter.addValueChangeListener(event -> crud.refreshGrid());
		
		Button fechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		fechar.addClickListener(event->this.close());
		
		// getOptions runs after crud is assigned, because its buttons read crud's selection when
		// clicked.
		this.add(
				UIUtils.createHeader("Configuração de Linhas"),
				getOptions(),
				new VerticalContainer(crud,fechar)	
		);
	}
	
	/**
	 * Each button checks isValido first, then takes the first element of the selection set, which
	 * that check has shown to be present. The child dialog receives the line together with the
	 * services or repositories it needs.
	 */
	public HorizontalContainer getOptions() {
		Button btnProd = UIUtils.createSmallButton("Produtos");
		btnProd.addClickListener(event->{
			if(isValido()) {
				ProducaoProdutoView dialog = new ProducaoProdutoView(getEu(), crud.getGrid().getSelectedItems().iterator().next(), pps,ps);
				dialog.open();
			}
		});
		
		Button btnSol = UIUtils.createSmallButton("Solicitacao");
		btnSol.addClickListener(event->{
			if(isValido()) {
				ProducaoSolicitacaoView dialog = new ProducaoSolicitacaoView(getEu(), crud.getGrid().getSelectedItems().iterator().next(), pts,pisr);
				dialog.open();
			}
		});
		return new HorizontalContainer(btnProd,btnSol);
	}

	/**
	 * Returns false and shows a notice when no line is selected; callers must check it before
	 * reading the selection, or iterator().next() would throw.
	 */
	private boolean isValido() {
		if(crud.getGrid().getSelectedItems().size() <= 0) {
			UIUtils.showNotification("Selecione uma linha");
			return false;
		}
		return true;
	}

}
