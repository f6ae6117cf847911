/*
 * Shows a WhatsApp service dashboard: a grid of attendances for the current user's structure and a
 * row of clickable count cards above it. The header filters (date range, attendant, stage, CNPJ
 * list and number list) feed povoa. povoa reloads the main list and the three side lists kept in
 * fields, and carregaCards turns those lists into cards, grouping the main list by stage and by
 * attendant. Clicking a card replaces the grid's items and records the choice in filtroSelect,
 * which the grid's export button reads. Row buttons open conversations, transfer, close, open the
 * client form or delete. Delete and close reload through povoa, and closing the transfer dialog
 * does the same through the listener set in the constructor.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.Border;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.Bottom;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.size.Left;
import br.com.quabedex.app.features.layout.size.Right;
import br.com.quabedex.app.features.layout.size.Top;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFiltroEnum;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.dto.WhatsMoorseBillingDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsMoorseBillingItemDTO;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoExportacao;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppExportacaoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMoorseApi;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotGoldcell2;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.CurrencyUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Routed at dashboard-atendimento inside MainLayout and reachable only with the
 * ATENDIMENTO_DASHBOARD_VIEW role. The content is built on attach, not in the constructor.
 */
@Route(value = "dashboard-atendimento", layout = MainLayout.class)
@PageTitle("DashBoard atendimento")
@RolesAllowed("ATENDIMENTO_DASHBOARD_VIEW")
public class WhatsAppDashBoardView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	
	private final WhatsAppAtendenteService waas;
	private final WhatsAppAtendimentoService atendimentoService;
	private final EstruturaUsuarioService eus;
	private final WhatsAppConversasDialog conversasDialog;
	private final WhatsAppTransfDialog transfDialog;
	private final WhatsAppMoorseApi api;
	private final ClienteService clienteService;
	private final ClienteFormView clienteFormView;
	private final WhatsAppContaService whatsappContaService;
	private final WhatsAppExportacaoService whatsAppExportacaoService;
	private final WhatsAppBotGoldcell2 whatsAppBotGoldcell2;
	private final DatePicker dataInicial = new DatePicker();
	private final DatePicker dataFinal = new DatePicker();
	private final ComboBox<WhatsAppAtendente> cbAtendente = new ComboBox<>("Atendente");
	private final ComboBox<WhatsAppEtapaEnum> cbEtapa = new ComboBox<>("Etapa");
	private final HorizontalContainer containerCards = new HorizontalContainer();
	private final Span lblTotal = new Span();
	private final WhatsAppAtendimentoExportacao waExport = new WhatsAppAtendimentoExportacao();
	private final ListField txtFilterCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "CNPJ(s)");
	private final ListField txtFilterNumeros = new ListField(ListFieldTypeEnum.GENERIC_NUMBER, "Número(s)");
	private List<WhatsAppAtendimentoDTO> lista;
	/**
	 * The three side lists are refreshed only by povoa. A card of the matching type shows its list
	 * as it is, without running a new query.
	 */
	private List<WhatsAppAtendimentoDTO> listaCadastroCompletos;
	private List<WhatsAppAtendimentoDTO> listaMais10Minutos;
	private List<WhatsAppAtendimentoDTO> listaCadastroIncompletos;
	private Grid<WhatsAppAtendimentoDTO> grid;
	private WhatsAppFiltroEnum filtroSelect;
	/**
	 * Created in init and shared by both export buttons.
	 */
	private DownloadDialog dd;

	@Autowired
	public WhatsAppDashBoardView(WhatsAppAtendenteService waas, WhatsAppAtendimentoService atendimentoService, 
			WhatsAppConversasDialog conversasDialog, WhatsAppTransfDialog transfDialog, EstruturaUsuarioService eus, 
			WhatsAppMoorseApi api, ClienteService clienteService, ClienteFormView clienteFormView, 
			WhatsAppContaService whatsappContaService,WhatsAppExportacaoService whatsAppExportacaoService,
			WhatsAppBotGoldcell2 whatsAppBotGoldcell2) { 
		this.waas = waas;
		this.whatsAppBotGoldcell2 = whatsAppBotGoldcell2;
		this.whatsAppExportacaoService = whatsAppExportacaoService;
		this.whatsappContaService = whatsappContaService;
		this.clienteFormView = clienteFormView;
		this.clienteService = clienteService;
		this.api = api;
		this.eus = eus;
		this.transfDialog = transfDialog;
		this.conversasDialog = conversasDialog;
		this.atendimentoService = atendimentoService;
		// The transfer dialog is owned by this view, so its close listener is registered once.
		transfDialog.addOpenedChangeListener(event ->{
			// The reload happens only when the dialog closes, so the grid shows the transfer once
			// the dialog is dismissed.
			if(!event.isOpened()) {
				povoa();
			}
		});
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// When the user is not authenticated, only the notification is shown and the view content
		// stays unset, so no grid or lists are built.
		if(autenticado()) {
			setViewContent(createContent());
		}else {
			showNotification("Sem permissão");
		}
	}

	private FlexBoxLayout createContent() {
		// Order matters. init sets the dates, combos and download dialog. carregaGrid creates
		// grid, which povoa fills. carregaCards reads the lists povoa loaded, and those lists are
		// still null before it.
		init();
		carregaGrid();
		povoa();
		carregaCards();
		setHeightFull();
		setId("whatsappdashboardview");

		FlexBoxLayout main = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN);
		main.setId("main");
		main.add(getHeader());
		main.add(this.containerCards);
		main.setHeightFull();
		Button btn = UIUtils.createSmallButton("Esconder Painel", "");
		btn.setWidthFull();
		// The button's own text holds the panel state, so comparing the label decides whether to
		// hide or show the cards.
		btn.addClickListener(e -> {
			if(btn.getText().equals("Esconder Painel")) {
				btn.setText("Mostrar Painel");
				containerCards.setVisible(false);
			}else {
				btn.setText("Esconder Painel");
				containerCards.setVisible(true);
			}
		});
		Button teste = UIUtils.createSmallButton("teste jhs");
		teste.setVisible(isMaster());
		// Visible only when isMaster is true. With no selected row it does nothing. Otherwise it
		// reloads the first selected attendance and passes its WhatsApp record and the structure's
		// master user to the bot service's getAtendente.
		teste.addClickListener(e-> {
			if(this.grid.getSelectedItems().isEmpty())
				return;
			WhatsAppAtendimento a= atendimentoService.getById(this.grid.getSelectedItems().iterator().next().getId());
			whatsAppBotGoldcell2.getAtendente(a.getWhatsapp(), eus.getMasterEstrutura(getEstrutura()), 4);
		});
		main.add(teste);
		main.add(btn);
		main.add(this.grid);
		return main;
	}

	private void povoa() {
		// Dates the user cleared fall back to today before querying, so this call never sends null
		// date bounds.
		if(dataInicial.getValue()==null)
			dataInicial.setValue(LocalDate.now());
		if(dataFinal.getValue()==null)
			dataFinal.setValue(LocalDate.now());
		// An empty attendant selection is passed as null; otherwise the structure user of the
		// combo entry is the filter.
		lista = atendimentoService.getAtendimento(getEstrutura(), 
				cbAtendente.getValue() == null ? null : cbAtendente.getValue().getEstruturaUsuario(), 
				dataInicial.getValue(), dataFinal.getValue(), cbEtapa.getValue(),
				txtFilterCnpj.getValue(), txtFilterNumeros.getValue());
		this.grid.setItems(lista);
		// This list depends only on the structure, not on the dates or other filters, so its card
		// count ignores the header filters.
		this.listaMais10Minutos = atendimentoService.getMais10Minutos(getEstrutura());
		// The registration lists use the date range and the CNPJ and number filters, but not the
		// attendant or stage combos.
		this.listaCadastroCompletos = atendimentoService.getCadastros(getEstrutura(), 
				dataInicial.getValue(), dataFinal.getValue(), WhatsAppFiltroEnum.CADASTROS_COMPLETOS, 
				txtFilterCnpj.getValue(), txtFilterNumeros.getValue());
		this.listaCadastroIncompletos = atendimentoService.getCadastros(getEstrutura(), 
				dataInicial.getValue(), dataFinal.getValue(), WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS, 
				txtFilterCnpj.getValue(), txtFilterNumeros.getValue());
		this.lblTotal.setText(Integer.toString(lista.size()));
		this.filtroSelect = WhatsAppFiltroEnum.TODOS;
	}

	private void init() {
		this.dd = new DownloadDialog();
		this.dataInicial.setLabel("Data Inicial");
		this.dataInicial.setValue(LocalDate.now());
		this.dataInicial.setLocale(UIUtils.getLocale());
		this.dataFinal.setLabel("Data Final");
		this.dataFinal.setValue(LocalDate.now());
		this.dataFinal.setLocale(UIUtils.getLocale());
		// The list returned by the service is extended in place, so it must be mutable. The extra
		// entry wraps the structure's master user, letting the combo select it too. Its label
		// comes from getNomeAndLoginAndEquipe like the other entries.
		List<WhatsAppAtendente> listaAtendente =  this.waas.getByEstrutura(getEstrutura());
		listaAtendente.add(new WhatsAppAtendente(eus.getMasterEstrutura(getEstrutura())));
		this.cbAtendente.setItems(listaAtendente);
		this.cbAtendente.setItemLabelGenerator(WhatsAppAtendente::getNomeAndLoginAndEquipe);
		// The stage choices depend on the structure name; see getEtapas.
		this.cbEtapa.setItems(getEtapas(getEstrutura()));
		this.cbEtapa.setItemLabelGenerator(Enum::name);
	}

	private HorizontalContainer getHeader() {
		Button btnBilling = UIUtils.createSmallButton("Billing", VaadinIcon.MONEY, "Cobrança");
		// Disabled rather than hidden when the permission is missing.
		btnBilling.setEnabled(hasPermission("ATENDIMENTO_BILLING_VIEW"));
		btnBilling.addClickListener(e-> showBilling());
		Button btnExportarCadatro = UIUtils.createSmallButton("Exportar Cadastro", VaadinIcon.USER, "Exportar cadastros do whatsapp");
		btnExportarCadatro.setEnabled(hasPermission("WHATSAPP_EXPORTAR_CADASTRO"));
		btnExportarCadatro.addClickListener(e->{
			// Reads the header values at click time, not those of the last search. The attendant
			// is passed as the combo entry itself, whereas povoa passes its structure user.
			String url = whatsAppExportacaoService.exportarCadastros(getEstrutura(), dataInicial.getValue(), dataFinal.getValue(), 
					cbAtendente.getValue(), cbEtapa.getValue(), txtFilterCnpj.getValue(), txtFilterNumeros.getValue());
			dd.open(url, "Exportacao-cadastro-whatsapp.xlsx", true);
		});
		Button btnPesquisar = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH, "Pesquisar");
		btnPesquisar.addClickListener(e-> {
			// Search reloads the lists first and then rebuilds the cards from them.
			povoa();
			carregaCards();
		});
		HorizontalContainer h = new HorizontalContainer().setSpacingOn();
		h.add(dataInicial, dataFinal, cbAtendente, cbEtapa, txtFilterCnpj, txtFilterNumeros, 
				btnPesquisar, btnBilling, btnExportarCadatro);
		return h;
	}

	/**
	 * Clears and rebuilds every card: four fixed cards from the current lists, then one card per
	 * stage and one per attendant counted from lista. Example: three rows, two for attendant 7 in
	 * stage NOME and one for attendant 9 in stage EMAIL. This adds NOME with 2 and EMAIL with 1,
	 * then cards for 7 with 2 and 9 with 1. HashMap iteration decides the order of the grouped
	 * cards, so it can change between loads.
	 */
	private void carregaCards() {
		containerCards.removeAll();
		// The fixed cards carry no id, so their type alone decides what a click shows.
		AuxDash cad = new AuxDash(null, "CAD COMPLETOS", listaCadastroCompletos.size(), WhatsAppFiltroEnum.CADASTROS_COMPLETOS);
		containerCards.add(getCard(cad));
		AuxDash cadInc = new AuxDash(null, "CAD INCOMPLETOS", listaCadastroIncompletos.size(), WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS);
		containerCards.add(getCard(cadInc));
		AuxDash cad10min = new AuxDash(null, "AG + 10 MIN", listaMais10Minutos.size(), WhatsAppFiltroEnum.MAIS_10MINUTOS);
		containerCards.add(getCard(cad10min));
		AuxDash total = new AuxDash(null, "TOTAL ATENDIMENTOS", lista.size(), WhatsAppFiltroEnum.TODOS);
		containerCards.add(getCard(total));
		HashMap<Long,AuxDash> at = new HashMap<>();
		HashMap<String,AuxDash> ae = new HashMap<>();
		for (WhatsAppAtendimentoDTO wa : lista) {
			// An attendant card is labeled with the login of the first row seen for that attendant
			// id.
			String l =  wa.getLogin();
			if(at.containsKey(wa.getAtendenteId())) {
				AuxDash ad = at.get(wa.getAtendenteId());
				ad.setQuantidade(ad.getQuantidade() + 1);
				at.put(wa.getAtendenteId(), ad);
			}else {
				at.put(wa.getAtendenteId(), new AuxDash(wa.getAtendenteId(), l, 1, WhatsAppFiltroEnum.ATENDENTE));
			}
			// Stages are grouped by their string value, and that string becomes the card name.
			if(ae.containsKey(wa.getEtapa())) {
				AuxDash ad = ae.get(wa.getEtapa());
				ad.setQuantidade(ad.getQuantidade() + 1);
				ae.put(wa.getEtapa(), ad);
			}else {
				ae.put(wa.getEtapa(), new AuxDash(null, wa.getEtapa(), 1, WhatsAppFiltroEnum.ETAPA));
			}
		}
		for (Map.Entry<String, AuxDash> entry : ae.entrySet()) {
			containerCards.add(getCard(entry.getValue()));
		}
		for (Map.Entry<Long, AuxDash> entry : at.entrySet()) {
			containerCards.add(getCard(entry.getValue()));
		}
	}

	private void carregaGrid() {
		Button btnExport = UIUtils.createSmallButton(VaadinIcon.TABLE, "Exportar");
		btnExport.addClickListener(e-> {
			String url = "";
			// The export follows the last clicked card. The two registration filters and
			// MAIS_10MINUTOS use their own lists. Every other filter exports lista.
			if(this.filtroSelect.equals(WhatsAppFiltroEnum.CADASTROS_COMPLETOS))
				url = this.waExport.exportMovimentacao(listaCadastroCompletos);
			else if(this.filtroSelect.equals(WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS))
				url = this.waExport.exportMovimentacao(listaCadastroIncompletos);
			else if(this.filtroSelect.equals(WhatsAppFiltroEnum.MAIS_10MINUTOS))
				url = this.waExport.exportMovimentacao(listaMais10Minutos);
			else
				url = this.waExport.exportMovimentacao(lista);
			// Every branch uses the same file name and the shared download dialog.
			dd.open(url, "Exportacao-atendimento-whatsapp.xlsx", true);
		});
		// setColumns with no names drops the columns Grid generated from the DTO class, so only
		// the columns added below appear.
		grid = new Grid<>(WhatsAppAtendimentoDTO.class);
		grid.setColumns();
		// The options column header holds the row count label and the export button. lblTotal is
		// updated wherever the grid items change.
		grid.addColumn(new ComponentRenderer<>(p -> getOptions(p)))
		.setKey("options").setWidth("190px").setHeader(new HorizontalContainer(lblTotal, btnExport).setTransparent()).setResizable(false);
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getCnpj())))
		.setHeader("Cnpj").setFlexGrow(0).setWidth("150px");
		// The column set depends on isAlianca. One branch shows the choice type, the other shows
		// company name and function; both show number, name, e-mail and last message, in a
		// different order.
		if(this.isAlianca()) {
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getEscolhaTipo())))
			.setHeader("Escolha Opção").setFlexGrow(0).setWidth("150px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNumero())))
			.setHeader("Numero").setFlexGrow(0).setWidth("150px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNome()==null ? "" : p.getNome())))
			.setHeader("Nome").setFlexGrow(0).setWidth("250px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getEmail()==null ? "" : p.getEmail())))
			.setHeader("E-mail").setFlexGrow(0).setWidth("250px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getUltimaMensagem())))
			.setHeader("Ultima Mensagem").setFlexGrow(0).setWidth("250px");
			
		}else {
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNomeCliente()==null ? "" : p.getNomeCliente())))
			.setHeader("Nome Empresa").setFlexGrow(0).setWidth("250px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getUltimaMensagem())))
			.setHeader("Ultima Mensagem").setFlexGrow(0).setWidth("250px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNumero())))
			.setHeader("Numero").setFlexGrow(0).setWidth("150px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNome()==null ? "" : p.getNome())))
			.setHeader("Nome").setFlexGrow(0).setWidth("250px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getEmail()==null ? "" : p.getEmail())))
			.setHeader("E-mail").setFlexGrow(0).setWidth("250px");
			grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getFuncao()==null ? "" : p.getFuncao())))
			.setHeader("Função").setFlexGrow(0).setWidth("150px");
		}
		grid.addColumn(new TextRenderer<>(p -> p.getPedidoId().toString()))
		.setHeader("Atividade").setFlexGrow(0).setWidth("150px");
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getEtapa()==null ? "" : p.getEtapa())))
		.setHeader("Etapa").setFlexGrow(0).setWidth("150px");
		grid.addColumn(new TextRenderer<>(p -> p.isFechadoInatividade() ? "Sim" : "Não"))
		.setHeader("Inatividade").setFlexGrow(0).setWidth("120px");
		// A user named MASTER is shown as Bot. The login column below does the same for logins
		// starting with master@.
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNomeUsuario().equals("MASTER") ? "Bot" : p.getNomeUsuario())))
		.setHeader("Nome Atendente").setFlexGrow(0).setWidth("250px");
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getLogin().startsWith("master@") ? "Bot" : p.getLogin())))
		.setHeader("Login Atendente").setFlexGrow(0).setWidth("250px");
		grid.addColumn(new ComponentRenderer<>(dto -> {
			String tempo = "";
			// minutos entre a transferência e o fim do atendimento
			if(dto.getDataTransf() != null && dto.getDataFim() != null) {
				// toMinutes truncates, so a transfer at 10:00:00 and an end at 10:47:50 give 47.
				// If either date is missing, the cell stays empty.
				tempo = String.valueOf(Duration.between(dto.getDataTransf(), dto.getDataFim()).toMinutes());
			}
			return UIUtils.createBreakWrapSpan(tempo);
		}))
		.setHeader("Minutos").setFlexGrow(0).setWidth("150px");
		// Every row is expected to have a start date. Transfer and end may be null and then render
		// empty.
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getDataInicio().format(FormatDate.DATETIME_BR.toDTF()))))
		.setHeader("Inicio").setFlexGrow(0).setWidth("150px");
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getDataTransf() == null ? "" : p.getDataTransf().format(FormatDate.DATETIME_BR.toDTF()))))
		.setHeader("Transf").setFlexGrow(0).setWidth("150px");
		grid.addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getDataFim() == null ? "" : p.getDataFim().format(FormatDate.DATETIME_BR.toDTF()))))
		.setHeader("Fim").setFlexGrow(0).setWidth("150px");
	}

	private FlexBoxLayout getCard(AuxDash ad) {
		String header = ad.getNome();
		String valor = ad.getQuantidade().toString();
		FlexBoxLayout boxMain = new FlexBoxLayout();
		boxMain.addClickListener(e1-> {
			this.filtroSelect = ad.getTipo();
			if(ad.getTipo().equals(WhatsAppFiltroEnum.CADASTROS_COMPLETOS)) {
				this.grid.setItems(listaCadastroCompletos);
				this.lblTotal.setText(Integer.toString(listaCadastroCompletos.size()));
			}else if(ad.getTipo().equals(WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS)) {
				grid.setItems(listaCadastroIncompletos);
				this.lblTotal.setText(Integer.toString(listaCadastroIncompletos.size()));
			}else if(ad.getTipo().equals(WhatsAppFiltroEnum.MAIS_10MINUTOS)) {
				grid.setItems(listaMais10Minutos);
				this.lblTotal.setText(Integer.toString(listaMais10Minutos.size()));
			}else {
				EstruturaUsuario at = ad.getId()==null ? null : eus.getById(ad.getId());
				// A stage card's name is the row's stage string, which must equal a
				// WhatsAppEtapaEnum constant name for valueOf to succeed. Non-stage cards keep the
				// stage combo's value.
				WhatsAppEtapaEnum etapa = ad.getTipo().equals(WhatsAppFiltroEnum.ETAPA) ? WhatsAppEtapaEnum.valueOf(ad.getNome()) : null;
				this.lista = atendimentoService.getAtendimento(getEstrutura(), 
						at, dataInicial.getValue(), dataFinal.getValue(), etapa==null ? cbEtapa.getValue() : etapa,
						txtFilterCnpj.getValue(), txtFilterNumeros.getValue());
				grid.setItems(this.lista);
				this.lblTotal.setText(Integer.toString(lista.size()));
			}
		});
		boxMain.setFlexDirection(FlexLayout.FlexDirection.COLUMN);
		boxMain.setWidth("180px");
		UIUtils.setShadow(Shadow.S, boxMain);
		boxMain.setPadding(Bottom.M, Top.M, Left.M, Right.M);
		boxMain.setBorder(Border.Style.SOLID, "1px", Color.AQUAMARINE);

		FlexBoxLayout boxHeader = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
		boxHeader.setWidthFull();
		// Logins starting with master@ are displayed with bot@ instead; the count is unchanged.
		Span spanHeader = new Span(header.replace("master@", "bot@"));
		UIUtils.setTextColor(TextColor.TERTIARY, spanHeader);
		UIUtils.setFontSize(FontSize.XXS, spanHeader);
		HorizontalContainer h = new HorizontalContainer();
		h.setTransparent();
		h.setNoWrap();
		Icon icon;
		if(ad.getTipo().equals(WhatsAppFiltroEnum.ETAPA)) {
			icon = new Icon(VaadinIcon.TIMER);
		}else if(ad.getTipo().equals(WhatsAppFiltroEnum.ATENDENTE)) {
			icon = new Icon(VaadinIcon.USER);
		}else if(ad.getTipo().equals(WhatsAppFiltroEnum.CADASTROS_COMPLETOS) || ad.getTipo().equals(WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS)) {
			icon = new Icon(VaadinIcon.FOLDER_O);
		}else {
			icon = new Icon(VaadinIcon.COMMENTS_O);
		}
		icon.setSize("10px");
		h.add(icon,spanHeader);
		boxHeader.add(h);
		boxMain.add(boxHeader);

		FlexBoxLayout boxNumeros = new FlexBoxLayout();
		boxNumeros.setWidthFull();
		Span spanQuantidade  = new Span(valor);
		spanQuantidade.getStyle().set("border-style", "dotted");
		spanQuantidade.getStyle().set("border-width", "1px");
		spanQuantidade.getStyle().set("border-color", "#DDD7D7");
		UIUtils.setTextAlign(TextAlign.CENTER, spanHeader);
		UIUtils.setTextAlign(TextAlign.CENTER, spanQuantidade);
		// The count span grows to fill the card width, so the centered number spans the whole
		// card.
		boxNumeros.setFlexGrow(1, spanQuantidade);
		boxNumeros.add(spanQuantidade);
		boxMain.add(boxNumeros);
		return boxMain;
	}

	/**
	 * Each row button that acts on the attendance reloads it by id first, so its checks use the
	 * stored state rather than the DTO shown in the grid.
	 */
	private HorizontalContainer getOptions(WhatsAppAtendimentoDTO dto) {
		Button btnConversa = UIUtils.createSmallButton(VaadinIcon.CHAT,"Conversas");
		btnConversa.addClickListener(e -> {
			WhatsAppAtendimento wa = atendimentoService.getById(dto.getId());
			conversasDialog.show(wa);
		});
		Button bTrash = UIUtils.createSmallButton(VaadinIcon.BOMB,"Excluir TODOS os atendimentos e Cadastro de WHATS");
		// Visible only to master users. On confirmation it deletes everything tied to the row's
		// WhatsApp id, shows any failure as an error, and reloads the grid either way.
		bTrash.setVisible(this.isMaster());
		bTrash.addClickListener(e ->{
			ConfirmationDialog cd = new ConfirmationDialog("ATENCAO!!!!!!!", 
					"Você vai excluir TODOS OS ATENDIMENTOS E O CADASTRO DO WHATS. Não tem volta. Tenha certeza disso.");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(conf ->{
				try {
					atendimentoService.deleteByWhatsApp(dto.getWid());
				} catch (Exception ex) {
					UIUtils.showError("Erro ao excluir atendimentos "+ ex.getMessage());
				}
				cd.close();
				povoa();
			});
		});
		
		Button btnTrans = UIUtils.createSmallButton(VaadinIcon.REPLY, "Transferir para atendente");
		btnTrans.addClickListener(e -> {
			WhatsAppAtendimento wa = atendimentoService.getById(dto.getId());
			// A closed attendance needs confirmation before the transfer dialog opens. The reload
			// after a transfer comes from the dialog's close listener set in the constructor.
			if(!wa.getEtapa().equals(WhatsAppEtapaEnum.FECHADO)){
				openTransfer(wa);
			}else {
				ConfirmationDialog cd = new ConfirmationDialog("Fechado", "Este atendimento está fechado, deseja abri-lo novamente e transferir?");
				cd.getCancel().addClickListener(can-> cd.close());
				cd.getConfirm().addClickListener(conf->{
					openTransfer(wa);
					cd.close();;
					
				});
			}
		});
		Button btnCloseAtendimento = UIUtils.createSmallButton(VaadinIcon.CLOSE, "Fechar Atendimento");
		btnCloseAtendimento.addClickListener(e -> {
			WhatsAppAtendimento wa = atendimentoService.getById(dto.getId());
			// An attendance that is already closed only gets a notification. Otherwise closing
			// happens after confirmation and is followed by povoa.
			if(wa.getEtapa().equals(WhatsAppEtapaEnum.FECHADO)) {
				showNotification("Este atendimento já está fechado");
			}else {
				ConfirmationDialog cd = new ConfirmationDialog("Fechar Atendimento", "Confirma fechamento deste atendimento?");
				cd.getCancel().addClickListener(ec-> cd.close());
				cd.getConfirm().addClickListener(ec -> {
					atendimentoService.fechar(wa,getEu(),true);
					povoa();
					cd.close();;
				});
			}
		});
		Button btnCliente = UIUtils.createSmallButton(VaadinIcon.USERS, "Abrir cadastro de Clientes");
		btnCliente.addClickListener(e->{
			WhatsAppAtendimento wa = atendimentoService.getById(dto.getId());
			// Prefers the attendance's CNPJ. Otherwise it takes the WhatsApp record's document
			// only when that value has at most 14 characters. For example, a 14-character value is
			// used, while a 15-character one leads to the missing-CNPJ notification.
			String cnpj = wa.getCnpj()==null ? ((wa.getWhatsapp().getCpfCnpj()!=null && wa.getWhatsapp().getCpfCnpj().length()<=14) ? wa.getWhatsapp().getCpfCnpj() : null) 
					: wa.getCnpj();
			if(cnpj==null) {
				showNotification("Ainda não há CNPJ informado");
				return;
			}
			// When no client matches that CNPJ in the structure, a notification is shown and the
			// form is not opened.
			Cliente cliente = clienteService.buscarPeloCnpj(cnpj,getEstrutura());
			if(cliente==null){
				UIUtils.showNotification("Cnpj inválido ou não informado");
				return;
			}
			this.clienteFormView.create(cliente);
		});
		HorizontalContainer cont  = new HorizontalContainer(btnConversa, btnTrans, btnCliente, btnCloseAtendimento, bTrash);
		cont.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
		cont.setTransparent();
		return cont;
	}
	
	/**
	 * Delegates to the transfer dialog; closing that dialog triggers povoa through the constructor
	 * listener.
	 */
	private void openTransfer(WhatsAppAtendimento wa) {
		transfDialog.create(wa);
	}

	/**
	 * Takes the structure's first account whose supplier matches the enum constant in the filter
	 * and asks the billing API for its data. Any exception ends in a notification, including get
	 * throwing when no account matches. The dialog is then never opened, because open is the last
	 * step.
	 */
	private void showBilling() {
		try {
			Dialog d = new Dialog();
			d.add(UIUtils.createHeader("Billing"));
			WhatsMoorseBillingDTO dto = api.getBilling(whatsappContaService.getContaByEstruturaAtendimento(getEstrutura()).stream()
					.filter(c -> WhatsAppFornecedorEnum.MOORSE.equals(c.getFornecedor())).findFirst().get().getMooseId());
			TextField valorTotal = new TextField("Valor Total");
			valorTotal.setReadOnly(true);
			valorTotal.setValue(CurrencyUtil.toCurrencyWithR$(dto.getValorTotal()));
			TextField valorMinimo = new TextField("Minimo Mensal");
			valorMinimo.setValue(CurrencyUtil.toCurrencyWithR$(dto.getMinimoMensal()));
			valorMinimo.setReadOnly(true);
			d.add(new HorizontalContainer(valorTotal, valorMinimo));
			d.add(UIUtils.createHeader("Itens"));
			// Adds one read-only row per billing item with type, quantity, unit value and total.
			// The money fields are formatted with CurrencyUtil.
			for (WhatsMoorseBillingItemDTO i : dto.getItens()) {
				HorizontalContainer h = new HorizontalContainer();
				TextField tipo = new TextField("Tipo");
				tipo.setReadOnly(true);
				tipo.setValue(i.getTipo());
				TextField qtde = new TextField("Quantidade");
				qtde.setReadOnly(true);
				qtde.setValue(i.getQuantidade().toString());
				TextField vlUnit = new TextField("Valor Unitário");
				vlUnit.setReadOnly(true);
				vlUnit.setValue(CurrencyUtil.toCurrencyWithR$(i.getValorUnitario()));
				TextField vlTt = new TextField("Valor Total");
				vlTt.setReadOnly(true);
				vlTt.setValue(CurrencyUtil.toCurrencyWithR$(i.getValorTotal()));
				h.add(tipo, qtde, vlUnit, vlTt);
				d.add(h);
			}
			Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar");
			btnClose.addClickListener(e-> d.close());
			d.add(new FooterContainer(btnClose));
			d.open();
		} catch (Exception e) {
			showNotification("Erro "+ e.getMessage());
		}
		
	}


	/**
	 * Picks the stage list by exact, case-sensitive structure name, with a default list for any
	 * other name. The order of adding is the order shown in cbEtapa. The third named list and the
	 * default differ only in their last entry, OPCOES versus COMO_CONHECEU.
	 */
	private List<WhatsAppEtapaEnum> getEtapas(Estrutura e) {
		List<WhatsAppEtapaEnum> ret = new ArrayList<>();
		if(e.getNome().equals("aliancasul")) {
			ret.add(WhatsAppEtapaEnum.INICIAL);
			ret.add(WhatsAppEtapaEnum.NOME);
			ret.add(WhatsAppEtapaEnum.CPF_CNPJ);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_TIPO);
			ret.add(WhatsAppEtapaEnum.EMAIL);
			ret.add(WhatsAppEtapaEnum.GERAL);
			ret.add(WhatsAppEtapaEnum.VAGA);
			ret.add(WhatsAppEtapaEnum.COMO_SOUBE);
			ret.add(WhatsAppEtapaEnum.SEGUNDO_TELEFONE);
			ret.add(WhatsAppEtapaEnum.ESTOU_EM_PROCESSO);
			ret.add(WhatsAppEtapaEnum.DEPTO_PESSOAL);
			ret.add(WhatsAppEtapaEnum.OUTROS_ASSUNTOS);
		}else if(e.getNome().equals("neocrm")) {
			ret.add(WhatsAppEtapaEnum.INICIAL);
			ret.add(WhatsAppEtapaEnum.LOGIN_ACESSO);
			ret.add(WhatsAppEtapaEnum.NOME);
			ret.add(WhatsAppEtapaEnum.EMAIL);
			ret.add(WhatsAppEtapaEnum.ABRIR_CHAMADO);
			ret.add(WhatsAppEtapaEnum.ATENDENTE);
			ret.add(WhatsAppEtapaEnum.FECHADO);
		}else if(e.getNome().equals("prime")) {
			ret.add(WhatsAppEtapaEnum.INICIAL);
			ret.add(WhatsAppEtapaEnum.CPF_CNPJ);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
			ret.add(WhatsAppEtapaEnum.NOME);
			ret.add(WhatsAppEtapaEnum.EMAIL);
			ret.add(WhatsAppEtapaEnum.FUNCAO);
			ret.add(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			ret.add(WhatsAppEtapaEnum.ABRIR_CHAMADO);
			ret.add(WhatsAppEtapaEnum.RESUMO);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_TIPO);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_CONSULTOR);
			ret.add(WhatsAppEtapaEnum.ATENDENTE);
			ret.add(WhatsAppEtapaEnum.FECHADO);
			ret.add(WhatsAppEtapaEnum.OPCOES);
		}else {
			ret.add(WhatsAppEtapaEnum.INICIAL);
			ret.add(WhatsAppEtapaEnum.CPF_CNPJ);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
			ret.add(WhatsAppEtapaEnum.NOME);
			ret.add(WhatsAppEtapaEnum.EMAIL);
			ret.add(WhatsAppEtapaEnum.FUNCAO);
			ret.add(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			ret.add(WhatsAppEtapaEnum.ABRIR_CHAMADO);
			ret.add(WhatsAppEtapaEnum.RESUMO);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_TIPO);
			ret.add(WhatsAppEtapaEnum.ESCOLHA_CONSULTOR);
			ret.add(WhatsAppEtapaEnum.ATENDENTE);
			ret.add(WhatsAppEtapaEnum.FECHADO);
			ret.add(WhatsAppEtapaEnum.COMO_CONHECEU);
		}
		return ret;
	}
}
