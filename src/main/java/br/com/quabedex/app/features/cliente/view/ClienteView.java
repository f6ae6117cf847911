/*
 * Lists clients in a filtered grid that loads its pages on demand, and runs per-client and bulk
 * actions on them. The content is built only on attach, and only when the authentication check
 * passes. createContent then builds the filter panel, the toolbar and the grid. The filter's
 * search button calls povoar, which counts the matches and loads pages as the grid asks for them.
 * Bulk actions (responsibles, tags, activities) and exports act on the selected rows, or, when
 * none are selected, on the whole filtered result fetched with a null page request. The grid,
 * filter, header span and download dialog are fields that later callbacks read, so createContent
 * and setCrud must run before any listener fires.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.cliente.service.ClienteAnexoService;
import br.com.quabedex.app.features.cliente.service.ClienteLogService;
import br.com.quabedex.app.features.cliente.service.ClienteProdutoService;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoEmailService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.pessoa.PessoaView;
import br.com.quabedex.app.features.pessoa.service.PessoaService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.views.HierarquiaView;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiDTO;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;

/**
 * Routed at "cliente" inside MainLayout and limited to the CLIENTE_VIEW role. onAttach adds a
 * second check at runtime, and single buttons are then enabled or hidden by finer permission
 * checks.
 */
