/*
 * Vaadin page that lists users in a lazily paged grid and offers toolbar actions to add, edit,
 * import from an Excel sheet, export, copy permissions and hierarchy, open attachments and resend
 * credentials. The grid, filter fields and buttons are built only in onAttach, and only when
 * autenticado() is true, so every UI field stays null until then. The filter fields are shared
 * state: the grid's data provider, the export button and the bulk copy in copiar all read their
 * current values at the moment they run. Add and edit open UsuarioFormView and refresh the grid
 * when it closes, while import runs row by row and sends its log through ns.notify.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.components.importacao.ImportacaoColunas;
import br.com.quabedex.app.components.importacao.ImportacaoExcel;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.dto.UsuarioCopyTypeEnum;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.repository.UsuarioRepository;
import br.com.quabedex.app.features.usuario.service.UsuarioAnexoService;
import br.com.quabedex.app.features.usuario.service.UsuarioCopyService;
import br.com.quabedex.app.features.usuario.service.UsuarioExportacao;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cadastro-usuario", layout = MainLayout.class)
@PageTitle("Cadastro de Usuarios")
@RolesAllowed("CADASTRO_USUARIO_VIEW")
public class UsuarioCadastroView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final UsuarioService usuarioService;
	
	private final UsuarioRepository usuarioRepository;
		
	private final NotificacoesService ns;
	
	private final EstruturaUsuarioService eus;
	
	private final UsuarioAnexoService usuarioAnexoService;
	
	private final UsuarioTagService usuarioTagService;
	
	private final UsuarioHierarquiaService usuarioHierarquiaService;
	
	private final UsuarioCopyService copyService;
	
	private final EquipeService equipeService;
	
	private final WhatsAppContaService whatsappContaService;
	
	/**
	 * Created in createContent, so it is null before the first authenticated attach; the toolbar
	 * listeners and copyList read its selection.
	 */
	private GridCrud<UsuarioDTO> crud;
	
	/**
	 * These filter fields and the combos below are never cached; each fetch, count, export and
	 * bulk copy passes their live values to usuarioRepository.
	 */
	private TextField filterLogin;
	
	private TextField filterNome;
	
	private TextField filterRamal;
	
	private EmailField filterEmail;
	
	/**
	 * Its selected enum values are turned into a set of names by getFilterPerfil before they reach
	 * the repository.
	 */
	private MultiComboBox<UsuarioPerfilEnum> cbPerfil;
	
	private ComboBox<Equipe> cbEquipe;
	
	private Checkbox cbSomenteAtivos;
	
	private ComboBox<UsuarioTag> cbTag;
	
	/**
	 * Only stores the injected services; no component is created here, because the UI needs the
	 * authenticated context that is checked in onAttach.
	 */
	public UsuarioCadastroView(final UsuarioService usuarioService, 
			final UsuarioRepository usuarioRepository,
			final NotificacoesService ns,
			final EstruturaUsuarioService eus,
			final UsuarioAnexoService usuarioAnexoService,
			final UsuarioTagService usuarioTagService,
			final UsuarioHierarquiaService usuarioHierarquiaService,
			final UsuarioCopyService copyService,
			final EquipeService equipeService,
			final WhatsAppContaService whatsappContaService) {
		
		this.usuarioService = usuarioService;
		this.whatsappContaService = whatsappContaService;
		this.equipeService = equipeService;
		this.copyService = copyService;
		this.usuarioHierarquiaService = usuarioHierarquiaService;
		this.usuarioTagService = usuarioTagService;
		this.usuarioRepository = usuarioRepository;
		this.ns = ns;
		this.eus = eus;
		this.usuarioAnexoService = usuarioAnexoService;
	}

	/**
	 * Each attach calls createContent again, so returning to the view rebuilds the grid and clears
	 * every filter; if autenticado() is false, no content is set.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);

		if(autenticado()) {
			setViewContent(createContent());
		}
	}
	
	private Component createContent() {
		crud = new GridCrud<>(UsuarioDTO.class);
		crud.setHeightFull();
		
		crud.getGrid().addThemeVariants(GridVariant.LUMO_ROW_STRIPES,
                GridVariant.LUMO_COLUMN_BORDERS,
                GridVariant.MATERIAL_COLUMN_DIVIDERS,
                GridVariant.LUMO_COMPACT);
		
		// Searching goes through the Pesquisar button, which calls refreshGrid with the current
		// filter values.
		crud.getFindAllButton().setVisible(false);
		
		filterLogin = UIUtils.createTextField("Login");
		filterNome = UIUtils.createTextField("Nome");
		filterRamal = UIUtils.createTextField("Ramal");
		filterEmail = UIUtils.createEmailField("E-mail");
		
		cbPerfil = new MultiComboBox<>("Perfil", UsuarioPerfilEnum.values());
		cbPerfil.setItemLabelGenerator(t -> t.name());
		
		// The team and tag choices are loaded once per content build for getEstrutura(); teams or
		// tags added later show up only after the view is attached again.
		cbEquipe = new ComboBox<>("Equipe", equipeService.getEquipes(getEstrutura()));
		cbEquipe.setItemLabelGenerator(t -> t.getNome());
		
		cbTag = new ComboBox<>("Tag");
		cbTag.setItemLabelGenerator(t -> t.getTag());
		cbTag.setItems(usuarioTagService.getTags(getEstrutura()));
		
		cbSomenteAtivos = new Checkbox("Somente ativos");
		
		Button btnPesquisar = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH, "Iniciar pesquisa");
		// The button disables itself on click and the listener enables it again after refreshGrid
		// returns, which blocks repeated clicks while the query runs.
		btnPesquisar.setDisableOnClick(true);
		btnPesquisar.addClickListener(e -> {
			crud.refreshGrid();
			btnPesquisar.setEnabled(true);
		});
		
		crud.getCrudLayout().addToolbarComponent(getOptions());
		
		// Only master users get multi-select; everyone else keeps the grid's default mode, and the
		// edit button accepts exactly one selected row in either mode.
		if(isMaster()) {
			crud.getGrid().setSelectionMode(Grid.SelectionMode.MULTI);
		}
		
		// Calling setColumns with no names removes the columns generated from the UsuarioDTO bean,
		// so only the columns added below are shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getNome()))).setFlexGrow(0).setWidth("250px").setHeader("Nome");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getAtivo() ? "Ativo" : "Inativo")).setHeader("Ativo").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.isSessaoUnica() ? "Sessão Única" : "Multiplas Sessões")).setHeader("Sessão").setFlexGrow(0).setWidth("200px");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getLogin()))).setFlexGrow(0).setWidth("250px").setHeader("Login");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getRamal()))).setFlexGrow(0).setWidth("150px").setHeader("Ramal 3CX");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getEmail()))).setFlexGrow(0).setWidth("300px").setHeader("Email");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getEmailAlternativo()))).setFlexGrow(0).setWidth("300px").setHeader("Email Alternativo");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getPerfil().name()))).setFlexGrow(0).setWidth("160px").setHeader("Perfil");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getNomeEquipe()))).setFlexGrow(0).setWidth("250px").setHeader("Equipe");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getTags()))).setFlexGrow(0).setWidth("250px").setHeader("Tags");
		crud.getGrid().addColumn(new ComponentRenderer<>(com -> UIUtils.createBreakWrapSpan(com.getTokenIntegration()))).setFlexGrow(0).setWidth("250px").setHeader("Token Integração");
		// These columns are resolved by bean property name, so each name must match a UsuarioDTO
		// property for the grid to build them.
		crud.getGrid().addColumns(new String[] {"celular", "celularAlternativo", "saldo"});

		// The built-in CRUD buttons are hidden; adding and editing go through the toolbar buttons
		// from getOptions, which call openForm.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(false);
		
		crud.getCrudFormFactory().setVisibleProperties(new String[] { "nomeArquivo" });
		
		crud.setCrudListener(new LazyCrudListener<UsuarioDTO>() {
			private static final long serialVersionUID = 1L;

			// The count runs once, when this provider is built, and the size callback returns that
			// stored number; the fetch callback reads the filters again on every page request.
			public DataProvider<UsuarioDTO, Void> getDataProvider() {
				// The long count is cast to int before it is boxed.
				final Integer qt = Integer.valueOf((int) usuarioRepository.countUsuarios(getEu(), 
						filterLogin.getValue(), 
						filterNome.getValue(), 
						filterEmail.getValue(), 
						getFilterPerfil(), 
						cbSomenteAtivos.getValue(), 
						cbEquipe.getValue(), 
						filterRamal.getValue(),
						cbTag.getValue() == null ? null : cbTag.getValue().getTag()));
				
				// OffsetBasedPageRequest turns the grid query's offset and limit into the page
				// request, so only the visible window is loaded.
				return DataProvider.fromCallbacks(
						query -> usuarioRepository.findUsuarios(getEu(), 
								filterLogin.getValue(), 
								filterNome.getValue(), 
								filterEmail.getValue(), 
								getFilterPerfil(), 
								cbSomenteAtivos.getValue(), 
								cbEquipe.getValue(), 
								filterRamal.getValue(),
								cbTag.getValue() == null ? null : cbTag.getValue().getTag(),
								new OffsetBasedPageRequest(query)).stream(),

						query -> qt);
			}
			// Because the built-in add, update and delete buttons are hidden, these callbacks do
			// nothing here; changes are saved through openForm.
			@Override
			public UsuarioDTO add(UsuarioDTO usuario) {
				return null;
			}

			@Override
			public UsuarioDTO update(UsuarioDTO usuario) {
				return null;
			}

			@Override
			public void delete(UsuarioDTO usuario) {}
		});
		
		// Filters sit in one row above the grid, and the grid fills the remaining height.
		return new VerticalContainer(new HorizontalContainer(filterLogin, filterNome, filterEmail, filterRamal, 
				cbPerfil, cbEquipe, cbTag, cbSomenteAtivos, btnPesquisar), crud).setFull();
	}
	
	/**
	 * An empty profile selection gives an empty set, not null; for example, selecting two profiles
	 * gives a set with their two enum names.
	 */
	private Set<String> getFilterPerfil() {
		final Set<String> perfil = new HashSet<>();
		
		for(final UsuarioPerfilEnum upe : cbPerfil.getValue()) {
			perfil.add(upe.name());
		}
		
		return perfil;
	}
	
	/**
	 * Builds the toolbar; most buttons are enabled or shown according to hasPermission or
	 * isMaster, so their listeners assume those checks already passed.
	 */
	private HorizontalContainer getOptions() {
		final Button btnRefresh = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Recarregar grid");
		btnRefresh.addClickListener(e -> crud.refreshGrid());

		final Button btnImportar = UIUtils.createSmallButton("Importar", VaadinIcon.UPLOAD, "Importar novos usuários");
		btnImportar.setEnabled(hasPermission("CADASTRO_USUARIO_SAVE"));
		btnImportar.addClickListener(e -> {
			final Dialog dialog = new Dialog();
	
			final ImportacaoExcel ie = new ImportacaoExcel(getColunas());
			
			ie.getBtnFechar().addClickListener(close -> dialog.close());
	
			// The dialog closes only after isValido passes; the import then runs synchronously
			// inside this click listener, so the page waits until every row is done.
			ie.getBtnConfirmar().addClickListener(conf -> {
				if(!ie.isValido()) {
					showNotification("Ha colunas obrigatorias não vinculadas");
					return;
				}
				dialog.close();

				StringBuilder msg = importar(ie);
				
				// The whole per-row log, successes and failures together, is passed to ns.notify
				// as one message.
				ns.notify(getEu(), "Criação de usuários", msg.toString());
	
				this.showNotification("Finalizado. Resultado está em notificações.");
				
				msg = null;
			});
	
			dialog.add(ie);
			dialog.open();
		});
		
		final Button btnAdd = UIUtils.createSmallButton("Adicionar", VaadinIcon.PLUS, "Adicionar novo usuário");
		btnAdd.setEnabled(hasPermission("CADASTRO_USUARIO_SAVE"));
		// A fresh empty DTO makes the shared form start in creation mode.
		btnAdd.addClickListener(e -> openForm(new UsuarioDTO()));

		final Button btnEdit = UIUtils.createSmallButton("Editar", VaadinIcon.PENCIL, "Editar usuário");
		btnEdit.setEnabled(hasPermission("CADASTRO_USUARIO_SAVE"));
		btnEdit.addClickListener(e -> {
			// Exactly one row is required; zero or several selected rows (possible only for
			// master) show a message instead.
			if(crud.getGrid().getSelectedItems().size() != 1) {
				showNotification("Selecione 1(um) usuário para editar.");
				return;
			}
			openForm(crud.getGrid().getSelectedItems().iterator().next());
		});
		
		final Button btnExport = UIUtils.createSmallButton("Exportar", VaadinIcon.TABLE, "Exportar usuários");
		btnExport.addClickListener(e -> {
			// Uses the same filters as the grid but passes null instead of a page request, and the
			// resulting list is handed to UsuarioExportacao.
			final List<UsuarioDTO> lista = usuarioRepository.findUsuarios(getEu(), 
					filterLogin.getValue(), 
					filterNome.getValue(), 
					filterEmail.getValue(), 
					getFilterPerfil(), 
					cbSomenteAtivos.getValue(), 
					cbEquipe.getValue(), 
					filterRamal.getValue(),
					cbTag.getValue() == null ? null : cbTag.getValue().getTag(),
					null);
			
			final String obj = new UsuarioExportacao().export(lista);
			
			final Dialog dialog = new Dialog();

			final Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
			btnClose.addClickListener(close -> dialog.close());
			
			// The link points to a signed URL for the exported object; when export returns an
			// empty string the link is hidden, but the dialog still opens with only the close
			// button.
			final Anchor anchor = new Anchor(StorageUtil.getUrlSign(obj, "bucket-neosales").getUrl());
			anchor.getElement().setAttribute("download", true);
			anchor.setTarget("_blank");
			anchor.setText("Download Exportação");
			anchor.setTitle("Baixar arquivo processado");
			anchor.setVisible(!obj.isEmpty());
			
			dialog.add(new VerticalContainer(anchor, btnClose));
			dialog.open();
		});
		
		final Button btnCopia = UIUtils.createSmallButton("Copiar", VaadinIcon.PLUS, "Copia permissões e hierarquia do usuário");
		btnCopia.setEnabled(hasPermission("CADASTRO_USUARIO_SAVE"));
		btnCopia.addClickListener(e -> {
			// Non-master users must select a row; a master may continue with no selection, and
			// copiar then targets every user matching the current filters.
			if(crud.getGrid().getSelectedItems().size() <= 0 && !isMaster()) {
				showNotification("Selecione um usuário");
				return;
			}
			copiar();
		});
		
		final Button bClip = UIUtils.createSmallButton("Anexos", VaadinIcon.PAPERCLIP, "Anexos do Usuário, documentos, holerites etc");
		bClip.setEnabled(hasPermission("USUARIO_ANEXO_VIEW"));
		bClip.addClickListener(e -> {
			if(crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione pelo menos um Usuário");
				return;
			}
			// Only the first selected user is used, even when several are selected; Optional.get
			// throws if the id no longer resolves to a user.
			final Usuario usuario = usuarioService.getById(crud.getGrid().getSelectedItems().iterator().next().getId()).get();
			
			new UsuarioAnexoView(usuario, 
					getEu(),
					usuarioAnexoService);
		});
		
		final Button bSendCredentials = UIUtils.createSmallButton("Reenviar Credenciais");
		bSendCredentials.setVisible(isMaster());
		bSendCredentials.addClickListener(e -> {
			if(crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione pelo menos um Usuário");
				return;
			}
			
			// The resend acts on the first selected user, and the service is called only from the
			// confirm listener.
			final ConfirmationDialog cd = new ConfirmationDialog("Reenvio credenciais", "Novas credenciais serão geradas para este usuário. Confirma reenvio?");
			cd.getCancel().addClickListener(canc -> cd.close());
			cd.getConfirm().addClickListener(conf -> {
				cd.close();
				final Usuario usuario = usuarioService.getById(crud.getGrid().getSelectedItems().iterator().next().getId()).get();
				usuarioService.sendCredentials(getEu(), usuario, null, "Reenviando suas credenciais de acesso");
			});
		});
		
		return new HorizontalContainer(btnRefresh, btnAdd, btnEdit, btnCopia, 
				btnImportar, btnExport, bClip, bSendCredentials);
	}
	
	/**
	 * The boolean marks a column as required; LOGIN, NOME, EMAIL, PERFIL and LOGIN MODELO are
	 * required, and importar looks up columns by these exact strings, including the space in LOGIN
	 * MODELO.
	 */
	private List<ImportacaoColunas> getColunas() {
		final List<ImportacaoColunas> colunas = new ArrayList<>();
		colunas.add(new ImportacaoColunas("LOGIN", true));
		colunas.add(new ImportacaoColunas("NOME", true));
		colunas.add(new ImportacaoColunas("EMAIL", true));
		colunas.add(new ImportacaoColunas("EMAIL_ALTERNATIVO", false));
		colunas.add(new ImportacaoColunas("CELULAR", false));
		colunas.add(new ImportacaoColunas("CELULAR_ALTERNATIVO", false));
		colunas.add(new ImportacaoColunas("TAGS", false));
		colunas.add(new ImportacaoColunas("PERFIL", true));
		colunas.add(new ImportacaoColunas("PERMISSOES", false));
		colunas.add(new ImportacaoColunas("CPF", false));
		colunas.add(new ImportacaoColunas("RG", false));
		colunas.add(new ImportacaoColunas("SALARIO", false));
		colunas.add(new ImportacaoColunas("AJUDA_CUSTO", false));
		colunas.add(new ImportacaoColunas("VALE_REFEICAO", false));
		colunas.add(new ImportacaoColunas("LOGIN MODELO", true));
		
		return colunas;
	}
	
	/**
	 * Reads only the first sheet and handles each row in its own try block, so one bad row is
	 * logged and the loop moves on; an IOException while opening the file shows a notification and
	 * returns whatever log exists.
	 */
	private StringBuilder importar(ImportacaoExcel ie) {
		final StringBuilder log = new StringBuilder();

		InputStream is = null;
		Workbook xls = null;

		try {	
			is = ie.getContent();
			xls = new XSSFWorkbook(is);
			final Sheet aba = xls.getSheetAt(0);

			// Row indexes are zero-based and the bound is inclusive; the log prints r+1, so r = 0
			// is reported as Linha: 1, matching the row numbers shown in Excel.
			for(int r = 0; r <= aba.getLastRowNum(); r++) {
				final Row row = aba.getRow(r);

				// getRow returns null for rows that were never written in the sheet, and those are
				// skipped without a log entry.
				if(row == null) {
					continue;
				}

				try {
					//Colunas
					final String login = getCellValue(ie, "LOGIN", row).toLowerCase();
					final String nome = getCellValue(ie, "NOME", row);
					final String email = getCellValue(ie, "EMAIL", row).toLowerCase();
					final String emailAlternativo = getCellValue(ie, "EMAIL_ALTERNATIVO", row).toLowerCase();
					final String celular = StringUtil.numbersOnly(getCellValue(ie, "CELULAR", row));
					final String celularAlternativo = StringUtil.numbersOnly(getCellValue(ie, "CELULAR_ALTERNATIVO", row));
					final String tags = getCellValue(ie, "TAGS", row);
					final String perfilStr = getCellValue(ie, "PERFIL", row);
					final String rules = getCellValue(ie, "PERMISSOES", row);
					final String loginModelo = getCellValue(ie, "LOGIN MODELO", row);
					final String cpf = StringUtil.numbersOnly(getCellValue(ie, "CPF", row));
					final String rg = getCellValue(ie, "RG", row);
					final BigDecimal salario = getBigDecimal(ie, "SALARIO", row);
					final BigDecimal ajudaCusto = getBigDecimal(ie, "AJUDA_CUSTO", row);
					final BigDecimal valeRefeicao = getBigDecimal(ie, "VALE_REFEICAO", row);

					// Skips a header row: a login cell reading LOGIN becomes login after
					// toLowerCase and matches here, so the row is ignored.
					if(
							login.toLowerCase().equals("login") ||
							nome.toLowerCase().equals("nome") ||
							email.toLowerCase().equals("email")
							) {
						continue;
					}

					// Rows missing any of the three required values are skipped silently, with no
					// log entry.
					if(login.isBlank() ||
							nome.isBlank() || 
							email.isBlank()) {
						continue;
					}

					UsuarioPerfilEnum perfil;

					// valueOf needs the exact, case-sensitive constant name, so an empty or
					// differently cased cell throws; the rethrown message ends up in the row's log
					// line.
					try {
						perfil = UsuarioPerfilEnum.valueOf(perfilStr);
					} catch (Exception e) {
						throw new Exception("Perfil não encontrado");
					}

					// Imported users always start active, non-master, with zero saldo and today's
					// date as registration date.
					final UsuarioDTO dto = new UsuarioDTO();
					dto.setAtivo(Boolean.TRUE);
					dto.setCelular(celular);
					dto.setCelularAlternativo(celularAlternativo);
					dto.setDataCadastro(LocalDate.now());
					dto.setEmail(email);
					dto.setEmailAlternativo(emailAlternativo);
					dto.setLogin(login);
					dto.setMaster(false);
					dto.setNome(nome);
					dto.setPerfil(perfil);
					dto.setTags(StringUtil.normalizeTags(tags));
					dto.setSaldo(BigDecimal.ZERO);
					dto.setRules(rules);
					dto.setAjudaCusto(ajudaCusto);
					dto.setCpf(cpf);
					dto.setRg(rg);
					dto.setValeRefeicao(valeRefeicao);
					dto.setSalario(salario);

					// The model login is normalized before lookup; if no user is found, the row
					// fails with a log message and nothing is saved for it.
					final Usuario uModelo = usuarioService.getByLogin(StringUtil.normalize(loginModelo));
					if(uModelo == null) {
						throw new Exception("Login modelo nao encontrado");
					}
					// The model user may have no link to the current estrutura, in which case null
					// is passed to saveAndCreate.
					final Optional<EstruturaUsuario> euModelo = eus.getByUsuarioAndEstrutura(uModelo, getEstrutura());

					usuarioService.saveAndCreate(dto, getEstrutura(), (euModelo.isPresent() ? euModelo.get() : null));
					log.append("Linha: ").append(r+1).append("login: ").append(login).append("Criado com sucesso");
				} catch(Exception ex) {
					// Any failure in the row, whether a parse error, an unknown profile, a missing
					// model or a save error, is recorded with its spreadsheet row number.
					log.append("Linha: ").append(r+1).append(ex.getMessage());
				}
			}
		} catch (IOException e) {
			this.showNotification("Erro ao processar arquivo: "+e.getMessage());
		} finally {
			// Closing happens in finally so the workbook and stream are released after the loop;
			// any exception while closing is ignored.
			try {
				if (xls != null) xls.close();
				is.close();

				xls = null;
				is = null;
			} catch(Exception ex) {
				//NOTHING
			}
		}
		return log;
	}
	
	/**
	 * An empty or unmapped cell yields ZERO; otherwise the formatted text is parsed, so 1500.5
	 * parses while a display form like 1,500.00 throws NumberFormatException and the row fails.
	 */
	private BigDecimal getBigDecimal(final ImportacaoExcel ie, final String columName, final Row row) {
		final String v = getCellValue(ie, columName, row);
		if(v.isEmpty()) return BigDecimal.ZERO;
		return new BigDecimal(v);
	}
	
	/**
	 * Never returns null: an unmapped column or a missing cell gives an empty string, so callers
	 * can call toLowerCase and isEmpty directly. DataFormatter returns the cell text as Excel
	 * would display it, whatever the cell type.
	 */
	private String getCellValue(final ImportacaoExcel ie, final String columName, final Row row) {
		if(ie.getPositionByName(columName) == null) return "";

		if(row.getCell(ie.getPositionByName(columName)) == null) return "";
		
		final Cell cell = row.getCell(ie.getPositionByName(columName));
		DataFormatter dataFormatter = new DataFormatter();
		return dataFormatter.formatCellValue(cell);
	}
		
	/**
	 * The listener fires when the form's opened state turns false, refreshing the grid so saved
	 * changes show up.
	 */
	private void openForm(final UsuarioDTO user) {
		final UsuarioFormView form = new UsuarioFormView(user, getEu(), usuarioService, eus, usuarioTagService, usuarioHierarquiaService, whatsappContaService);

		form.open();
		form.addOpenedChangeListener(e -> {
			if(!e.isOpened()) {
				crud.refreshGrid();
			}
		});
	}
	
	/**
	 * Builds a dialog to choose a model from the hierarchy returned for getEu() and the kinds of
	 * data to copy; the target depends on isMaster.
	 */
	private void copiar() {
		final Dialog dialog = new Dialog();
		
		final ComboBox<HierarquiaDTO> userModel = new ComboBox<>("Modelo", usuarioHierarquiaService.getHierarquiaDto(getEu(), true));
		userModel.setItemLabelGenerator(t -> t.getLoginAndPerfil());
		
		final MultiComboBox<UsuarioCopyTypeEnum> cbTipo = new MultiComboBox<>("O que copiar?", UsuarioCopyTypeEnum.values());
		cbTipo.setItemLabelGenerator(t -> t.name());
		
		final Button confirmar = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK, "");
		confirmar.addClickListener(confirmado -> {
			if(userModel.getValue() == null) {
				showNotification("Selecione um modelo para copiar");
				return;
			}
			
			// At least one copy type is required; an empty choice stops here and the dialog stays
			// open.
			if(cbTipo.getValue() == null || cbTipo.getValue().size() <= 0) {
				showNotification("Selecione algo para copiar");
				return;
			}
			
			// The model is resolved through its EstruturaUsuario id, so the copy source is the
			// model's link in its estrutura, not the bare user.
			final EstruturaUsuario euModelo = eus.getById(userModel.getValue().getEstruturaUsuarioId());
			
			// Non-master users copy right away onto the first selected user only; Optional.get
			// throws if that user has no link to getEstrutura().
			if(!isMaster()) {
				final Usuario usuario = usuarioService.getById(crud.getGrid().getSelectedItems().iterator().next().getId()).get();
				final EstruturaUsuario eu = usuarioService.getByUsuarioAndEstrutura(usuario, getEstrutura()).get();
				
				copyService.copiar(getEu(), eu, euModelo, cbTipo.getValue());
			} else {
				// A master's target set is the selected rows or, if none are selected, every user
				// matching the current filters, loaded without paging.
				final Set<UsuarioDTO> lista = !crud.getGrid().getSelectedItems().isEmpty() ? crud.getGrid().getSelectedItems() : new HashSet<>(usuarioRepository.findUsuarios(getEu(), 
						filterLogin.getValue(), 
						filterNome.getValue(), 
						filterEmail.getValue(), 
						getFilterPerfil(), 
						cbSomenteAtivos.getValue(), 
						cbEquipe.getValue(), 
						filterRamal.getValue(),
						cbTag.getValue() == null ? null : cbTag.getValue().getTag(),
						null));
				
				// The message shows the target count, for example 40 users when nothing is
				// selected and 40 rows match the filters.
				final ConfirmationDialog cd = new ConfirmationDialog("Copiar", "Atenção, você está prestes a copiar dados do usuário modelo para "+lista.size()+" usuários. Tem certeza disso?");
				cd.getCancel().addClickListener(canc -> cd.close());
				
				// The copy itself runs only from this confirm listener, so cancelling leaves every
				// target unchanged.
				cd.getConfirm().addClickListener(conf -> {
					copyList(euModelo, lista, cbTipo.getValue());
					cd.close();
				});
			}
			
			dialog.close();
		});
		
		final Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
		close.addClickListener(clx -> dialog.close());
		
		dialog.add(new VerticalContainer(UIUtils.createSmallSpan("Copiar informações do usuário:"), userModel, cbTipo, new FooterContainer(close, confirmar)));
		dialog.open();
	}
	
	/**
	 * For each target the user and its EstruturaUsuario in getEstrutura() are reloaded and copied
	 * from the model; a failed Optional.get throws and stops the loop, so users later in the set
	 * are not processed.
	 */
	private void copyList(EstruturaUsuario euModelo, Set<UsuarioDTO> lista, Set<UsuarioCopyTypeEnum> tipo) {
		for(final UsuarioDTO d : lista) {
			final Usuario usuario = usuarioService.getById(d.getId()).get();
			
			final EstruturaUsuario eu = usuarioService.getByUsuarioAndEstrutura(usuario, getEstrutura()).get();
			
			copyService.copiar(getEu(), eu, euModelo, tipo);
		}
	}
}
