/*
 * Shows a filterable, paged grid of activity rows (ProducaoPedidoDTO) for the logged-in user, with
 * per-row action buttons and batch actions that work on the selected rows or on the whole filtered
 * result. onAttach builds the screen through createContent, which wires the filter and toolbar
 * buttons and then calls configurarColunas to build the grid; povoa checks the filter and installs
 * a lazy data provider over ppr.getProducaoByPedido. Batch buttons go through movimentarEmLote and
 * then movimentar, which either opens an editing dialog or produces an export file. Most dialogs
 * call povoa again when they close, so the grid is re-queried after changes. Column order is saved
 * and restored through gridOrderService for each user and each PedidoTipoEnum value.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.components.grid.GridOrderService;
import br.com.quabedex.app.components.grid.model.GridNameEnum;
import br.com.quabedex.app.features.cliente.view.ClienteContatoView;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.dto.AtividadeTagsActionEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoSlaENUM;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.repository.PedidoEmailRepository;
import br.com.quabedex.app.features.pedido.service.PedidoAnexoService;
import br.com.quabedex.app.features.pedido.service.PedidoCategoriaService;
import br.com.quabedex.app.features.pedido.service.PedidoDeleteService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaGrupoService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoLogService;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoSubCategoriaService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.pedido.service.PedidoVinculoService;
import br.com.quabedex.app.features.pedido.view.DialogAlterarEtapa;
import br.com.quabedex.app.features.pedido.view.DialogAlterarUsuario;
import br.com.quabedex.app.features.pedido.view.DialogVincularClaro;
import br.com.quabedex.app.features.pedido.view.DialogVincularConsultoria;
import br.com.quabedex.app.features.pedido.view.DialogVincularOi;
import br.com.quabedex.app.features.pedido.view.DialogVincularProvedor;
import br.com.quabedex.app.features.pedido.view.DialogVincularTim;
import br.com.quabedex.app.features.pedido.view.DialogVincularVivo;
import br.com.quabedex.app.features.pedido.view.PedidoAnexoView;
import br.com.quabedex.app.features.pedido.view.PedidoEmailView;
import br.com.quabedex.app.features.pedido.view.PedidoMovimentacaoView;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelRepository;
import br.com.quabedex.app.features.producaopainel.service.PainelAtividadeExportacaoService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.features.whatsapp.WhatsAppAtendimentoCreate;
import br.com.quabedex.app.features.whatsapp.WhatsAppViewDialog;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.PageRequest;

@Route(value = "painel-producao/pedido", layout = MainLayout.class)
@PageTitle("Painel Atividades e Pedidos")
@RolesAllowed("PAINEL_PRODUCAO_PEDIDO_VIEW")
public class PainelAtividadesView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final PedidoEtapaGrupoService pegs;
	private final ProducaoPainelRepository ppr;
	private final PedidoOrigemService pos;
	private final EquipeService equipeService;
	private final EstruturaSenhasService estruturaSenhasService;
	private final PedidoService pedidoService;
	private final PedidoEtapaService pedidoEtapaService;
	private final EstruturaUsuarioService eus;
	private final PedidoTagsService pedidoTagsService;
	private final UsuarioTagService usuarioTagService;
	private final PedidoEmailRepository pedidoEmailRepository;
	private final AtividadeView atividadeView;
	private final PainelAtividadeExportacaoService painelAtividadeExportacao;
	private final UsuarioHierarquiaService hierarquiaService;
	private final PedidoLogService pedidoLogService;
	private final UsuarioService usuarioService;
	private final PedidoVinculoService pedidoVinculoService;
	private final PedidoAnexoService pedidoAnexoService;
	private final WhatsAppAtendimentoCreate whatsAppAtendimentoCreate;
	private final WhatsAppViewDialog whatsAppViewDialog;
	private final WhatsAppAtendimentoService whatsAppAtendimentoService;
	/**
	 * Not final because configurarColunas replaces it with a new Grid each time the tipo radio
	 * changes, so code must always read this field rather than keep its own reference.
	 */
	private Grid<ProducaoPedidoDTO> grid;
	/**
	 * Set once in the constructor: an empty set when the user has IGNORAR_HIERARQUIA, otherwise
	 * the result of getHierarquia for the current user; it is handed to the filter.
	 */
	private final Set<Long> hierarquia;
	private final PedidoMovimentacaoService pedidoMovimentacaoService;
	private final GridOrderService gridOrderService;
	private final PedidoDeleteService pedidoDeleteService;
	private final ClienteContatoView clienteContatoView;
	private final EstruturaComplementoService estruturaComplementoService;
	private final PedidoCategoriaService pedidoCategoriaService;
	private final PedidoSubCategoriaService pedidoSubCategoriaService;
	private final ProdutoService produtoService;
	/**
	 * Passed to getProdutosByOrigem in povoaProdutos; this class never reassigns it.
	 */
	private ProdutoOrigem po = ProdutoOrigem.NEOCRM;
	/**
	 * Null until povoaProdutos first runs; reloaded on attach and on every tipo change, and passed
	 * to atividadeView.create when an activity is opened.
	 */
	private List<Produto> produtos;
	
	/**
	 * Shows the total from the count button; povoa clears it so a stale count is never shown next
	 * to new results.
	 */
	private Span lblRegistros;
	private PainelAtividadeFilter filter;
	/**
	 * Hidden after a count and shown again by the search button, so a count runs at most once per
	 * search unless the user searches again.
	 */
	private Button bCount;
	private Button btnFiltroView;
	private Button bMove;
	private Button btnTags;
	private Button bUser;
	private Button bExport;
	private Button bExportMovimentacao;
	private Button bExportStatus;
	private Button bData;
	/**
	 * Loaded once per view instance in the constructor; it supplies the category and subcategory
	 * column headers and is passed to the activity export.
	 */
	private EstruturaComplemento complemento;
	/**
	 * openListner holds the listener on whatsAppAtendimentoCreate and is replaced after clear()
	 * each time, so only one such listener is live. atividadeRegistration is set only on the first
	 * abrePedido call, so repeated openings do not stack refresh listeners.
	 */
	private Registration openListner, atividadeRegistration;
	/**
	 * Day limit read once from configuration; povoa rejects wider date ranges when no narrowing
	 * filter is set.
	 */
	private final long tempoMaximoPesquisa;
	/**
	 * Stays in the layout for the view's lifetime; configurarColunas swaps the grid inside it, so
	 * the grid keeps its place below the filter.
	 */
	private final VerticalLayout containergrid;
	private DownloadDialog dd;

	public PainelAtividadesView(ProducaoPainelRepository ppr, PedidoOrigemService pos, EstruturaSenhasService estruturaSenhasService,
			PedidoService pedidoService, PedidoEtapaService pedidoEtapaService, EstruturaUsuarioService eus, PedidoTagsService pedidoTagsService,
			UsuarioTagService usuarioTagService, EstruturaComplementoService complementoService, PedidoAnexoService pedidoAnexoService,
			PedidoMovimentacaoService pedidoMovimentacaoService, PedidoVinculoService pedidoVinculoService, EquipeService equipeService,
			ConfigurationsService configurationsService, PedidoEmailRepository pedidoEmailRepository, AtividadeView atividadeView, PainelAtividadeExportacaoService painelAtividadeExportacao,
			UsuarioHierarquiaService hierarquiaService, PedidoLogService pedidoLogService, GridOrderService gridOrderService,
			UsuarioService usuarioService, WhatsAppAtendimentoCreate whatsAppAtendimentoCreate, 
			WhatsAppAtendimentoService whatsAppAtendimentoService, WhatsAppViewDialog whatsAppViewDialog, PedidoDeleteService pedidoDeleteService,
			ClienteContatoView clienteContatoView, PedidoEtapaGrupoService pegs, PedidoCategoriaService pedidoCategoriaService, 
			PedidoSubCategoriaService pedidoSubCategoriaService, ProdutoService produtoService) {
		this.pedidoEmailRepository = pedidoEmailRepository;
		this.pegs = pegs;
		this.produtoService=produtoService;
		this.pedidoDeleteService = pedidoDeleteService;
		this.clienteContatoView = clienteContatoView;
		this.pedidoCategoriaService = pedidoCategoriaService;
		this.pedidoSubCategoriaService = pedidoSubCategoriaService;
		this.estruturaComplementoService = complementoService;
		this.whatsAppAtendimentoService = whatsAppAtendimentoService;
		this.whatsAppViewDialog = whatsAppViewDialog;
		this.whatsAppAtendimentoCreate = whatsAppAtendimentoCreate;
		this.usuarioService = usuarioService;
		this.gridOrderService = gridOrderService;
		this.painelAtividadeExportacao = painelAtividadeExportacao;
		this.atividadeView = atividadeView;
		this.pedidoVinculoService = pedidoVinculoService;
		this.hierarquiaService = hierarquiaService;
		this.equipeService = equipeService;
		this.pedidoMovimentacaoService = pedidoMovimentacaoService;
		this.ppr = ppr;
		this.pedidoLogService = pedidoLogService;
		this.pos = pos;
		this.usuarioTagService = usuarioTagService;
		this.estruturaSenhasService = estruturaSenhasService;
		this.pedidoService = pedidoService;
		this.pedidoEtapaService = pedidoEtapaService;
		this.eus = eus;
		this.pedidoTagsService = pedidoTagsService;
		// The hierarchy is decided here, before any UI exists, because createContent passes it
		// straight into the filter.
		if (hasPermission("IGNORAR_HIERARQUIA")) {
			hierarquia = new HashSet<>();
		} else {
			hierarquia = hierarquiaService.getHierarquia(getEu());
		}
		this.pedidoAnexoService = pedidoAnexoService;
		containergrid = new VerticalContainer();
		// Read at construction, so a configuration change only takes effect for view instances
		// created afterwards.
		tempoMaximoPesquisa = configurationsService.get(ConfigurationEnum.TEMPO_MAXIMO_PESQUISA).getLongValue();
		complemento = complementoService.getComplementos(getEstrutura());
	}

	/**
	 * Content is built only for an authenticated user, and it is rebuilt on every attach because
	 * onDetach drops the component references. povoaProdutos runs after createContent, because
	 * createContent builds the filter that holds the tipo value.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		if (autenticado()) {
			setViewContent(createContent());
			povoaProdutos();
		}
	}

	/**
	 * clear() removes the pending WhatsApp listener, so a dialog that closes after detach does not
	 * call povoa on the fields nulled here.
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		clear();
		filter = null;
		lblRegistros = null;
		bCount = null;
		btnFiltroView = null;
		bMove = null;
		btnTags = null;
		bUser = null;
		bExport = null;
		bExportMovimentacao = null;
		bExportStatus = null;
		bData = null;
		openListner = null;
		grid = null;
		super.onDetach(detachEvent);
	}

	/**
	 * Only the WhatsApp registration is removed here; the field keeps the old Registration object
	 * until it is overwritten.
	 */
	private void clear() {
		if (openListner != null)
			openListner.remove();
	}

	/**
	 * Builds the filter, toolbar buttons and grid container, and wires their listeners. The
	 * buttons must exist before configurarColunas runs, because it places them in the grid's
	 * options header.
	 */
	private Component createContent() {
		dd = new DownloadDialog();
		removeAll();
		containergrid.setHeight("100%");

		VerticalContainer mainContainer = new VerticalContainer();
		mainContainer.setHeightFull();
		lblRegistros = new Span();
		UIUtils.setFontSize(FontSize.XXS, lblRegistros);
		// Each batch button is enabled by its own permission and calls movimentarEmLote with its
		// MovimentacaoEnum value; the three export buttons share ATIVIDADE_EXPORTACAO.
		bMove = UIUtils.createSmallButton(VaadinIcon.ARROW_FORWARD, "Movimentar atividade");
		bMove.setId("btnMovimentarAtividade");
		bMove.setEnabled(hasPermission("PAINEL_ATIVIDADE_ETAPA_CHANGE"));
		bMove.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.ALTERAR_ETAPA));
		btnTags = UIUtils.createSmallButton(VaadinIcon.TAGS, "Tags da atividade");
		btnTags.setId("btnTags");
		btnTags.setEnabled(hasPermission("ATIVIDADE_TAG_CHANGE"));
		btnTags.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.ALTERAR_TAGS));
		bUser = UIUtils.createSmallButton(VaadinIcon.USER, "Alterar usuário da atividade");
		bUser.setId("btnAlterarUsuario");
		bUser.setEnabled(hasPermission("PAINEL_ATIVIDADE_USER_CHANGE"));
		bUser.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.ALTERAR_USUARIO));
		bExport = UIUtils.createSmallButton(VaadinIcon.TABLE, "Exportar atividades");
		bExport.setId("btnExportarAtividades");
		bExport.setEnabled(hasPermission("ATIVIDADE_EXPORTACAO"));
		bExport.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.EXPORTAR));
		bExportMovimentacao = UIUtils.createSmallButton(VaadinIcon.FILE_TREE_SUB, "Exportar Movimentações");
		bExportMovimentacao.setId("btnExportarMovimentacoes");
		bExportMovimentacao.setEnabled(hasPermission("ATIVIDADE_EXPORTACAO"));
		bExportMovimentacao.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.EXPORTAR_MOVIMENTACAO));
		bExportStatus = UIUtils.createSmallButton(VaadinIcon.CLOCK, "Exportar Movimentações de Status");
		bExportStatus.setId("btnExportarStatus");
		bExportStatus.setEnabled(hasPermission("ATIVIDADE_EXPORTACAO"));
		bExportStatus.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.EXPORTAR_STATUS));
		bData = UIUtils.createSmallButton(VaadinIcon.CALENDAR_CLOCK, "Alterar datas da atividade");
		bData.setId("btnAlterarDatas");
		bData.setEnabled(hasPermission("ATIVIDADE_DATA_CHANGE"));
		bData.addClickListener(e -> movimentarEmLote(MovimentacaoEnum.ALTERAR_DATA));
		filter = new PainelAtividadeFilter(hierarquia, pos, pedidoEtapaService, pedidoTagsService, getEu(), estruturaSenhasService, 
				equipeService, usuarioTagService, hierarquiaService, usuarioService, pegs, pedidoCategoriaService, pedidoSubCategoriaService, estruturaComplementoService);
		// A new search clears any SLA selection (both fire labels and the filter's SLA) and shows
		// the count button again, so a count can be taken for the new criteria.
		filter.getBtnPesquisar().addClickListener(e -> {
			filter.getFireRed().setText("");
			filter.getFireGreen().setText("");
			filter.setSla(null);
			bCount.setVisible(true);
			povoa();
		});
		// configurarColunas runs before povoa so the new query's items go to the newly built grid,
		// whose columns depend on the selected tipo; the product list is reloaded afterwards for
		// the same reason.
		filter.getRbTipo().addValueChangeListener(e -> {
			configurarColunas();
			povoa();
			povoaProdutos();
		});
		// For WHATSAPP a new conversation is created; any other tipo opens an empty activity
		// through abrePedido with a null pedido. The button is re-enabled after the call returns.
		filter.getBtnInserir().addClickListener(e -> {
			if (filter.getRbTipo().getValue().equals(PedidoTipoEnum.WHATSAPP))
				createWhats();
			else
				abrePedido(null, filter.getBtnInserir());
			filter.getBtnInserir().setEnabled(true);
		});
		// The green and red buttons mark themselves selected, clear the other label, set the SLA
		// to NO_PRAZO or FORA_DO_PRAZO, and then re-query.
		filter.getFireGreen().addClickListener(e -> {
			filter.getFireGreen().setText("Selecionado");
			filter.getFireRed().setText("");
			filter.setSla(PedidoSlaENUM.NO_PRAZO);
			povoa();
		});
		filter.getFireRed().addClickListener(e -> {
			filter.getFireRed().setText("Selecionado");
			filter.getFireGreen().setText("");
			filter.setSla(PedidoSlaENUM.FORA_DO_PRAZO);
			povoa();
		});
		// The button's text doubles as the show/hide state read by changeFiltroView, so the two
		// label strings must stay in step with it.
		btnFiltroView = UIUtils.createSmallButton("Esconder Filtro");
		btnFiltroView.setWidthFull();
		btnFiltroView.addClickListener(e -> changeFiltroView());
		bCount = UIUtils.createSmallButton(VaadinIcon.ABACUS, "Contar Registro");
		// Counts with kanban set to false, as povoa's query does. If the count throws, the message
		// is shown but the button stays hidden until the next search.
		bCount.addClickListener(e -> {
			try {
				bCount.setVisible(false);
				var f = filter.getFilter();
				f.setKanban(false);
				Integer total = ppr.countProducaoByPedido(getEu(), f).intValue();
				lblRegistros.setText(total.toString());
			} catch (Exception ex) {
				showNotification(ex.getMessage());
			}
		});
		// configurarColunas must come after the buttons and the filter exist, since it reads the
		// filter's tipo and places the buttons in the grid header.
		configurarColunas();
		mainContainer.add(filter, btnFiltroView, containergrid);
		return mainContainer;
	}

	/**
	 * Checks the filter in order and stops at the first failure with a message; only if every
	 * check passes does it replace the grid's items with a lazy, paged provider.
	 */
	private void povoa() {
		try {
			filter.getBtnPesquisar().setEnabled(true);
			filter.getFireGreen().setEnabled(true);
			filter.getFireRed().setEnabled(true);
			var f = filter.getFilter();
			// An empty client name passes; one or two characters are rejected; for example "Jo"
			// fails and "Joa" passes.
			if (!f.getFilterNomeCliente().isEmpty() && f.getFilterNomeCliente().length() < 3) {
				showNotification("Nome do cliente deve ter pelo menos 3 letras");
				return;
			}
			// With considerarDatas on, at least one of the four dates (update start or end,
			// registration start or end) must be filled.
			if (f.getConsiderarDatas() && f.getDataFinalAtualizacao() == null && f.getDataInicialAtualizacao() == null && f.getDataFinalCadatro() == null
					&& f.getDataInicialCadastro() == null) {
				showNotification("Para considerar datas informe um periodo de cadastro ou atualizacao");
				return;
			}
			// Each date pair must be complete or empty: a start without an end, or an end without
			// a start, is rejected. The next check does the same for the registration pair.
			if ((f.getConsiderarDatas() && f.getDataFinalAtualizacao() == null && f.getDataInicialAtualizacao() != null)
					|| (f.getConsiderarDatas() && f.getDataFinalAtualizacao() != null && f.getDataInicialAtualizacao() == null)) {
				showNotification("Insira data INICIAL e FINAL de atualização");
				return;
			}
			if ((f.getConsiderarDatas() && f.getDataFinalCadatro() == null && f.getDataInicialCadastro() != null)
					|| (f.getConsiderarDatas() && f.getDataFinalCadatro() != null && f.getDataInicialCadastro() == null)) {
				showNotification("Insira data INICIAL e FINAL de cadastro");
				return;
			}
			// Without dates, at least one of stage, activity number, CPF/CNPJ or the hierarchy
			// combo must be set.
			if (!f.getConsiderarDatas() && f.getFilterPedidoEtapa().isEmpty() && f.getFilterNumeroPedido().isEmpty() && f.getFilterCnpj().isEmpty()
					&& filter.getCbHierarquia().getValue() == null) {
				showNotification("Precisa pelo menos de um filtro de data ou de etapa ou atividade ou cpf/cnpj ou proprietário");
				return;
			}
			// The length limit applies only when none of the narrowing filters are set, and it
			// checks each complete pair whether or not considerarDatas is on. Example: with a
			// limit of 90, a 120-day update range is rejected.
			if (f.getFilterPedidoEtapa().isEmpty() && f.getFilterNumeroPedido().isEmpty() && f.getFilterCnpj().isEmpty()
					&& filter.getCbHierarquia().getValue() == null) {
				if (f.getDataInicialAtualizacao() != null && f.getDataFinalAtualizacao() != null) {
					long diferencaEmDias = DateTimeUtil.diferencaEmDias(f.getDataInicialAtualizacao(), f.getDataFinalAtualizacao());
					if (diferencaEmDias > tempoMaximoPesquisa) {
						showNotification("Máximo de tempo de pesquisa é de " + tempoMaximoPesquisa + " dias.");
						return;
					}
				}
				if (f.getDataInicialCadastro() != null && f.getDataFinalCadatro() != null) {
					long diferencaEmDias = DateTimeUtil.diferencaEmDias(f.getDataInicialCadastro(), f.getDataFinalCadatro());
					if (diferencaEmDias > tempoMaximoPesquisa) {
						showNotification("Máximo de tempo de pesquisa é de " + tempoMaximoPesquisa + " dias.");
						return;
					}
				}
			}
		} catch (Exception e) {
			showNotification(e.getMessage());
			return;
		}
		// The grid and the count label are cleared before the new provider is set, so old rows are
		// not shown under new criteria.
		grid.setItems(new ArrayList<>());
		lblRegistros.setText("");
		try {
			// Every page request from the grid uses this f, with kanban forced to false, until
			// povoa runs again.
			var f = filter.getFilter();
			f.setKanban(false);
			// With a page size of 60, the grid's page index and size become a PageRequest; for
			// example the second block is requested as page 1 of size 60.
			grid.setPageSize(60);
			grid.setItems(query -> {
				@SuppressWarnings("unused")
				int end = query.getRequestedRangeEnd();
				return ppr.getProducaoByPedido(getEu(), f, false, PageRequest.of(query.getPage(), query.getPageSize())).stream();
			});
		} catch (Exception e) {
			showNotification(e.getMessage());
		}
	}

	/**
	 * Opens the stage-change dialog for the current tipo. When it closes, the code pauses three
	 * seconds on the UI request thread and then re-queries.
	 */
	private void moveEtapa(List<ProducaoPedidoDTO> lista) {
		DialogAlterarEtapa dae = new DialogAlterarEtapa(lista, getEu(), pedidoService, pedidoEtapaService, pos, filter.getRbTipo().getValue());
		dae.open();
		dae.getDialog().addOpenedChangeListener(close -> {
			if (!close.isOpened()) {
				SleepUtil.inSeconds(3);
				povoa();
			}
		});
	}

	/**
	 * Offers the tags of this structure and tipo. The action defaults to INSERIR, and only LIMPAR
	 * may be confirmed without a tag. The service also receives the override permission and
	 * whether exactly one activity is affected (lista.size() == 1).
	 */
	private void changeTags(List<ProducaoPedidoDTO> lista) {
		Dialog dialog = new Dialog();
		var tags = new ComboBox<PedidoTags>("Tags", pedidoTagsService.getTags(getEstrutura(), filter.getRbTipo().getValue()));
		tags.setWidth("100%");
		tags.setItemLabelGenerator(PedidoTags::getTag);
		RadioButtonGroup<AtividadeTagsActionEnum> rb = new RadioButtonGroup<>();
		rb.setItems(AtividadeTagsActionEnum.values());
		rb.setValue(AtividadeTagsActionEnum.INSERIR);
		Button b = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
		b.addClickListener(e -> {
			if (tags.getValue() == null && !rb.getValue().equals(AtividadeTagsActionEnum.LIMPAR)) {
				showNotification("Informe pelo menos uma tag");
				return;
			}
			pedidoService.alterarTags(rb.getValue(), getEu(), lista, filter.getRbTipo().getValue(), tags.getValue(), hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"),
					lista.size() == 1);
			povoa();
			UIUtils.showProcessNotification();
			dialog.close();
		});
		Button f = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		f.addClickListener(e -> dialog.close());
		dialog.add(new VerticalContainer(rb, tags, new FooterContainer(f, b)));
		dialog.open();
	}

	/**
	 * Opens the owner-change dialog and re-queries when it closes.
	 */
	private void encarteirar(List<ProducaoPedidoDTO> lista) {
		DialogAlterarUsuario dau = new DialogAlterarUsuario(getEu(), lista, pedidoService, eus, hierarquiaService);
		dau.open();
		dau.getDialog().addOpenedChangeListener(close -> {
			if (!close.isOpened())
				povoa();
		});
	}

	/**
	 * The date defaults to today; an empty date is refused before alterarData is called, and the
	 * dialog closes only after the call returns.
	 */
	private void changeData(List<ProducaoPedidoDTO> lista) {
		Dialog dialog = new Dialog();
		DatePicker data = new DatePicker();
		data.setLabel("Data Referencia");
		data.setValue(LocalDate.now());
		data.setLocale(UIUtils.getLocale());
		Button bClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		bClose.addClickListener(e -> dialog.close());
		Button bConfirm = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
		bConfirm.addClickListener(e -> {
			if (data.getValue() == null) {
				showNotification("Selecione uma data valida");
				return;
			}
			pedidoService.alterarData(getEu(), lista, data.getValue(), hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
			UIUtils.showProcessNotification();
			dialog.close();
		});
		dialog.add(new VerticalContainer(data, new FooterContainer(bClose, bConfirm)));
		dialog.open();
	}

	/**
	 * With rows selected, the action runs on them directly and needs no batch permission.
	 * Otherwise it targets the whole filtered result: every type except EXPORTAR then needs
	 * ATIVIDADE_ALTERACAO_EM_LOTE, and the user must type the row count to confirm.
	 */
	private void movimentarEmLote(MovimentacaoEnum tipo) {
		if (!grid.getSelectedItems().isEmpty()) {
			movimentar(tipo, new ArrayList<>(grid.getSelectedItems()));
			return;
		}
		if (!tipo.equals(MovimentacaoEnum.EXPORTAR) && !hasPermission("ATIVIDADE_ALTERACAO_EM_LOTE"))
			showNotification("Você não tem Permissão para movimentação em LOTE");
		else {
			try {
				// Passes null instead of a PageRequest; the size of the returned list is both the
				// number shown in the prompt and the number the user must type.
				List<ProducaoPedidoDTO> lista = ppr.getProducaoByPedido(getEu(), filter.getFilter(), false, null);
				Dialog dialog = new Dialog();
				Div div = new Div();
				div.getElement().setProperty("innerHTML", "<span>Você está prestes a <B>" + tipo + "</B> de <B>" + lista.size()
						+ "</b> Atividades, tem certeza que quer fazer isso?<BR>Caso afirmativo, digite o número de atividades no campo abaixo.</span>");
				NumberField confirmacaoQuantidade = new NumberField("Confirme nro atividades");
				confirmacaoQuantidade.setWidth("180px");
				Button btnClose = UIUtils.createSmallButton("Cancelar", VaadinIcon.CLOSE);
				btnClose.setId("btnCloseMovimentacao");
				btnClose.addClickListener(e -> dialog.close());
				Button btnConfirmar = UIUtils.createSmallButton("Sim, Tenho certeza", VaadinIcon.CHECK);
				btnConfirmar.setId("btnConfirmarMovimentacao");
				btnConfirmar.addClickListener(e -> {
					// NumberField holds a double, and intValue truncates it, so with 250 rows both
					// 250 and 250.7 are accepted, while an empty field fails.
					if (confirmacaoQuantidade.getValue() != null && confirmacaoQuantidade.getValue().intValue() == lista.size()) {
						try {
							movimentar(tipo, lista);
							// Types whose name contains EXPORTAR skip the refresh, since exporting
							// changes no rows.
							if (!tipo.name().contains("EXPORTAR"))
								povoa();
							dialog.close();
						} catch (Exception ex) {
							UIUtils.showNotification("Erro ao movimentar em lote " + ex.getMessage());
						}
					} else
						showNotification("Quantidade não bate");
				});
				dialog.add(new VerticalContainer(div, confirmacaoQuantidade, new FooterContainer(btnClose, btnConfirmar)));
				dialog.open();
			} catch (Exception e) {
				showNotification(e.getMessage());
			}
		}
	}

	/**
	 * The id set drops duplicate ids and is used only by the movement and status exports; the
	 * activity export gets the full DTO list, the tipo and complemento instead. The four ALTERAR
	 * cases only open a dialog and return at once, so the actual change happens later, inside that
	 * dialog.
	 */
	private void movimentar(MovimentacaoEnum tipo, List<ProducaoPedidoDTO> lista) {
		Set<Long> listaId = new HashSet<>();
		for (ProducaoPedidoDTO ppd : lista)
			listaId.add(ppd.getId());
		switch (tipo) {
		case ALTERAR_USUARIO:
			encarteirar(lista);
			break;
		case ALTERAR_ETAPA:
			moveEtapa(lista);
			break;
		case ALTERAR_TAGS:
			changeTags(lista);
			break;
		case ALTERAR_DATA:
			changeData(lista);
			break;
		case EXPORTAR:
			// The export service returns a URL, which dd.open is given together with a fixed file
			// name; the same pattern is used for all three exports.
			String url = painelAtividadeExportacao.export(getEu(), filter.getRbTipo().getValue(), lista, getEstrutura(), complemento);
			dd.open(url, "Exportacao Atividade.xlsx", true);
			break;
		case EXPORTAR_MOVIMENTACAO:
			url = painelAtividadeExportacao.exportMovimentacao(getEu(), listaId);
			dd.open(url, "Exportacao Movimentacao.xlsx", true);
			break;
		case EXPORTAR_STATUS:
			url = painelAtividadeExportacao.exportStatus(getEu(), listaId, getEstrutura());
			dd.open(url, "Exportacao Status.xlsx", true);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the action buttons for one row; the options column's ComponentRenderer calls it for
	 * each rendered row. Every click handler reloads the Pedido by id, so dialogs work on the
	 * stored entity rather than on the grid's DTO.
	 */
	private HorizontalContainer getOptions(ProducaoPedidoDTO pedidoDto) {
		HorizontalContainer container = new HorizontalContainer().setSpacingOff();
		container.setSpacing(false);
		Button bMail = UIUtils.createSmallButton(VaadinIcon.ENVELOPES_O, "E-mails enviados ao cliente");
		// Visibility depends on the row's tipo: e-mail only for COMERCIAL, info hidden for
		// WHATSAPP. The link button is shown only for telephony structures and is enabled only
		// with PAINEL_ATIVIDADE_VINCULO.
		bMail.setVisible(pedidoDto.getPedidoTipo().equals(PedidoTipoEnum.COMERCIAL));
		Button bEdit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Abrir atividade");
		// Disabled on click and re-enabled after abrePedido returns, so a double click cannot open
		// the activity twice.
		bEdit.setDisableOnClick(true);
		Button bClip = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Anexos da atividade");
		Button bAnchor = UIUtils.createSmallButton(VaadinIcon.ANCHOR, "Vincular atividade com operadora");
		bAnchor.setEnabled(hasPermission("PAINEL_ATIVIDADE_VINCULO"));
		bAnchor.setVisible(isTelefonia());
		Button bInfo = UIUtils.createSmallButton(VaadinIcon.INFO_CIRCLE_O, "Informações iniciais da atividade");
		bInfo.setVisible(!pedidoDto.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP));
		Button bRecords = UIUtils.createSmallButton(VaadinIcon.RECORDS, "Movimentações da atividade");
		Button bContatos = UIUtils.createSmallButton(VaadinIcon.PHONE_LANDLINE, "Contatos Válidos do cliente");
		((Icon) bContatos.getIcon()).setColor(Color.GREEN.getValue());
		// Contacts need a stored id, since the handler loads the Pedido by it.
		bContatos.setEnabled(pedidoDto.getId() != null);
		bContatos.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			clienteContatoView.show(pedido.getCliente(), pedido.getId());
		});
		Icon iconFire = new Icon(VaadinIcon.FIRE);
		Button bFire = UIUtils.createSmallButton(iconFire, "SLA");
		// Takes the hours before the first colon of tempo; for example "49:15" gives 49, and a
		// null value or one without a colon gives 0. A non-numeric hour part makes Integer.valueOf
		// throw.
		Integer tempo = pedidoDto.getTempo() != null && pedidoDto.getTempo().contains(":") ? Integer.valueOf(pedidoDto.getTempo().split(":")[0]) : 0;
		// Red only when slaHoras is positive and the hours exceed it: with SLA 48, "49:15" is red
		// and "48:59" is green. A null or zero SLA is always green.
		if (pedidoDto.getTempo() != null && pedidoDto.getSlaHoras() != null && pedidoDto.getSlaHoras() > 0 && tempo > pedidoDto.getSlaHoras()) {
			iconFire.setColor(Color.RED.getValue());
			UIUtils.setTooltip("Fora do Prazo", bFire);
		} else {
			iconFire.setColor(Color.GREEN.getValue());
			UIUtils.setTooltip("No Prazo", bFire);
		}
		bMail.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			new PedidoEmailView(pedido, pedidoEmailRepository);
		});
		bRecords.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			new PedidoMovimentacaoView(pedido, pedidoMovimentacaoService, pedidoLogService, pedidoService);
		});
		bInfo.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			InformationDialog.show("Informações", pedidoService.getInformacoesPedido(pedido, getTipoEstrutura()));
		});
		bClip.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			new PedidoAnexoView(pedido, getEu(), pedidoAnexoService);
		});
		bEdit.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			abrePedido(pedido, bEdit);
			bEdit.setEnabled(true);
		});
		// Stages that are not editable are blocked unless the user has
		// ATIVIDADE_MOVER_NAO_EDITAVEIS. The dialog class is then chosen by the structure type,
		// and each one re-queries on close; a structure type with no branch here does nothing.
		bAnchor.addClickListener(e -> {
			Pedido pedido = pedidoService.getById(pedidoDto.getId());
			if (!hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS") && !pedido.getPedidoEtapa().isEditavel()) {
				showNotification("Etapa não editavel");
				return;
			}
			if (getTipoEstrutura().equals(EstruturaTipoEnum.VIVO)) {
				DialogVincularVivo dv = new DialogVincularVivo(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dv.create();
				dv.addOpenedChangeListener(close -> {
					if (!close.isOpened())
						povoa();
				});
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.CLARO)) {
				DialogVincularClaro dv = new DialogVincularClaro(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dv.create();
				dv.addOpenedChangeListener(close -> {
					if (!close.isOpened())
						povoa();
				});
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.TIM)) {
				DialogVincularTim dt = new DialogVincularTim(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dt.create();
				dt.addOpenedChangeListener(close -> {
					if (!close.isOpened())
						povoa();
				});
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.OI)) {
				DialogVincularOi doi = new DialogVincularOi(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				doi.create();
				doi.addOpenedChangeListener(close -> {
					if (!close.isOpened())
						povoa();
				});
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.CONSULTORIA)) {
				DialogVincularConsultoria dc = new DialogVincularConsultoria(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dc.create();
				dc.addOpenedChangeListener(close -> {
					if (!close.isOpened())
						povoa();
				});
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.PROVEDOR)) {
				DialogVincularProvedor dvp = new DialogVincularProvedor(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dvp.create();
				dvp.addOpenedChangeListener(close -> {
					if (!close.isOpened())
						povoa();
				});
			}
		});
		// Shown only to masters and never for WHATSAPP rows; it is added to the container only for
		// masters.
		Button bExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir");
		bExcluir.setVisible(isMaster() && !pedidoDto.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP));
		bExcluir.addClickListener(e -> {
			ConfirmationDialog cd = new ConfirmationDialog("Excluir PEDIDO", "Confirma exclusão do Pedido? Essa ação não tem volta.");
			cd.getCancel().addClickListener(cancel -> {
				cd.close();
			});
			// povoa and close run even when delete fails, so the grid is refreshed after the error
			// message.
			cd.getConfirm().addClickListener(conf -> {
				Pedido pedido = pedidoService.getById(pedidoDto.getId());
				try {
					pedidoDeleteService.delete(pedido);
				} catch (Exception e1) {
					UIUtils.showError("Erro ao excluir pedido " + e1.getMessage());
				}
				povoa();
				cd.close();
			});
		});
		// If the row already has a conversation, the viewer opens directly. Otherwise the create
		// dialog opens, and when it closes the conversation is looked up again and shown only if
		// it now exists. clear() runs first so the previous openListner is removed before the new
		// one is registered.
		Button bWhats = UIUtils.createSmallButton(VaadinIcon.COMMENTS_O, "Abrir conversa");
		bWhats.setId("btnWhats");
		bWhats.setVisible(pedidoDto.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP));
		bWhats.addClickListener(e -> {
			try {
				WhatsAppAtendimento wa = whatsAppAtendimentoService.getByPedido(pedidoDto.getId());
				if (wa == null) {
					whatsAppAtendimentoCreate.create(null, pedidoService.getById(pedidoDto.getId()), getEu());
					clear();
					openListner = whatsAppAtendimentoCreate.addOpenedChangeListener(op -> {
						if (!op.isOpened()) {
							bWhats.setIcon(VaadinIcon.COMMENTS_O.create());
							WhatsAppAtendimento atendimento = whatsAppAtendimentoService.getByPedido(pedidoDto.getId());
							if (atendimento != null)
								whatsAppViewDialog.create(atendimento);
						}
					});
				} else {
					bWhats.setIcon(VaadinIcon.COMMENTS_O.create());
					whatsAppViewDialog.create(wa);
				}
			} catch (Exception e1) {
				showNotification(e1.getMessage());
			}
		});
		// Buttons appear in this fixed order, and the delete button is appended last for masters.
		container.add(bFire, bAnchor, bEdit, bClip, bInfo, bRecords, bMail, bContatos, bWhats);
		if (isMaster())
			container.add(bExcluir);
		return container;
	}

	/**
	 * A null pedido makes atividadeView.create start a new activity; closing the activity view
	 * triggers povoa through the listener registered on first use.
	 */
	private void abrePedido(Pedido pedido, Button btnRelease) {
		try {
			if (atividadeRegistration == null) atividadeRegistration = atividadeView.addOpenedChangeListener(s -> {
				if (s.isOpened()) {
					return;
				}
				povoa();
			});
			atividadeView.create(pedido, getEu(), filter.getRbTipo().getValue(), produtos);
		} catch (Exception e) {
			showNotification(e.getMessage());
		}
	}

	/**
	 * Restores the saved column keys for this user, grid and tipo, skipping keys with no column.
	 * The order is applied only when every grid column is matched; otherwise the saved order is
	 * deleted. For example, 20 saved keys against 22 columns leads to a delete. Any exception also
	 * deletes it.
	 */
	private void setOrder() {
		try {
			String[] colunas = gridOrderService.getColuns(getEu(), grid, GridNameEnum.PAINEL_ATIVIDADE, filter.getRbTipo().getValue());
			if (colunas == null || colunas.length <= 0)
				return;
			List<Grid.Column<ProducaoPedidoDTO>> lista = new ArrayList<>();
			for (String k : colunas) {
				Grid.Column<ProducaoPedidoDTO> col = grid.getColumnByKey(k);
				if (col != null)
					lista.add(col);
			}
			if (grid.getColumns().size() == lista.size())
				grid.setColumnOrder(lista);
			else
				gridOrderService.delete(getEu(), grid, GridNameEnum.PAINEL_ATIVIDADE, filter.getRbTipo().getValue());
		} catch (Exception e) {
			gridOrderService.delete(getEu(), grid, GridNameEnum.PAINEL_ATIVIDADE, filter.getRbTipo().getValue());
		}
	}

	/**
	 * Called after each drag with the new column order; keys are saved per tipo because the column
	 * set differs between tipos.
	 */
	private void save(List<Grid.Column<ProducaoPedidoDTO>> columns) {
		List<String> cols = new ArrayList<>();
		columns.forEach(c -> cols.add(c.getKey()));
		gridOrderService.save(getEu(), GridNameEnum.PAINEL_ATIVIDADE, cols, filter.getRbTipo().getValue());
	}

	/**
	 * The current label decides the action, so the label strings here must match the one set in
	 * createContent.
	 */
	private void changeFiltroView() {
		if (btnFiltroView.getText().equals("Esconder Filtro")) {
			btnFiltroView.setText("Mostrar Filtro");
			filter.setVisible(false);
		} else {
			btnFiltroView.setText("Esconder Filtro");
			filter.setVisible(true);
		}
	}

	/**
	 * Opens the create dialog for the current user and, replacing any previous openListner,
	 * re-queries when it closes.
	 */
	private void createWhats() {
		whatsAppAtendimentoCreate.create(getEu());
		clear();
		openListner = whatsAppAtendimentoCreate.addOpenedChangeListener(e -> {
			if (!e.isOpened()) {
				povoa();
			}
		});
	}
	
	private void povoaProdutos() {
		produtos = produtoService.getProdutosByOrigem(getEstrutura(), po);
	}
	
	/**
	 * Builds a fresh multi-select grid with reordering turned on and swaps it into containergrid.
	 * The existing toolbar buttons go into the options column header, so the same Button instances
	 * move to each new grid. Which columns are added depends on telephony, COMERCIAL and WHATSAPP,
	 * which is why setOrder runs last, once all keyed columns exist.
	 */
	private void configurarColunas() {
		grid = null;
		grid = new Grid<>(ProducaoPedidoDTO.class);
		grid.setMinHeight("350px");
		grid.addThemeVariants(GridVariant.LUMO_ROW_STRIPES, GridVariant.LUMO_COMPACT);
		grid.setSelectionMode(Grid.SelectionMode.MULTI);
		grid.setColumnReorderingAllowed(true);
		grid.addColumnReorderListener(e -> save(e.getColumns()));
		containergrid.removeAll();
		containergrid.add(grid);
		grid.removeAllColumns();
		HorizontalContainer optionsContainer = new HorizontalContainer(lblRegistros, bMove, bUser, bData, btnTags, bExport, bExportMovimentacao, bExportStatus, bCount).setSpacingOff();
		optionsContainer.setAlignItems(FlexComponent.Alignment.CENTER);
		optionsContainer.setSpacing(false);
		grid.addColumn(new ComponentRenderer<>(eg -> getOptions(eg))).setKey("options").setWidth("200px").setHeader(optionsContainer).setResizable(false);
		grid.addColumn("numeroPedido").setFlexGrow(0).setWidth("160px").setHeader("Numero").setResizable(true);
		
		if (isTelefonia() && filter.getRbTipo().getValue().equals(PedidoTipoEnum.COMERCIAL)) {
			// Shows the first non-empty value among linked order number, quote number and
			// simulation number, or an empty span if none is set.
			grid.addColumn(new ComponentRenderer<>(p -> {
				if (p.getNumeroPedidoVinculado() != null && !p.getNumeroPedidoVinculado().isEmpty())
					return UIUtils.createSmallSpan(p.getNumeroPedidoVinculado());
				if (p.getNumeroCotacao() != null && !p.getNumeroCotacao().isEmpty())
					return UIUtils.createSmallSpan(p.getNumeroCotacao());
				if (p.getNumeroSimulacao() != null && !p.getNumeroSimulacao().isEmpty())
					return UIUtils.createSmallSpan(p.getNumeroSimulacao());
				return UIUtils.createSmallSpan("");
			})).setKey("Vinculado").setWidth("180px").setHeader("Vinculado").setResizable(false);
			grid.addColumn("loginOperadora").setHeader("Login").setFlexGrow(0).setWidth("150px").setResizable(true);
		}
		
		if (filter.getRbTipo().getValue().equals(PedidoTipoEnum.WHATSAPP)) {
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getWhatsappNumero() == null ? "" : p.getWhatsappNumero()))).setKey("whatsappNumero").setHeader("Whatsapp").setFlexGrow(0)
					.setWidth("160px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getWhatsappNome() == null ? "" : p.getWhatsappNome()))).setKey("whatsappNome").setHeader("Nome Contato").setFlexGrow(0)
					.setWidth("150px");
		}
		grid.addColumn(new ComponentRenderer<>(eg -> UIUtils.createBreakWrapSpan(eg.getNomeCliente()))).setKey("nomeCliente").setHeader("Nome Cliente").setWidth("250px").setResizable(true);
		grid.addColumn("cpfCnpj").setFlexGrow(0).setWidth("180px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> {
			// Combines the status and the origin stage; for example status "Aberto" with origin
			// "Triagem" shows "Aberto (Triagem)".
			String nmEtapa = eg.getNomeStatus() + " (" + eg.getNomeEtapaOrigem() + ")";
			return UIUtils.createBreakWrapSpan(nmEtapa);
		})).setKey("nomeStatus").setHeader("Etapa").setWidth("250px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> {
			return UIUtils.createBreakWrapSpan(eg.getPedidoCategoria());
		})).setKey("categoria").setHeader(complemento.getNomeCampoCategoria()).setWidth("250px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> {
			return UIUtils.createBreakWrapSpan(eg.getPedidoSubCategoria());
		})).setKey("subcategoria").setHeader(complemento.getNomeCampoSubCategoria()).setWidth("250px").setResizable(true);
		// The raw tempo text shown here is the same string whose hour part getOptions compares
		// with the SLA.
		grid.addColumn("tempo").setFlexGrow(0).setWidth("160px").setHeader("Tempo").setResizable(true);
		// Shows an empty cell when there is no last movement.
		grid.addColumn(new TextRenderer<>(p -> p.getDataHoraUltimaMov() == null ? "" : UIUtils.formatDateTime(p.getDataHoraUltimaMov()))).setHeader("Ultima Mov").setKey("ultimaMovimentacao")
				.setFlexGrow(0).setWidth("180px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> UIUtils.createBreakWrapSpan(eg.getNomeUsuario()))).setKey("nomeUsuario").setHeader("Proprietário Atividade").setWidth("250px")
				.setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> UIUtils.createBreakWrapSpan(eg.getNomeUsuarioAdm()))).setKey("nomeUsuarioAdm").setHeader("Adm Atividade").setWidth("250px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> UIUtils.createBreakWrapSpan(eg.getTags()))).setKey("tagsAtividade").setHeader("Tags Atividade").setWidth("250px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> UIUtils.createBreakWrapSpan(eg.getTagUsuario()))).setKey("tagsUsuario").setHeader("Tags Usuário").setWidth("250px").setResizable(true);
		grid.addColumn(new ComponentRenderer<>(eg -> UIUtils.createBreakWrapSpan(eg.getEquipeUsuario()))).setKey("equipeUsuario").setHeader("Equipe Usuário").setWidth("250px").setResizable(true);
		grid.addColumn("numeroPedidoOrigem").setHeader("Atividade Origem").setFlexGrow(0).setWidth("210px").setResizable(true);
		grid.addColumn(new TextRenderer<>(p -> UIUtils.formatDateTime(p.getDataHoraAtualizacao()))).setHeader("Atualização").setKey("atualizacao").setFlexGrow(0).setWidth("180px")
				.setResizable(true);
		grid.addColumn(new TextRenderer<>(p -> UIUtils.formatDate(p.getDataCadastro()))).setHeader("Cadastro").setKey("cadastro").setFlexGrow(0).setWidth("180px").setResizable(true);
		
		setOrder();
	}

}