@PageTitle("Clientes")
@Route(value = "cliente", layout = MainLayout.class)
@RolesAllowed({"CLIENTE_VIEW"})
public class ClienteView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final ClienteService clienteService;
	private final ClienteTagService clienteTagService;
	private final ClienteAnexoService clienteAnexoService;
	private final EstruturaUsuarioService estruturaUsuarioService;
	private final ClienteLogService clienteLogService;
	private final PessoaService pessoaService;
	private final CepService cepService;
	private final PedidoService pedidoService;
	private final ClienteFormView clienteFormView;
	private final ClienteProdutoService clienteProdutoService;
	private final PedidoTagsService pedidoTagsService;
	private final UsuarioHierarquiaService hierarquiaService;
	private final PedidoEmailService pedidoEmailService;
	private final ClienteContatoView clienteContatoView;
	private final VivoProspectBiService vivoProspectBiService;

	// Filter panel built in createContent; both povoar and the bulk paths read its current filter
	// through getFilter().
	private ClienteFilterView filter;
	// Replaced by every setCrud call; listeners read this field when they fire, so they always use
	// the current grid.
	private Grid<ClienteDTO> grid;
	// Header of the options column, reused by povoar to show the match count, for example "(42)".
	private Span cabOptions;
	private final ApplicationContext context;
	private Button btnFilterView;
	// Activity-distribution picker, reassigned each time atividade opens a dialog.
	private HierarquiaView h;
	// Created in the constructor so it exists before createContent; setCrud empties and refills
	// it.
	private final VerticalLayout containerCrud;
	// Download dialog created in createContent and reused by every export to offer the generated
	// file.
	private DownloadDialog dd;

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// Calls the framework's attach handling before building the view content.
		super.onAttach(attachEvent);
		// Content is rebuilt on every attach, and only for an authenticated user; otherwise only a
		// notification is shown and the frame stays without content.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	// Spring injects every collaborator. Fields that depend on the UI (grid, filter, cabOptions,
	// dd) stay null until onAttach calls createContent.
	@Autowired
	public ClienteView(ClienteService clienteService, ClienteTagService clienteTagService,
			ClienteAnexoService clienteAnexoService, EstruturaUsuarioService estruturaUsuarioService,
			PessoaService pessoaService, CepService cepService, PedidoService pedidoService,
			ClienteFormView clienteFormView, ApplicationContext context, ClienteProdutoService clienteProdutoService,
			ClienteLogService clienteLogService, PedidoTagsService pedidoTagsService,
			UsuarioHierarquiaService hierarquiaService, PedidoEmailService pedidoEmailService,
			ClienteContatoView clienteContatoView, VivoProspectBiService vivoProspectBiService) {
		this.vivoProspectBiService = vivoProspectBiService;
		this.clienteContatoView = clienteContatoView;
		this.pedidoEmailService = pedidoEmailService;
		this.pedidoService = pedidoService;
		this.hierarquiaService = hierarquiaService;
		this.pedidoTagsService = pedidoTagsService;
		this.clienteLogService = clienteLogService;
		this.clienteProdutoService = clienteProdutoService;
		this.context = context;
		this.clienteService = clienteService;
		this.clienteTagService = clienteTagService;
		this.clienteAnexoService = clienteAnexoService;
		this.estruturaUsuarioService = estruturaUsuarioService;
		this.pessoaService = pessoaService;
		this.cepService = cepService;
		this.clienteFormView = clienteFormView;
		this.containerCrud = new VerticalContainer();
	}

	// Builds the whole screen: the filter panel, the show/hide toggle, a wrapping row of toolbar
	// buttons and the grid container. Most toolbar buttons are enabled only when their matching
	// permission check passes.
	private Component createContent() {
		dd = new DownloadDialog();
		containerCrud.setHeightFull();
		FlexBoxLayout mainContainer = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingXS();
		mainContainer.removePadding();
		mainContainer.setAlignItems(FlexComponent.Alignment.BASELINE);
		mainContainer.setHeightFull();
		this.cabOptions = UIUtils.createSmallSpan("Opções");
		// The filter gets the current user from getEu() together with the services it needs for
		// its own choice lists.
		this.filter = new ClienteFilterView(cepService, clienteTagService, getEu(), estruturaUsuarioService,
				clienteService, clienteProdutoService, hierarquiaService);

		// A search only reloads the grid. Re-enabling the button afterwards lets the user run a
		// new search with changed filter values.
		this.filter.getBtnPesquisar().addClickListener(e -> {
			povoar();
			this.filter.getBtnPesquisar().setEnabled(true);
		});
		Button btnNew = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar novo cliente");
		// Disabled when clicked so the form cannot be opened twice; the form's close listener
		// below enables it again.
		btnNew.setDisableOnClick(true);
		btnNew.addClickListener(e -> clienteFormView.create(null));
		// When the form closes, the grid row for the form's DTO is refreshed in place instead of
		// re-running the whole query.
		clienteFormView.addOpenedChangeListener(close -> {
			if (!close.isOpened()) {
				this.grid.getDataProvider().refreshItem(clienteFormView.getClienteDTO());
				btnNew.setEnabled(true);
			}
		});
		// Toolbar actions go through movimentarEmLote with a type key, which picks between the
		// selected rows and the full filtered result.
		Button btnResp = UIUtils.createSmallButton(VaadinIcon.USER, "Usuários Responsáveis pelo cliente");
		btnResp.setEnabled(hasPermission("CLIENTE_RESPONSAVEL_CHANGE"));
		btnResp.addClickListener(e -> movimentarEmLote("RESPONSAVEL"));
		Button btnTags = UIUtils.createSmallButton(VaadinIcon.TAGS, "Tags do cliente");
		btnTags.setEnabled(hasPermission("CLIENTE_TAGS_CHANGE"));
		btnTags.addClickListener(e -> movimentarEmLote("TAG"));
		Button btnTask = UIUtils.createSmallButton(VaadinIcon.TASKS, "Criar Atividade para clientes");
		btnTask.addClickListener(e -> {
			if (grid.getSelectedItems().size() < 0) {
				showNotification("Selecione um cliente");
				return;
			}

			if (hasPermission("CLIENTE_ATIVIDADE_LOTE")) {
				movimentarEmLote("ATIVIDADE");
			} else {
				showNotification("Você nao tem permissao de acessar essa funcionalidade");
			}

		});
		// Each export button disables itself when clicked. exportar enables it again on cancel, on
		// an empty list, or after a finished export.
		Button btnExportarContatos = UIUtils.createSmallButton(VaadinIcon.TABLE, "Exportar contatos");
		btnExportarContatos.setEnabled(hasPermission("CLIENTE_EXPORTAR_CONTATOS"));
		btnExportarContatos.setDisableOnClick(true);
		btnExportarContatos.addClickListener(e -> exportar(btnExportarContatos, "Contatos"));
		Button btnExportarVencimentos = UIUtils.createSmallButton(VaadinIcon.DOLLAR, "Exportar Vencimentos");
		btnExportarVencimentos.setEnabled(hasPermission("CLIENTE_EXPORTAR_VENCIMENTOS"));
		btnExportarVencimentos.setDisableOnClick(true);
		btnExportarVencimentos.addClickListener(e -> exportar(btnExportarVencimentos, "Vencimentos"));

		Button btnExportarResp = UIUtils.createSmallButton(VaadinIcon.USERS, "Exportar Responśaveis do cliente");
		btnExportarResp.setEnabled(hasPermission("CLIENTE_EXPORTAR_RESPONSAVEIS"));
		btnExportarResp.setDisableOnClick(true);
		btnExportarResp.addClickListener(e -> exportar(btnExportarResp, "Responsaveis"));
		Button btnExportarProd = UIUtils.createSmallButton(VaadinIcon.CART, "Exportar Produtos do cliente");
		btnExportarProd.setEnabled(hasPermission("CLIENTE_EXPORTAR_PRODUTOS"));
		btnExportarProd.setDisableOnClick(true);
		btnExportarProd.addClickListener(e -> exportar(btnExportarProd, "Produtos"));

		Button btnExportaPessoa = UIUtils.createSmallButton(VaadinIcon.GROUP, "Exportar Pessoas do cliente");
		btnExportaPessoa.setEnabled(hasPermission("CLIENTE_EXPORTAR_PESSOAS"));
		btnExportaPessoa.setDisableOnClick(true);
		btnExportaPessoa.addClickListener(e -> exportar(btnExportaPessoa, "Pessoas"));

		Button btnExportarBasico = UIUtils.createSmallButton(VaadinIcon.CLIPBOARD_USER, "Exportar Dados Básicos");
		btnExportarBasico.setEnabled(hasPermission("CLIENTE_EXPORTAR_DADOS_BASICOS"));
		btnExportarBasico.setDisableOnClick(true);
		btnExportarBasico.addClickListener(e -> exportar(btnExportarBasico, "DadosBasico"));

		Button btnExportarEmails = UIUtils.createSmallButton(VaadinIcon.AT, "Exportar E-mails Enviados");
		btnExportarEmails.setEnabled(hasPermission("CLIENTE_EXPORTAR_EMAILS_ENVIADOS"));
		btnExportarEmails.setDisableOnClick(true);
		btnExportarEmails.addClickListener(e -> exportar(btnExportarEmails, "EmailsEnviados"));

		// Shown only when isVivo() is true. Its key "prospectbi" selects the CSV branch in
		// exportar.
		Button btnProspect = UIUtils.createSmallButton(VaadinIcon.MODAL_LIST, "Exportar ProspectBI");
		btnProspect.setVisible(isVivo());
		btnProspect.addClickListener(e -> exportar(btnProspect, "prospectbi"));
		// The button text also holds the filter's visibility state; changeFilterView compares
		// against this exact starting label.
		btnFilterView = UIUtils.createSmallButton("Esconder Filtro", "");
		btnFilterView.setWidthFull();
		btnFilterView.addClickListener(e -> changeFilterView());

		// Must run before the toolbar is used, because the listeners above read this.grid.
		setCrud();
		FlexBoxLayout optContainer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
		optContainer.setFlexWrap(FlexLayout.FlexWrap.WRAP);
		optContainer.add(btnResp, btnTags, btnExportarContatos, btnExportarResp, btnExportarProd, btnExportaPessoa,
				btnExportarBasico, btnExportarEmails, btnExportarVencimentos,btnProspect, btnTask, btnNew);

		mainContainer.add(this.filter.getContent(), btnFilterView, optContainer, containerCrud);

		// Returned to onAttach, which sets it as the view content.
		return (Component) mainContainer;
	}

	// Rebuilds the grid from scratch. The bean-based constructor creates columns from ClienteDTO
	// properties; setColumns with an empty array removes them, so only the columns added below are
	// shown. Selection is multi, which makes getSelectedItems the input for bulk actions.
	private void setCrud() {
		containerCrud.removeAll();
		this.grid = new Grid<>(ClienteDTO.class);
		this.grid.setMinHeight("500px");
		this.grid.setColumns(new String[0]);
		this.grid.setSelectionMode(Grid.SelectionMode.MULTI);
		// The renderer calls getOptions for each rendered row, so every row gets its own set of
		// action buttons.
		this.grid.addColumn(new ComponentRenderer(eg -> getOptions((ClienteDTO) eg))).setKey("options").setFlexGrow(0)
				.setWidth("180px").setHeader((Component) this.cabOptions).setResizable(false);
		this.grid.addColumn("cpfCnpj").setFlexGrow(0).setHeader("CPF-CNPJ").setWidth("180px");
		// Name and tags use a wrapping span so long text breaks inside the fixed 280px width.
		this.grid.addColumn(new ComponentRenderer(
				(c) -> UIUtils.createBreakWrapSpan(((ClienteDTO) c).getNome()))).setFlexGrow(0).setWidth("280px")
				.setHeader("Cliente");
		this.grid.addColumn(new ComponentRenderer(
				(c) -> UIUtils.createBreakWrapSpan(((ClienteDTO) c).getTags()))).setFlexGrow(0).setWidth("280px")
				.setHeader("Tags");
		// City and state are bound by property name, with the default width and flex.
		this.grid.addColumns(new String[] { "cidade", "estado" });
		// A null neighbourhood is shown as an empty string.
		this.grid.addColumn(new TextRenderer(
				p -> ((ClienteDTO) p).getBairro() == null ? "" : ((ClienteDTO) p).getBairro())).setHeader("Bairro");
		this.grid.setWidthFull();
		this.grid.setHeightFull();
		containerCrud.add(this.grid);
	}

	// Loads the grid lazily. The count query runs once per search and fills the header span; the
	// rows are fetched page by page as the grid scrolls.
	private void povoar() {
		int qt = this.clienteService.count(this.filter.getFilter(), getEu());
		this.cabOptions.setText("(" + qt + ")");
		// With a page size of 60, a grid query for rows 120 to 179 arrives as page 2 and becomes
		// PageRequest.of(2, 60).
		this.grid.setPageSize(60);

		// The callback calls getFilter() on every page fetch rather than capturing one filter,
		// while the header count stays the value from the search click.
		this.grid.setItems((query) -> {
			return this.clienteService
					.filter(this.filter.getFilter(), getEu(),
							PageRequest.of(query.getPage(), query.getPageSize()))
					.stream();
		});
	}

	// Exports either the selected rows or the whole filtered result. After confirmation, the tipo
	// key chooses the service that builds the file, and the returned URL is opened in the download
	// dialog.
	private void exportar(Button btn, String tipo) {
		Set<ClienteDTO> lista;

		// Selected rows take priority. The fallback fetches every filtered client with a null page
		// request instead of a single page.
		if (!this.grid.getSelectedItems().isEmpty()) {
			lista = this.grid.getSelectedItems();
		} else {
			lista = this.clienteService.filter(this.filter.getFilter(), getEu(), null);
		}

		// Nothing to export: the button was disabled when clicked, so it is enabled again before
		// returning.
		if (lista.size() <= 0) {
			showNotification("Não há nenhum cliente na GRID, faça seu filtro e clique em pesquisar");
			btn.setEnabled(true);
			return;
		}

		// The warning text is added only above 100 clients; for 150 clients the message reads "...
		// de <B>150</B> clientes?" followed by the warning.
		ConfirmationDialog cd = new ConfirmationDialog("Exportação de " + tipo,
				"Confirma a exportação de " + tipo + " de <B>" + lista.size() + "</B> clientes?<BR>"
						+ (lista.size() > 100
								? " Esta ação pode demorar, clique em confirmar apenas 1 vez e aguarde"
								: ""));
		cd.getCancel().addClickListener(cancel -> {
			btn.setEnabled(true);
			cd.close();
		});
		cd.getConfirm().addClickListener(conf -> {
			// Disabling the confirm button before work starts keeps a second click from starting a
			// second export.
			cd.getConfirm().setEnabled(false);
			cd.close();
			// Each case passes the user and the client set to a service and offers the returned
			// URL under a fixed file name.
			switch (tipo) {
			case "Contatos": {
				String url = this.clienteService.exportarContatos(getEu(), lista);
				dd.open(url, "ExportacaoContatos.xlsx", true);
				break;
			}
			case "Produtos": {
				String url = this.clienteService.exportarProdutos(getEu(), lista);
				dd.open(url, "ExportacaoClienteProdutos.xlsx", true);
				break;
			}
			case "Responsaveis": {
				String url = this.clienteService.exportarResponsaveis(getEu(), lista);
				dd.open(url, "ExportacaoResponsaveis.xlsx", true);
				break;
			}
			case "Pessoas": {
				String url = this.clienteService.exportarPessoas(getEu(), lista);
				dd.open(url, "ExportacaoPessoas.xlsx", true);
				break;

			}
			case "DadosBasico": {
				String url = this.clienteService.exportarDadosBasicos(getEu(), lista);
				dd.open(url, "ExportacaoDadosBasicos.xlsx", true);
				break;
			}
			case "EmailsEnviados": {
				String url = this.pedidoEmailService.exportar(getEu(), lista);
				dd.open(url, "ExportacaoEmailCliente.xlsx", true);
				break;
			}
			// ProspectBI needs only the postal code, the document number and the street number, so
			// each ClienteDTO is mapped to a VivoProspectBiDTO with those three fields and written
			// as CSV.
			case "prospectbi": {
				List<VivoProspectBiDTO> listaDto = new ArrayList<>();
				for (ClienteDTO c : lista) {
					VivoProspectBiDTO d = new VivoProspectBiDTO();
					d.setCep(c.getCep());
					d.setCnpj(c.getCpfCnpj());
					d.setNumero(c.getNumero());
					listaDto.add(d);
				}

				String url = this.vivoProspectBiService.gerarArquivo(getEu(), listaDto);
				dd.open(url, "ExportacaoProspectBi.csv", true);
				break;
			}
			case "Vencimentos": {
				String url = this.clienteService.exportarVencimentos(getEu(),lista);
				dd.open(url, "ExportacaoVencimentos.xlsx", true);
				break;
			}
			default:
				showNotification("Nao encontrei TIPO");
				return;
			}
			// Re-enables the toolbar button only after a case has completed.
			btn.setEnabled(true);
		});
	}

	// Builds the action buttons for one grid row. The grid holds only ClienteDTO, so each click
	// handler loads the full Cliente with getById before opening its dialog, which means every
	// click reads fresh data.
	private FlexBoxLayout getOptions(final ClienteDTO dto) {
		FlexBoxLayout container = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
		container.setFlexWrap(FlexLayout.FlexWrap.WRAP);

		Button bEdit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar cliente");
		Button bClip = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Anexos do cliente");
		Button bGroup = UIUtils.createSmallButton(VaadinIcon.GROUP, "Pessoas do cliente");
		Button bTask = UIUtils.createSmallButton(VaadinIcon.TASKS, "Atividades do cliente");
		Button bCredit = UIUtils.createSmallButton(VaadinIcon.INVOICE, "Consulta de Crédito");
		Button btnAtividades = UIUtils.createSmallButton(VaadinIcon.ARCHIVE, "Visualizar Atividades do cliente");
		Button btnTimeline = UIUtils.createSmallButton(VaadinIcon.TIMER, "Timeline do Cliente");
		Button btnProdutos = UIUtils.createSmallButton(VaadinIcon.CART, "Produtos do Cliente");
		Button btnLog = UIUtils.createSmallButton(VaadinIcon.LINES_LIST, "Log de alterações do cliente");
		Button bContatos = UIUtils.createSmallButton(VaadinIcon.PHONE_LANDLINE, "Contatos Válidos do cliente");

		((Icon) bContatos.getIcon()).setColor(Color.GREEN.getValue());
		// Permission checks run once per rendered row, when the buttons are built.
		btnLog.setEnabled(hasPermission("CLIENTE_LOG_VIEW"));
		btnProdutos.setEnabled(hasPermission("CLIENTE_PRODUTO_VIEW"));
		btnTimeline.setEnabled(hasPermission("CLIENTE_TIME_LINE"));
		btnAtividades.setEnabled(hasPermission("ATIVIDADE_VIEW"));
		bCredit.setVisible(false);
		bGroup.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			new PessoaView(pessoaService, cliente, clienteService);
		});
		// A row without an id cannot be looked up, so the contacts button is disabled for it.
		bContatos.setEnabled(dto.getId() != null);
		bContatos.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			this.clienteContatoView.show(cliente, null);
		});

		bTask.setVisible(hasPermission("ATIVIDADE_VIEW"));
		bTask.addClickListener(e -> {

		});
		bClip.setEnabled(hasPermission("CLIENTE_ANEXO_VIEW"));
		bClip.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			new ClienteAnexoView(cliente, getEu(), clienteAnexoService);
		});
		bEdit.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			clienteFormView.create(cliente);
		});
		bCredit.addClickListener(e -> {
			clienteService.getById(dto.getId());
		});
		// AtividadeView is taken from the Spring context on each click and handed to the
		// activities dialog.
		btnAtividades.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			ClienteAtividadeView cav = new ClienteAtividadeView(cliente, getEu(), pedidoService,
					context.getBean(AtividadeView.class), estruturaUsuarioService);
			cav.open();
			cav.getCloseButton().addClickListener(close -> cav.close());
		});
		// Besides the permission that enabled the button, the timeline also needs
		// permiteAbrirDadosExtras to allow this user to see this client.
		btnTimeline.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			if (hasPermission("CLIENTE_TIME_LINE")
					&& clienteService.permiteAbrirDadosExtras(getEu(), cliente)) {
				ClienteTimeLineView tl = new ClienteTimeLineView(cliente, pedidoService, estruturaUsuarioService,
						context.getBean(AtividadeView.class));
				tl.createContent();
				tl.getCloseButton().addClickListener(close -> tl.close());
			} else {
				UIUtils.showNotification("Você não tem permissão para acessar essa funcionalidade");
			}
		});
		btnProdutos.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			new ClienteProdutoView(cliente, getEu(), clienteProdutoService);
		});
		btnLog.addClickListener(e -> {
			Cliente cliente = clienteService.getById(dto.getId());
			new ClienteLogView(cliente, clienteLogService);
		});
		// Only the buttons listed here are placed in the row.
		container.add(bEdit, bClip, bGroup, bCredit, btnAtividades, btnTimeline, btnProdutos, btnLog, bContatos);
		return container;
	}

	// Opens a multi-select user hierarchy dialog and assigns the chosen users as responsibles of
	// every client in cl.
	private void responsavel(Set<ClienteDTO> cl) {
		HierarquiaView hierarquiaView = new HierarquiaView(getEu(), estruturaUsuarioService, hierarquiaService);
		hierarquiaView.setMultiple(true);
		hierarquiaView.getHeader().setText("Definir responsáveis do Cliente");
		Dialog dialog = new Dialog();
		dialog.setWidth("650px");
		hierarquiaView.getBtnConfirmar().addClickListener(conf -> {
			// An empty choice is refused and the dialog stays open.
			if (!(hierarquiaView.getValues().size() > 0)) {
				showNotification("Selecione os usuários");
				return;
			}
			// The notification after this call says the process has started and the user will be
			// told when it ends; the grid is then reloaded.
			this.clienteService.insereResponsaveis(getEu(), cl, hierarquiaView.getValues());
			showNotification("Processo iniciado ao final vc sera notificado");
			povoar();
			dialog.close();

		});
		hierarquiaView.getBtnFechar().addClickListener(close -> dialog.close());
		// The total shows how many clients the assignment will touch.
		dialog.add((Component) UIUtils.createSmallSpan("Total: " + cl.size()), (Component) hierarquiaView);
		dialog.open();
	}

	// Dialog that creates activities for the clients in cl and distributes them among the chosen
	// users, with a type, initial text and optional tags.
	private void atividade(Set<ClienteDTO> cl) {
		Dialog dialog = new Dialog();
		VerticalContainer v = new VerticalContainer();
		h = new HierarquiaView(getEu(), this.estruturaUsuarioService, this.hierarquiaService);
		h.setMultiple(Boolean.TRUE);
		// The picker's own buttons are hidden; the footer's Fechar and Distribuir buttons act for
		// the whole dialog instead.
		h.getBtnFechar().setVisible(false);
		h.getBtnConfirmar().setVisible(false);
		// The tag list starts with the COMERCIAL tags, matching the radio default set below.
		MultiComboBox<PedidoTags> tags = new MultiComboBox<>("Tags",
				this.pedidoTagsService.getTags(getEstrutura(), PedidoTipoEnum.COMERCIAL));
		tags.setItemLabelGenerator(PedidoTags::getTag);
		RadioButtonGroup<PedidoTipoEnum> rbTipo = new RadioButtonGroup<>();
		rbTipo.setItems(PedidoTipoEnum.values());
		rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
		UIUtils.setFontSize(FontSize.XXS, rbTipo);
		// Changing the type reloads the tag choices for the new type.
		rbTipo.addValueChangeListener(
				e -> tags.setItems(this.pedidoTagsService.getTags(getEstrutura(), e.getValue())));
		TextArea ta = new TextArea("Informações iniciais");
		ta.setWidthFull();
		v.add(UIUtils.createHeader("Criar atividades"));
		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.addClickListener(e -> dialog.close());
		Button btnConfirmar = UIUtils.createSmallButton("Distribuir");
		btnConfirmar.addClickListener(e -> {
			if (rbTipo.getValue() == null) {
				showNotification("Selecione o tipo");
				return;
			}
			if (!(h.getValues().size() > 0)) {
				UIUtils.showNotification("Selecione pelo menos 1 usuário");
				return;
			}
			// Needs at least as many clients as users: 3 clients and 5 users are refused, while 5
			// clients and 3 users are accepted.
			if (cl.size() < h.getUsuarioId().size()) {
				UIUtils.showNotification("Há mais usuários que clientes, impossível distribuir.");
				return;
			}
			// Distribution uses the estrutura-user ids of the selection, not the plain user ids
			// used in the check above.
			this.clienteService.distribuir(getEu(), cl, h.getEstruturaUsuarioId(), ta.getValue(),
					rbTipo.getValue(), tags.getValue());
			dialog.close();
			showNotification("Atividades criadas e distribuidas, voce pode conferir em Notificacoes");
		});
		v.add(rbTipo, tags, ta, h, (Component) new FooterContainer(btnFechar, btnConfirmar));
		dialog.add((Component) v);
		dialog.open();
	}

	// Changes the tags of every client in cl. The radio button picks the action, starting at
	// INSERIR, and the chosen tags are passed to the service as one string built by getStringtags.
	private void tag(Set<ClienteDTO> cl) {
		Dialog dialog = new Dialog();
		dialog.setWidth("500px");
		MultiComboBox<ClienteTag> cbTags = new MultiComboBox<>("Redefinir Tags do Cliente",
				this.clienteTagService.getTags(getEstrutura()));
		cbTags.setWidthFull();
		cbTags.setItemLabelGenerator(ClienteTag::getTag);
		Button btnc = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnc.addClickListener(close -> dialog.close());
		Button btn = UIUtils.createSmallButton("Atribuir", VaadinIcon.CHECK);
		RadioButtonGroup<ClienteTagsActionEnum> rb = new RadioButtonGroup<>();
		rb.setItems(ClienteTagsActionEnum.values());
		rb.setValue(ClienteTagsActionEnum.INSERIR);
		btn.addClickListener(eclick -> {
			// With no tag chosen, the user must confirm, and then the tags are cleared (LIMPAR).
			if (cbTags.getValue().isEmpty()) {
				ConfirmationDialog cd = new ConfirmationDialog("Limpar tags",
						"Nenhuma tag definida, deseja limpar as tags dos clientes selecionados?");
				cd.getCancel().addClickListener(cancel -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(conf -> {
					// Clearing ignores the radio choice and passes an empty tag string.
					this.clienteService.alterarTags(ClienteTagsActionEnum.LIMPAR, getEu(), cl, "");
					showNotification("Atribuidos com sucesso");
					cd.close();
					dialog.close();
					povoar();
				});
			} else {
				this.clienteService.alterarTags(rb.getValue(), getEu(), cl,
						this.clienteTagService.getStringtags(cbTags.getValue()));
				showNotification("Atribuidos com sucesso");
				dialog.close();
				povoar();
			}
		});
		// The body shows the client total, the action radio and the tag box; the close and assign
		// buttons go in a row below.
		dialog.add((Component) new VerticalContainer(new Component[] {
				UIUtils.createSmallSpan("Total: " + cl.size()), rb, (Component) cbTags }),
				(Component) new HorizontalContainer(new Component[] { btnc, btn }));
		dialog.open();
	}

	// Dispatches a bulk action by type key. With rows selected it goes straight to that action;
	// otherwise it loads the whole filtered result and asks for an extra typed confirmation first.
	// An unknown key does nothing.
	private void movimentarEmLote(String tipo) {
		if (this.grid.getSelectedItems().size() > 0) {
			if (tipo.equals("RESPONSAVEL")) {
				responsavel(this.grid.getSelectedItems());
			} else if (tipo.equals("TAG")) {
				tag(this.grid.getSelectedItems());
			} else if (tipo.equals("ATIVIDADE")) {
				atividade(this.grid.getSelectedItems());
			}
			return;
		}
		// The HashSet holds the full filtered result, with duplicates merged by ClienteDTO
		// equality.
		Set<ClienteDTO> lista = new HashSet<>(
				this.clienteService.filter(this.filter.getFilter(), getEu(), null));
		// Results above 50,000 clients are refused before any dialog opens.
		if (lista.size() > 50000) {
			showNotification("Limite maximo 50 mil clientes");
			return;
		}
		Dialog dialog = new Dialog();
		Div div = new Div();
		// The message says CRIAR for activities and ALTERAR for the other types, and shows the
		// client count.
		div.getElement().setProperty("innerHTML", "<span>Você está prestes a "
				+ (tipo.equals("ATIVIDADE") ? "CRIAR" : "ALTERAR") + " " + tipo + " de <B>" + lista.size()
				+ "</b> Clientes, tem certeza que quer fazer isso?<BR>"
				+ "Caso afirmativo, digite o número de clientes no campo abaixo.</span>");
		// Exige que o usuário digite a quantidade de clientes para confirmar a alteração em lote
		NumberField confirmacaoQuantidade = new NumberField("Confirme nro clientes");
		confirmacaoQuantidade.setWidth("180px");
		Button btnClose = UIUtils.createSmallButton("Cancelar", VaadinIcon.CLOSE);
		btnClose.addClickListener(e -> dialog.close());
		Button btnConfirmar = UIUtils.createSmallButton("Sim, Tenho certeza", VaadinIcon.CHECK);
		btnConfirmar.addClickListener(e -> {
			// The typed number must equal the set size. For 1234 clients, typing 1200 shows
			// "Quantidade não bate". intValue truncates, so an entry such as 1234.5 also matches
			// 1234.
			if (confirmacaoQuantidade.getValue() == null || confirmacaoQuantidade.getValue().intValue() != lista.size()) {
				showNotification("Quantidade não bate");
			} else {
				if (tipo.equals("RESPONSAVEL")) {
					responsavel(lista);
				} else if (tipo.equals("TAG")) {
					tag(lista);
				} else if (tipo.equals("ATIVIDADE")) {
					atividade(lista);
				}
				// The confirmation closes only after the action dialog has been opened.
				dialog.close();
			}
		});
		dialog.add(
				(Component) new VerticalContainer(div, (Component) confirmacaoQuantidade,
						(Component) new FooterContainer(btnClose, btnConfirmar)));
		dialog.open();
	}

	// Toggles the filter panel. The current label decides the direction, so the label and the
	// panel's visibility must change together.
	private void changeFilterView() {
		if (btnFilterView.getText().equals("Esconder Filtro")) {
			btnFilterView.setText("Mostrar Filtro");
			this.filter.getContent().setVisible(false);
		} else {
			btnFilterView.setText("Esconder Filtro");
			this.filter.getContent().setVisible(true);
		}
	}

}
