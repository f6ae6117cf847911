/*
 * Builds the Vaadin page at "painel-producao/cadastro" where production panels are listed,
 * filtered by name, created, edited and deleted through a GridCrud backed by
 * ProducaoPainelService. Each grid row carries buttons that open the line and column editor
 * dialogs for that panel, with the needed services handed to them. Toolbar buttons shown only to
 * master users duplicate, replicate or delete the selected panel after a dialog step. The content
 * is rebuilt on every attach, and only when the user is authenticated; otherwise a notification is
 * shown instead.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.repository.PedidoItemEtapaRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPedidoItemEtapaRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoTipoSolicitacaoRepository;
import br.com.quabedex.app.features.producaopainel.service.ProducaoColunasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoLinhasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPedidoEtapaService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoProdutosService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value="painel-producao/cadastro", layout = MainLayout.class)
@PageTitle("Cadastro de Painel de Produção")
@RolesAllowed("PAINEL_PRODUCAO_CADASTRO_VIEW")
public class ProducaoPainelCadastroView extends ViewFrame implements SecurityContext  {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Services and repositories injected once and kept for the view's life; most are not used here
	 * directly but passed on to ProducaoLinhaView and ProducaoColunaView when a row button is
	 * clicked.
	 */
	private final ProducaoPainelService pps;
	private final ProdutoService ps;
	private final EstruturaService es;
	private final ProducaoLinhasService pls;
	private final ProducaoColunasService pcs;
	private final ProducaoProdutosService pProdService;
	private final ProducaoTipoSolicitacaoRepository pts;
	private final PedidoEtapaService pes; 
	private final ProducaoPedidoEtapaService ppes;
	private final ProducaoPedidoItemEtapaRepository ppier; 
	private final PedidoItemSolicitacaoRepository pisr;
	private final PedidoItemEtapaRepository pier;

	/**
	 * Shared by the toolbar listeners, the data provider and the delete dialog; each createContent
	 * call replaces it, so listeners read whichever grid is current when they run.
	 */
	private GridCrud<ProducaoPainel> crud;

	public ProducaoPainelCadastroView(
			ProducaoPainelService pps, 
			ProdutoService ps, 
			EstruturaService es, 
			ProducaoLinhasService pls, 
			ProducaoColunasService pcs, 
			ProducaoProdutosService pProdService, 
			ProducaoTipoSolicitacaoRepository pts, 
			PedidoEtapaService pes, 
			ProducaoPedidoEtapaService ppes, 
			PedidoItemEtapaService pies,
			ProducaoPedidoItemEtapaRepository ppier, 
			PedidoItemSolicitacaoRepository pisr,
			PedidoItemEtapaRepository pier) {

		this.pps = pps;
		this.ps = ps;
		this.es = es;
		this.pls = pls;
		this.pcs = pcs;
		this.pProdService = pProdService;
		this.pts = pts;
		this.pes = pes;
		this.ppes = ppes;
		this.ppier = ppier;
		this.pisr = pisr;
		this.pier = pier;

		// The returned component is not placed in the view here; this call only assigns crud, and
		// onAttach builds and shows the content again.
		createContent();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Content is set only for an authenticated user, so an unauthenticated visitor sees the
		// notification and no grid.
		if (autenticado()) {
			setViewContent(createContent());
		}
        else
        {
            showNotification("Sem permissão");
        }
	}

	/**
	 * Builds a fresh GridCrud with its filter, toolbar, columns, form settings and lazy listener,
	 * and returns it as the view content.
	 */
	private Component createContent() {
		crud = new GridCrud<>(ProducaoPainel.class);
		
			TextField filter = new TextField();
			filter.setPlaceholder("Filtrar por nome");
			filter.setClearButtonVisible(true);
			
			Button btnDuplicar = UIUtils.createSmallButton("Duplicar", VaadinIcon.COPY);
			// The duplicate, replicate and delete toolbar buttons are hidden for non-master users,
			// while their listeners are still attached.
			btnDuplicar.setVisible(isMaster());
			btnDuplicar.addClickListener(e -> {
				// The selection size is never negative, so this is an empty-selection check; with
				// a selection, the first item from the set's iterator is the panel acted on.
				if(crud.getGrid().getSelectedItems().size() <= 0)
					showNotification("Selecione um painel para duplicar");
				else
				{
					Dialog d = new Dialog();
					// Offers only active structures of the same structure type as the user's
					// current structure.
					ComboBox<Estrutura> cbEstrutura = new ComboBox<Estrutura>("Estrutura Destino", es.getAtivas(getEstrutura().getEstruturaTipo()));
					cbEstrutura.setItemLabelGenerator(Estrutura::getNome);
					cbEstrutura.setWidth("300px");
					Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
					btnFechar.addClickListener(f -> d.close());
					Button btnConfirmar = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
					// The selected panel and the combo value are read when Confirm is clicked, not
					// when the dialog opens; an empty combo passes null, which duplicarPainel
					// treats as "this structure".
					btnConfirmar.addClickListener(h -> duplicarPainel(crud.getGrid().getSelectedItems().iterator().next(), cbEstrutura.getValue()));
					
					d.add(new Component[] { new VerticalContainer(UIUtils.createHeader("Selecione uma estrutura destino ou deixe em branco para duplicar nesta estrutura")), cbEstrutura, new FooterContainer(btnFechar, btnConfirmar)});
					
					d.open();
				}
				
			});
			
			Button btnExcluir = UIUtils.createSmallButton("Excluir", VaadinIcon.TRASH);
			btnExcluir.setVisible(isMaster());
			btnExcluir.addClickListener(e -> {
				if(crud.getGrid().getSelectedItems().size() <= 0)
					showNotification("Selecione um painel para excluir");
				else
					excluirPainel(crud.getGrid().getSelectedItems().iterator().next());
				
			});
			
			Button btnCopiar = UIUtils.createSmallButton("Replicar", VaadinIcon.ARROW_FORWARD);
			btnCopiar.setVisible(isMaster());
			btnCopiar.addClickListener(x -> {
				if(crud.getGrid().getSelectedItems().size() <= 0)
					showNotification("Selecione um painel para duplicar");
				else
					copiar(crud.getGrid().getSelectedItems().iterator().next());
				
			});
			
			HorizontalContainer ch = new HorizontalContainer(btnDuplicar, btnCopiar, btnExcluir);
			
			crud.getCrudLayout().addToolbarComponent(ch);
			crud.getCrudLayout().addFilterComponent(filter);
			crud.getAddButton().setText("Adicionar");
			
			// Calling setColumns with no names clears the columns GridCrud generated from the
			// bean, so only the columns added below appear, in this order.
			crud.getGrid().setColumns();
			
			// A ComponentRenderer builds a new pair of option buttons for every rendered row,
			// bound to that row's panel.
			crud.getGrid().addColumn(new ComponentRenderer<HorizontalContainer, ProducaoPainel>((item) -> getOptions(item)))
			.setFlexGrow(0).setWidth("120px");
			crud.getGrid().addColumn("id").setFlexGrow(0).setWidth("120px");
			crud.getGrid().addColumn("nome").setFlexGrow(0).setWidth("250px");
			crud.getGrid()
				.addColumn(new TextRenderer<ProducaoPainel>((item) -> { return item.getPadrao() ? "Padrao" : ""; }))
				.setFlexGrow(0).setWidth("100px").setHeader("Padrão");
			crud.getGrid().addColumn(new TextRenderer<ProducaoPainel>((item) -> { return item.getUsuarioCriacao().getNome(); }))
				.setFlexGrow(0).setWidth("250px").setHeader("Usuário Criação");
			crud.getGrid().addColumn(new TextRenderer<ProducaoPainel>((item) -> { return item.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF()); }))
				.setFlexGrow(0).setWidth("180px").setHeader("Criação");
			
			crud.getCrudFormFactory().setUseBeanValidation(true);
			// READ shows the id, while ADD and UPDATE hide it, so users edit only nome and padrao.
			crud.getCrudFormFactory().setVisibleProperties(CrudOperation.READ, "id", "nome", "padrao");
			crud.getCrudFormFactory().setVisibleProperties(CrudOperation.ADD, "nome", "padrao");
			crud.getCrudFormFactory().setVisibleProperties(CrudOperation.UPDATE, "nome", "padrao");

			// Button visibility follows the same permission names as the @HasPermissionMethod
			// annotations on the listener methods below.
			crud.getAddButton().setVisible(hasPermission("PAINEL_PROUCAO_SAVE"));
			crud.getUpdateButton().setVisible(hasPermission("PAINEL_PROUCAO_SAVE"));
			crud.getDeleteButton().setVisible(hasPermission("PAINEL_PRODUCAO_DELETE"));
			
			crud.setCrudListener(new LazyCrudListener<ProducaoPainel>() {

					private static final long serialVersionUID = 1L;

					@Override
				    public DataProvider<ProducaoPainel, Void> getDataProvider() {
				    	// Both callbacks filter by the current user and the filter text;
				    	// OffsetBasedPageRequest turns the grid query's offset and limit into the
				    	// page request the service expects.
				    	return DataProvider.fromCallbacks(query -> {
				    						
				    			return pps.getByNomeContains(
				        				getEu(), 
				        				filter.getValue(), 
				        				new OffsetBasedPageRequest(query)).stream();
				    	},
				    	query -> (int) pps.countByNomeContains(
				    			getEu(), 
        						filter.getValue()));
				    }
					
					@Override
					@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
					public ProducaoPainel add(ProducaoPainel pp) {
						// Add and update go through the same salvarPainel call with the current
						// user, so the service decides whether the panel is new.
						return pps.salvarPainel(pp, getEu());
					}

					@Override
					@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
					public ProducaoPainel update(ProducaoPainel pp) {
						return pps.salvarPainel(pp, getEu());
					}
					
					@Override
					@HasPermissionMethod("PAINEL_PRODUCAO_DELETE")
					public void delete(ProducaoPainel pp) {
						pps.delete(pp);
					}
			});
			
			// Any change to the filter text, including clearing it with the clear button, reruns
			// the fetch and count callbacks.
			filter.addValueChangeListener(fch -> crud.refreshGrid());
			
		
		return crud;
	}
	
	/**
	 * Public because the grid's renderer calls it for each row; each click opens a new dialog
	 * instance for the row's panel.
	 */
	public HorizontalContainer getOptions (ProducaoPainel pp) {
		
		Button btnLinha = UIUtils.createSmallButton(VaadinIcon.GRID_V, "Editar linhas (produtos)");
		btnLinha.addClickListener(e -> {
			ProducaoLinhaView producaoPainelLinhaView = new ProducaoLinhaView(pls, pProdService, pts, ps, pp, pisr);
			producaoPainelLinhaView.open();
		});
		
		Button btnColuna = UIUtils.createSmallButton(VaadinIcon.GRID_H, "Editar colunas(etapas)");
		btnColuna.addClickListener(e -> {
			ProducaoColunaView producaoColunaView = new ProducaoColunaView(pcs, pes, ppes, ppier, pier, pp);
			producaoColunaView.open();
		});
		
		return new HorizontalContainer(btnLinha, btnColuna);
	}
	
	private void duplicarPainel(ProducaoPainel pp, Estrutura estrutura) {
		ConfirmationDialog cd = new ConfirmationDialog("Duplicar painel", "Confirma duplicação deste painel?");
		cd.getCancel().addClickListener(d -> cd.close());
		cd.getConfirm().addClickListener(e -> { 
			// A null estrutura selects the four-argument overload with the first flag true; a
			// chosen structure uses the overload that takes it, with that flag false.
			if(estrutura == null)
				pps.duplicarPainel(pp, getEu(), true, true); 
			else
				pps.duplicarPainel(pp, getEu(), false, true, estrutura); 
			// The message tells the user the duplication has started and that a notification
			// follows at the end, rather than reporting completion.
			showNotification("Iniciado, ao final você será notificado");
			cd.close();
		});
	}
	
	private void excluirPainel(ProducaoPainel pp) {
		// The panel name is concatenated into the prompt, so the user sees which panel will be
		// removed.
		ConfirmationDialog cd = new ConfirmationDialog("Excluir painel", "Confirma exclusão do painel "+pp.getNome()+" de todos os parceiros?");
		cd.getCancel().addClickListener(d -> cd.close());
		cd.getConfirm().addClickListener(e -> { 
			pps.excluirPainel(pp, getEu());
			// The grid is refreshed after the service call so the removed panel disappears from
			// the current page.
			crud.refreshGrid();
			cd.close();
		});
	}
	
	private void copiar(ProducaoPainel pp)  {
		Dialog dialog = new Dialog();
		VerticalContainer cv = new VerticalContainer();
		cv.add(UIUtils.createHeader("Replicar Painel"));
		// The warning names the current structure type, since replication targets every structure
		// of that type.
		cv.add(UIUtils.createSmallSpan("Atenção! Você está prestes a replicar esse painel para todas as estruturas "+this.getEstrutura().getEstruturaTipo().getNome()+" Você deseja?"));
		
		Button btnClose = UIUtils.createSmallButton("Fechar");
        btnClose.addClickListener(click -> dialog.close());
        
        Button btnReplicar = UIUtils.createSmallButton("Apenas Replicar");
        btnReplicar.addClickListener(r -> {
        		// Both replicate buttons call duplicarPainel with the first flag false; they
        		// differ only in the last flag.
        		pps.duplicarPainel(pp, getEu(), false, false); // apenas replicar
        		UIUtils.showProcessNotification();
        });
        
        Button btnSobrepor = UIUtils.createSmallButton("Replicar e Sobrepor");
        // Created disabled, so its listener cannot fire unless something enables the button.
        btnSobrepor.setEnabled(false);
        btnSobrepor.addClickListener(r -> { 
        		pps.duplicarPainel(pp, getEu(), false, true); // replicar e sobrepor
        		UIUtils.showProcessNotification();
        });
        
        // Footer order is Close, Replicate and Overwrite, then Replicate only; neither replicate
        // button closes the dialog.
        dialog.add(cv, new FooterContainer(btnClose, btnSobrepor, btnReplicar));
        dialog.open();
	}

}
