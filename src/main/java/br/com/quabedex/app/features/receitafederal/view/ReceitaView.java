/*
 * Builds the Receita Federal search screen: a filter card, a results grid with paging, and buttons
 * that send the selected or first N companies to opportunity, activity, enrichment, sync or
 * prospect-file processes. Content is built on attach, and only for an authenticated user. The
 * search button turns the filter into a MailingFilter and requests a 60-row page, which arrives
 * asynchronously through listenerPopulate. Counting reuses the filter of the last search. Each
 * action dialog reads the grid selection and a per-process limit, then passes a CNPJ set or row
 * list to the matching service.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ProgressBar;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cnae.service.CnaeService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;
import br.com.quabedex.app.features.mailing.service.MailingReceitaService;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.receitafederal.service.ReceitaFederalService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiDTO;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

@Route(value = "receita-federal", layout = MainLayout.class)
@PageTitle(value = "Base Receita Federal")
@RolesAllowed(value = "RECEITA_FEDERAL_VIEW")
public class ReceitaView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final CepService cepService;
	private final CnaeService cnaeService;
	private final MailingService mailingService;
	private final OportunidadeService oportunidadeService;
	private final EstruturaUsuarioService eus;
	private final EstruturaTipoService estruturaTipoService;
	private final MailingReceitaService mailingReceitaService;
	private final EnriquecimentoService enriquecimentoService;
	private final ReceitaFederalService receitaFederalService;
	private final ConfigurationsService configurationsService;
	private final UsuarioHierarquiaService hierarquiaService;
	private final VivoProspectBiService vivoProspectBiService;
	private final PedidoTagsService pedidoTagsService;
	/**
	 * A single indeterminate bar is reused for both searching and counting; each async callback
	 * closes it inside ui.access.
	 */
	private final ProgressBar progressBar = new ProgressBar(true);
	private ReceitaFilterView filter;
	private ReceitaGridView receitaGridView;
	/**
	 * The limit for the dialog most recently opened; it bounds the "Quantos?" field and the
	 * over-limit check in that dialog's button.
	 */
	private Integer disp = 0;
	private Button btnFilterView;
	private Checkbox cbWhats;
	private Checkbox cbSocios;
	private DownloadDialog dd;
	/**
	 * Holds the filter of the last successful povoa call, so counting uses the filter that was
	 * last searched, not whatever is on screen now.
	 */
	private MailingFilter mailigFilter;
	/**
	 * Zero-based page index for the 60-row requests; it is reset to 0 each time the content is
	 * built.
	 */
	private int page;

	/**
	 * Spring injects every service; the UI itself is not built here but in onAttach, once the user
	 * is known to be authenticated.
	 */
	@Autowired
	public ReceitaView(CepService cepService, CnaeService cnaeService, MailingService mailingService,
			OportunidadeService oportunidadeService, EstruturaUsuarioService eus,
			MailingReceitaService mailingReceitaService, EnriquecimentoService enriquecimentoService,
			ReceitaFederalService receitaFederalService, ConfigurationsService configurationsService,
			UsuarioHierarquiaService hierarquiaService, VivoProspectBiService vivoProspectBiService,
			EstruturaTipoService estruturaTipoService, PedidoTagsService pedidoTagsService) {
		super();
		this.pedidoTagsService = pedidoTagsService;
		this.estruturaTipoService = estruturaTipoService;
		this.vivoProspectBiService = vivoProspectBiService;
		this.hierarquiaService = hierarquiaService;
		this.cepService = cepService;
		this.configurationsService = configurationsService;
		this.receitaFederalService = receitaFederalService;
		this.enriquecimentoService = enriquecimentoService;
		this.mailingReceitaService = mailingReceitaService;
		this.cnaeService = cnaeService;
		this.mailingService = mailingService;
		this.oportunidadeService = oportunidadeService;
		this.eus = eus;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// An unauthenticated user gets no content, so none of the components or listeners below
		// exist.
		if (autenticado())
			setViewContent(createContent());
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
		filter.clear();
	}

	private Component createContent() {
		page = 0;
		dd = new DownloadDialog();
		cbWhats = new Checkbox("Consultar Se Tem Whatsapp "
				+ "R$ " + configurationsService.get(ConfigurationEnum.VALOR_TEM_WHATS).getBigDecimal() + " por número");
		cbWhats.setVisible(false);
		cbWhats.setValue(false);
		cbSocios = new Checkbox("Consultar Socios", true);
		receitaGridView = new ReceitaGridView(mailingService);
		receitaGridView.create();
		FlexBoxLayout mainContainer = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingS();
		receitaGridView.getBtnOportunidade().addClickListener(e -> openDialog(ProcessoEnum.OPORTUNIDADE));
		receitaGridView.getBtnProspectBi().addClickListener(e -> openDialog(ProcessoEnum.PROSPECT_BI));
		receitaGridView.getBtnAtividade().addClickListener(e -> openDialog(ProcessoEnum.ATIVIDADE));
		receitaGridView.getBtnEnriquecimento().addClickListener(e -> openDialog(ProcessoEnum.ENRIQUECIMENTO));
		receitaGridView.getBtnNextPage().addClickListener(e -> {
			page++;
			povoa();
		});
		receitaGridView.getBtnPrevPage().addClickListener(e -> {
			// Steps back one page and never goes below 0. From page 3, the first page-- yields 3
			// and the second yields 2, so page ends as 2. From page 0 the test is true and page is
			// set back to 0.
			page = page-- <= 0 ? 0 : page--;
			povoa();
		});
		receitaGridView.getBtnSincronia().addClickListener(e -> {
			// A non-master user must select exactly one row. A master with nothing selected syncs
			// up to the first 10000 rows of the current filter.
			if (!isMaster() && receitaGridView.getGrid().getSelectedItems().size() != 1) {
				showNotification("Sincronização só pode ser feita em 1 cnpj por vez");
				return;
			}
			Set<MailingLimited> selectedItems = receitaGridView.getGrid().getSelectedItems();
			// This reads the filter live from the card, not the stored mailigFilter, so unsearched
			// edits on screen take effect.
			List<MailingLimited> lista = selectedItems.size() <= 0
					? mailingService.filter(filter.getMailigFilter(), getEu(), PageRequest.of(0, 10000))
					: new ArrayList<>(selectedItems);
			mailingReceitaService.forcarReceita(lista, getEu());
			UIUtils.showProcessNotification();
		});
		filter = new ReceitaFilterView(cepService, cnaeService, getEu(), configurationsService, estruturaTipoService);
		filter.getBtnPesquisar().addClickListener(e -> {
			// A damaged CEP spreadsheet stops the search with its message, and the button is
			// enabled again for the next try.
			try {
				filter.getMailigFilter();
			} catch (BusinessException ex) {
				showNotification(ex.getMessage());
				filter.getBtnPesquisar().setEnabled(true);
				return;
			}
			// && binds tighter than ||, so a search runs if a state is chosen, or the CEP filter
			// is non-empty, or a CPF/CNPJ list was given. Only then are the action and paging
			// buttons enabled.
			if (filter.getCbUf() != null && filter.getCbUf().getValue() != null
					|| filter.getMailigFilter().getFilterCep() != null && !filter.getMailigFilter().getFilterCep().isEmpty()
					|| filter.getListaCpfCnpj() != null && !filter.getListaCpfCnpj().isEmpty()) {
				receitaGridView.getBtnEnriquecimento().setEnabled(true);
				receitaGridView.getBtnOportunidade().setEnabled(true);
				receitaGridView.getBtnAtividade().setEnabled(true);
				receitaGridView.getBtnProspectBi().setEnabled(true);
				receitaGridView.getBtnContar().setEnabled(true);
				receitaGridView.getBtnSincronia().setEnabled(true);
				receitaGridView.getBtnNextPage().setEnabled(true);
				receitaGridView.getBtnPrevPage().setEnabled(true);
				povoa();
			} else
				showNotification("Selecione o estado");
			// Any earlier count is cleared because it may not match the new search.
			receitaGridView.getLabelRowCont().setText("");
			filter.getBtnPesquisar().setEnabled(true);
		});
		btnFilterView = UIUtils.createSmallButton("Esconder Filtro", "");
		btnFilterView.setWidthFull();
		btnFilterView.addClickListener(e -> changeFilterView());
		receitaGridView.getBtnContar().addClickListener(e -> {
			ConfirmationDialog cd = new ConfirmationDialog("Contagem de registros",
					"Este processo pode ser extremamente demorado. Tem certeza que deseja continuar?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(conf -> {
				cd.close();
				// Counting starts only after the user confirms; cancelling just closes the dialog.
				contar();
			});
		});
		mainContainer.add(filter.getCard(), btnFilterView, receitaGridView.getView());
		mainContainer.setHeightFull();
		return mainContainer;
	}

	private void contar() {
		// The count runs asynchronously and reports through listenerCount. The bar is opened after
		// the request is started, and the callback closes it.
		mailingService.count(mailigFilter, getEu(), this::listenerCount);
		progressBar.setText("Contando Registros, aguarde").open();
	}

	private void listenerCount(Long total) {
		// The callback may come from another thread, so UI changes go through ui.access. If the
		// view is no longer attached, the result is dropped.
		getUI().ifPresent(ui -> ui.access(() -> {
			progressBar.close();
			receitaGridView.getLabelRowCont().setText(UIUtils.formatThousand(total.intValue()));
		}));
	}

	private void povoa() {
		try {
			mailigFilter = filter.getMailigFilter();
			// When exactly one document is filtered, buscarCnpj is called for it before the page
			// query is issued.
			if (mailigFilter.getDocsFilters() != null && mailigFilter.getDocsFilters().size() == 1)
				mailingService.buscarCnpj(mailigFilter.getDocsFilters().get(0));
			// Asks for page `page` with 60 rows. For example, page 2 covers rows 120 to 179.
			// Results arrive in listenerPopulate.
			mailingService.filter(mailigFilter, getEu(), PageRequest.of(page, 60), this::listenerPopulate);
			progressBar.setText("Buscando registros, aguarde...").open();
		} catch (Exception e) {
			UIUtils.showNotification("Erro ao povoar grid " + e.getMessage());
		}
	}

	public void listenerPopulate(List<MailingLimited> lista) {
		getUI().ifPresent(ui -> ui.access(() -> {
			receitaGridView.getBtnContar().setVisible(true);
			progressBar.close();
			receitaGridView.getGrid().setItems(lista);
			// An empty page disables Next, and page 0 disables Previous. Next can still be enabled
			// on a last page that happens to be full.
			receitaGridView.getBtnNextPage().setEnabled(!lista.isEmpty());
			receitaGridView.getBtnPrevPage().setEnabled(page > 0);
		}));
	}

	enum ProcessoEnum {
		OPORTUNIDADE, ATIVIDADE, ENRIQUECIMENTO, PROSPECT_BI
	}

	private void openDialog(ProcessoEnum processo) {
		// The selection is captured when the dialog opens; later grid changes do not affect this
		// dialog.
		Set<MailingLimited> selectedItems = receitaGridView.getGrid().getSelectedItems();
		com.vaadin.flow.component.dialog.Dialog dialog = new com.vaadin.flow.component.dialog.Dialog();
		// Picks the limit for the process: the opportunity limit of the user's structure, a fixed
		// 50000 for enrichment, the activity limit, or the prospect BI limit.
		if (processo.equals(ProcessoEnum.OPORTUNIDADE))
			disp = oportunidadeService.getLimiteDisponivel(getEu().getEstrutura());
		else if (processo.equals(ProcessoEnum.ENRIQUECIMENTO))
			disp = 50000;
		else if (processo.equals(ProcessoEnum.ATIVIDADE))
			disp = receitaFederalService.temLimiteAtividade(getEstrutura());
		else if (processo.equals(ProcessoEnum.PROSPECT_BI)) {
			disp = vivoProspectBiService.getLimit(getEu());
		} else
			disp = 0;
		Span label = UIUtils
				.createSmallSpan(
						"Limite disponivel: " + disp
								+ (processo.equals(ProcessoEnum.ENRIQUECIMENTO) ? "(limitado a seu saldo)" : ""));
		NumberField quantos = new NumberField("Quantos?");
		quantos.setMax(disp);
		quantos.setMin(1);
		TextField nome = new TextField("Nome Campanha");
		TextArea descricao = new TextArea("Informações");
		descricao.setHeight("100px");
		Button btn = UIUtils.createSmallButton(processo.equals(ProcessoEnum.ATIVIDADE) ? "Continuar" : "Criar", "");
		btn.setDisableOnClick(true);
		btn.addClickListener(e -> {
			// setDisableOnClick disables the button on the client, so it is re-enabled at once,
			// which lets the user correct a failed validation and retry.
			btn.setEnabled(true);
			// Checks run in order and stop at the first failure. A name is required for
			// opportunity and enrichment, a description for activity, and with no selection a
			// positive quantity no greater than disp. With rows selected, the quantity and limit
			// checks are skipped.
			if (nome.isEmpty() && (processo.equals(ProcessoEnum.OPORTUNIDADE) || processo.equals(ProcessoEnum.ENRIQUECIMENTO)))
				showNotification("Informe um nome para a campanha");
			else if (descricao.isEmpty() && processo.equals(ProcessoEnum.ATIVIDADE))
				showNotification("Informe uma descrição para a atividade");
			else if (selectedItems.size() <= 0 && (quantos.getValue() == null || quantos.getValue() <= 0))
				showNotification("Selecione alguns itens ou informe a quantidade que deseja selecionar automaticamente");
			else if (selectedItems.size() <= 0 && quantos.getValue().intValue() > disp)
				showNotification("Limite ultrapassado.");
			else {
				// A set, so a CNPJ appearing on several rows is sent only once to the opportunity
				// and enrichment services.
				final Set<String> listaCnpj = new HashSet<>();
				// With no selection, the first `quantos` rows of the current filter are fetched
				// from page 0. For example, 500 takes rows 0 to 499 regardless of the grid's
				// current page.
				List<MailingLimited> lista = selectedItems.size() <= 0
						? mailingService.filter(filter.getMailigFilter(), getEu(),
								PageRequest.of(0, quantos.getValue().intValue()))
						: new ArrayList<>(selectedItems);
				for (MailingLimited selectedItem : lista) {
					listaCnpj.add(selectedItem.getCnpj());
				}
				if (processo.equals(ProcessoEnum.ATIVIDADE))
					new ReceitaAtividadeView(lista, getEu(), eus, descricao.getValue(), receitaFederalService,
							hierarquiaService, pedidoTagsService);
				else if (processo.equals(ProcessoEnum.OPORTUNIDADE))
					oportunidadeService.exportacao(listaCnpj, getEu(), nome.getValue(), TipoProcessoEnum.CNPJ,
							cbWhats.getValue());
				else if (processo.equals(ProcessoEnum.ENRIQUECIMENTO))
					enriquecimentoService.processar(getEu(), listaCnpj, nome.getValue(), TipoProcessoEnum.CNPJ,
							cbWhats.getValue(), cbSocios.getValue(), false);
				else if (processo.equals(ProcessoEnum.PROSPECT_BI)) {
					// Prospect BI needs only CEP, CNPJ and number per row; the service returns a
					// URL, which the shared download dialog opens as ProspectBi.csv.
					List<VivoProspectBiDTO> listaDto = new ArrayList<>();
					for (MailingLimited m : lista) {
						VivoProspectBiDTO d = new VivoProspectBiDTO();
						d.setCep(m.getCep());
						d.setCnpj(m.getCnpj());
						d.setNumero(m.getNumero());
						listaDto.add(d);
					}
					String url = vivoProspectBiService.gerarArquivo(getEu(), listaDto);
					dd.open(url, "ProspectBi.csv", true);
				}
				// Every successful action records the rows as viewed, and the dialog closes only
				// on this path, so failed validations leave it open.
				mailingService.registerMailingView(lista, getEu());
				dialog.close();
			}
		});
		FlexBoxLayout dLay = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingS();
		dLay.add(label);
		// The form is assembled per process: a description for activity, a name for opportunity
		// and enrichment, and the quantity field only when nothing is selected.
		if (processo.equals(ProcessoEnum.ATIVIDADE))
			dLay.add(descricao);
		else if (processo.equals(ProcessoEnum.ENRIQUECIMENTO) || processo.equals(ProcessoEnum.OPORTUNIDADE))
			dLay.add(nome);
		if (selectedItems.size() <= 0)
			dLay.add(quantos);
		if (!processo.equals(ProcessoEnum.PROSPECT_BI) && !processo.equals(ProcessoEnum.ATIVIDADE)) {
			// cbWhats and cbSocios are shared across dialogs, so their values carry over between
			// openings. cbWhats was made invisible when it was created.
			dLay.add(cbWhats);
			if (processo.equals(ProcessoEnum.ENRIQUECIMENTO))
				dLay.add(cbSocios);
		}
		dLay.add(btn);
		dialog.add(dLay);
		dialog.open();
	}

	private void changeFilterView() {
		// The button text itself serves as the state, so changing either label string without the
		// other breaks the toggle.
		if (btnFilterView.getText().equals("Esconder Filtro")) {
			btnFilterView.setText("Mostrar Filtro");
			filter.getCard().setVisible(false);
		} else {
			btnFilterView.setText("Esconder Filtro");
			filter.getCard().setVisible(true);
		}
	}

}
