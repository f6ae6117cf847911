/*
 * Vaadin page where a signed-in user starts enrichment jobs and reviews past jobs. A job can come
 * from three sources: an uploaded .xlsx file, a typed list of identifiers, or a CEP-based mailing
 * filter. Each source goes through EnriquecimentoService.processar. The page also shows the user's
 * credit balance, with dialogs for statement, purchase and transfer that refresh it, and a lazy
 * grid of jobs with download, delete and, for masters, reprocess actions. Content is built on each
 * attach; the upload listener, the process button and cepFilter share the nomeArquivo and mBuffer
 * fields.
 */
package br.com.quabedex.app.features.enriquecimento;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.creditos.CreditosCompraView;
import br.com.quabedex.app.features.creditos.CreditosExtratoView;
import br.com.quabedex.app.features.creditos.CreditosTransferView;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoReprocessoService;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.shared.handle.HandlerCepNumero;
import br.com.quabedex.app.features.shared.handle.HandlerExcel;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.PermitAll;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "enriquecimento-de-base", layout = MainLayout.class)
@PageTitle("Enriquecimento de Base")
@PermitAll
public class EnriquecimentoView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final EnriquecimentoService enriquecimentoService;
	private final EnriquecimentoReprocessoService enriquecimentoReprocessoService;
	private final UsuarioService usuarioService;
	private final CreditosService creditosService;
	private final EstruturaUsuarioService eus;
	private final CreditosCompraView creditosCompraView;
	private final UsuarioHierarquiaService hierarquiaService;
	/**
	 * Read-only display of the balance; its text is set only by atualizarSaldo.
	 */
	private final TextField saldo = new TextField("Seus créditos");
	/**
	 * Chosen process type: CNPJ by default. It decides which branch the upload button takes and is
	 * passed to the service for upload and campaign jobs.
	 */
	private final RadioButtonGroup<TipoProcessoEnum> rb = new RadioButtonGroup<>();
	private final GridCrud<Enriquecimento> crud = new GridCrud<>(Enriquecimento.class);
	private final MailingService mailingService;
	private final ConfigurationsService configurationsService;
	private final HandlerExcel handlerExcel = new HandlerExcel();
	/**
	 * An empty string means no upload has succeeded since the last processing. The upload listener
	 * sets it, processing resets it, and cepFilter also uses it as the job name.
	 */
	private String nomeArquivo = "";
	/**
	 * Holds the uploaded bytes. It is replaced each time createUpload runs and is read by both the
	 * process button and cepFilter.
	 */
	private TempFileMultiBuffer mBuffer;
	/**
	 * Assigned in createCampanha, which runs after the rb listener is registered. The listener
	 * only fires on later value changes, so by then this field is set.
	 */
	private ListField txtListaCnpjs;
	private Card cardCampanha;
	private Checkbox cbWhats;
	private Checkbox cbSocios;
	/**
	 * Only visible to masters, but its value is passed to every processar call.
	 */
	private Checkbox cbJustConsult;
	/**
	 * One dialog shared by the Download button of every grid row.
	 */
	private DownloadDialog dd;

	@Autowired
	public EnriquecimentoView(EnriquecimentoService enriquecimentoService, UsuarioService usuarioService,
			CreditosService creditosService, EstruturaUsuarioService eus, CreditosCompraView creditosCompraView,
			UsuarioHierarquiaService hierarquiaService, MailingService mailingservice,
			ConfigurationsService configurationsService, EnriquecimentoReprocessoService enriquecimentoReprocessoService) {
		this.enriquecimentoService = enriquecimentoService;
		this.enriquecimentoReprocessoService = enriquecimentoReprocessoService;
		this.configurationsService = configurationsService;
		this.mailingService = mailingservice;
		this.hierarquiaService = hierarquiaService;
		this.creditosCompraView = creditosCompraView;
		// Registered once per view instance, so the balance refreshes whenever the injected
		// purchase dialog opens or closes.
		creditosCompraView.addOpenedChangeListener(c -> atualizarSaldo());
		this.eus = eus;
		this.creditosService = creditosService;
		this.usuarioService = usuarioService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Unauthenticated users get only a notification and no content. Each attach rebuilds the
		// whole content.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		dd = new DownloadDialog();
		setHeightFull();
		// The label embeds the per-number price from configuration. The box starts hidden and
		// unchecked, and its value goes to every processar call.
		cbWhats = new Checkbox("Consultar Se Tem Whatsapp R$ "
				+ configurationsService.get(ConfigurationEnum.VALOR_TEM_WHATS).getBigDecimal() + " por número");
		cbWhats.setVisible(false);
		cbWhats.setValue(false);
		cbSocios = new Checkbox("Consultar socios", true);
		cbJustConsult = new Checkbox("Somente Consultar");
		cbJustConsult.setVisible(isMaster());
		rb.setItems(TipoProcessoEnum.values());
		rb.setValue(TipoProcessoEnum.CNPJ);
		// CEP_NUMERO disables the campaign card, because CEP jobs start only from the uploaded
		// file. Any other type re-enables the card and uses the enum name as the list label; a
		// null value gives an empty label.
		rb.addValueChangeListener(e -> {
			if (e == null || e.getValue() == null || !e.getValue().equals(TipoProcessoEnum.CEP_NUMERO)) {
				cardCampanha.setEnabled(true);
				txtListaCnpjs.setLabel(e == null || e.getValue() == null ? "" : e.getValue().name());
			} else {
				cardCampanha.setEnabled(false);
			}
		});
		saldo.setReadOnly(true);
		Button btnAtualizarSaldo = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Atualizar Saldo");
		btnAtualizarSaldo.addClickListener(e -> atualizarSaldo());
		Button btnExtrato = UIUtils.createSmallButton("Extrato");
		// Closing the statement dialog also refreshes the balance.
		btnExtrato.addClickListener(e -> {
			CreditosExtratoView cv = new CreditosExtratoView(creditosService);
			cv.create();
			cv.getCloseButton().addClickListener(close -> {
				cv.close();
				atualizarSaldo();
			});
		});
		Button btnComprarCreditos = UIUtils.createSmallButton("Comprar Créditos");
		btnComprarCreditos.addClickListener(e -> {
			// The purchase dialog's balance refresh comes from the listener added in the
			// constructor.
			creditosCompraView.create(getEu());
		});
		Button btnTransferir = UIUtils.createSmallButton("Transferir Créditos");
		btnTransferir.addClickListener(e -> {
			CreditosTransferView ctv = new CreditosTransferView(getEu(), creditosService, eus, hierarquiaService);
			ctv.create();
			ctv.getCloseButton().addClickListener(close -> {
				ctv.close();
				atualizarSaldo();
			});
		});
		VerticalContainer v = new VerticalContainer();
		v.add(new HorizontalContainer(saldo, btnAtualizarSaldo, btnExtrato, btnComprarCreditos, btnTransferir)
				.setSpacingOn());
		v.add(cbSocios, cbJustConsult, cbWhats);
		v.add(new HorizontalContainer(createUpload(), createCampanha()).setSpacingOn());
		v.add(getGrid());
		// Loads the balance once when the content is built.
		atualizarSaldo();
		return v;
	}

	private GridCrud<Enriquecimento> getGrid() {
		// With no arguments this drops all grid columns, including those generated from the bean.
		// Only the columns added below appear, and a rebuild on re-attach does not duplicate them.
		crud.getGrid().setColumns();
		// The reprocess column exists only for masters. Confirming the dialog calls reprocessar,
		// which enforces a one-hour wait.
		if (isMaster()) {
			crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
				Button btn = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Reprocessar");
				btn.setEnabled(isMaster());
				btn.addClickListener(e -> {
					ConfirmationDialog cd = new ConfirmationDialog("Reprocessamento",
							"Confirma reprocessamento do arquivo?");
					cd.getCancel().addClickListener(cancel -> {
						cd.close();
					});
					cd.getConfirm().addClickListener(conf -> {
						reprocessar(p);
						cd.close();
					});
				});
				return btn;
			})).setHeader("Rep").setFlexGrow(0).setWidth("80px");
		}
		crud.getGrid()
				.addColumn(new ComponentRenderer<>(
						p -> UIUtils.createBreakWrapSpan(p.getEstruturaUsuario().getUsuario().getLogin())))
				.setHeader("Usuário").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNomeArquivo())))
				.setHeader("Nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(
				new TextRenderer<>(p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setHeader("Data/Hora");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getStatusAnalise().name())).setHeader("Status");
		// Column bound by property name, so it uses the bean's totalRegistros getter.
		crud.getGrid().addColumn("totalRegistros");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getObservacao())))
				.setHeader("Observação").setFlexGrow(0).setWidth("250px");

		// The button shows only when the row has a non-empty URL. On click a null URL is
		// normalised to empty, which hides the button. If the file name has no extension, the
		// extension FileUtil derives from the URL is appended to the item's name. The name then
		// has one, so later clicks do not append it again.
		crud.getGrid().addComponentColumn(item -> {
			Button b = UIUtils.createSmallButton("Download");
			b.setVisible(item.getUrlArquivo() != null && !item.getUrlArquivo().isEmpty());
			b.addClickListener(e -> {
				String url = item.getUrlArquivo() == null ? "" : item.getUrlArquivo();
				if (item.getUrlArquivo() == null)
					item.setUrlArquivo("");
				if (item.getUrlArquivo().isEmpty()) {
					b.setVisible(false);
				} else {
					String ext = FileUtil.getExtension(item.getNomeArquivo());
					if (ext == null || ext.isEmpty()) {
						ext = FileUtil.getExtension(item.getUrlArquivo());
						item.setNomeArquivo(item.getNomeArquivo() + ext);
					}
					dd.open(url, item.getNomeArquivo());
				}
			});
			return b;
		}).setHeader("Download");
		// No form fields and no add or update buttons. Delete shows only for users with
		// ENRIQUECIMENTO_BASE_DELETE.
		crud.getCrudFormFactory().setVisibleProperties();
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("ENRIQUECIMENTO_BASE_DELETE"));

		crud.setCrudListener(new LazyCrudListener<>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<Enriquecimento, Void> getDataProvider() {
				// Pages are fetched with the query's offset and limit for the current user
				// structure. The count is a long narrowed to int, as the callback requires.
				return DataProvider.fromCallbacks(
						// First callback fetches items based on a query
						query -> {
							return enriquecimentoService
									.getByEstruturaUsuario(getEu(), new OffsetBasedPageRequest(query)).stream();
						},
						// Second callback fetches the number of items
						query -> {
							return (int) enriquecimentoService.countByEstruturaUsuario(getEu());
						});
			}

			@Override
			public Enriquecimento add(Enriquecimento item) {
				// Returns null; the add and update buttons are hidden above.
				return null;
			}

			@Override
			public Enriquecimento update(Enriquecimento item) {
				return null;
			}

			@Override
			public void delete(Enriquecimento item) {
				// Delete failures are shown to the user instead of propagating to the grid.
				try {
					enriquecimentoService.delete(item);
				} catch (Exception e) {
					UIUtils.showError("Erro ao excluir item " + e.getMessage());
				}
			}
		});
		return crud;
	}

	private Card createUpload() {
		// The upload accepts a single .xlsx file into this buffer.
		mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".xlsx");
		// A successful upload only records the name; nothing is processed until the button is
		// pressed.
		upload.addSucceededListener(e -> {
			nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});
		upload.addFileRejectedListener(e -> {
			UIUtils.showNotification("Formato inválido, apenas .xlxs");
		});
		Button processar = UIUtils.createSmallButton(
				getTipoEstrutura().equals(EstruturaTipoEnum.CLARO) ? "Inserir" : "Processar", VaadinIcon.COGS,
				"Iniciar processamento");
		processar.addClickListener(e -> {
			if (nomeArquivo.isEmpty()) {
				UIUtils.showNotification("Selecione o arquivo.");
			} else {
				try {
					// CEP_NUMERO moves on to cepFilter, which asks for confirmation before
					// processing. Otherwise the first spreadsheet column is read into a set, so
					// repeated values are sent once. After a successful call the name and buffer
					// are reset, so the next click needs a new upload.
					if (rb.getValue().equals(TipoProcessoEnum.CEP_NUMERO)) {
						cepFilter(); // casos de processamento por cep
					} else {
						Set<String> cpfCnpj = handlerExcel.getValueFirstColumn(mBuffer.getInputStream());
						enriquecimentoService.processar(getEu(), cpfCnpj, nomeArquivo, rb.getValue(), cbWhats.getValue(),
								cbSocios.getValue(), cbJustConsult.getValue());
						UIUtils.showProcessNotification();
						nomeArquivo = "";
						mBuffer.clear();
					}
				} catch (Exception ex) {
					showNotification(ex.getMessage());
				}
				// Runs whether processing succeeded or failed. It clears the upload's client-side
				// file list by setting the files property to an empty JSON array, then refreshes
				// the grid.
				SleepUtil.inSeconds(3);
				upload.getElement().setPropertyJson("files", Json.createArray());
				SleepUtil.inSeconds(3);
				crud.refreshGrid();
			}
		});
		Card card = new Card();
		card.setHeader("Upload arquivos");
		card.setContent(rb, upload);
		card.setFooter(processar);
		card.getContentBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		card.getContentBox().setHeightFull();
		card.setWidth("310px");
		card.setHeightFull();
		return card;
	}

	private void cepFilter() {
		Set<HandlerCepNumero> ceps = null;
		try {
			// CEPs are read only when the buffer has bytes; otherwise the filter receives null.
			if (mBuffer != null && mBuffer.getInputStream().available() > 0) {
				ceps = handlerExcel.getFilterCep(mBuffer.getInputStream());
			}
			MailingFilter f = new MailingFilter().initialize();
			f.setFilterCep(ceps);
			f.setFilterStatus(true);

			// Counts active mailing records (status true) matching the CEPs for the current user
			// structure. The dialog shows this number.
			final int registros = mailingService.count(f, getEu()).intValue();
			ConfirmationDialog cd = new ConfirmationDialog("Filtrar por CEP",
					"Essa lista retornou um total de " + registros + " cnpjs. Confirma o processamento?");
			cd.getCancel().addClickListener(cancel -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(conf -> {
				// This check must come before the fetch because PageRequest.of rejects a page size
				// below one. A zero count closes the dialog with a message instead.
				if (registros == 0) {
					cd.close();
					showNotification("Nenhum cnpj encontrado para os ceps informados");
					return;
				}
				// One page sized to the whole count fetches every match at once. CNPJs are
				// collected into a set, so duplicates are dropped, and the job is always sent as
				// type CNPJ.
				List<MailingLimited> mailings = mailingService
						.filter(f, getEu(), PageRequest.of(0, registros));
				Set<String> cnpjs = new HashSet<>();
				for (MailingLimited m : mailings) {
					cnpjs.add(m.getCnpj());
				}
				enriquecimentoService.processar(getEu(), cnpjs, nomeArquivo, TipoProcessoEnum.CNPJ, cbWhats.getValue(),
						cbSocios.getValue(), cbJustConsult.getValue());
				nomeArquivo = "";
				cd.close();
				UIUtils.showProcessNotification();
			});
		} catch (Exception ex) {
			// Catches failures while reading CEPs or counting. The confirm listener runs later,
			// outside this try.
			showNotification("Erro ao filtrar ceps " + ex.getMessage());
		}
	}

	private Component createCampanha() {
		TextField txtNomeProcesso = new TextField();
		txtNomeProcesso.setLabel("Nome Campanha");
		txtListaCnpjs = new ListField(ListFieldTypeEnum.CPF_CNPJ, "CNPJ");

		Button btnLista = UIUtils.createSmallButton("Processar", VaadinIcon.COGS, "Iniciar processamento");
		btnLista.addClickListener(e -> {
			// Both the campaign name and the identifier list are required.
			if (txtNomeProcesso.isEmpty() || txtListaCnpjs.isEmpty()) {
				UIUtils.showNotification("Nome Campanha e lista Cnpj's são obrigatórios.");
			} else {
				try {
					// Dots in the name become underscores, so "lote.1" becomes "lote_1". The list
					// is processed with the type currently chosen in rb.
					enriquecimentoService.processar(getEu(), txtListaCnpjs.getValue(),
							txtNomeProcesso.getValue().replace(".", "_"), rb.getValue(), cbWhats.getValue(),
							cbSocios.getValue(), cbJustConsult.getValue());
				} catch (Exception ex) {
					showNotification(ex.getMessage());
					// On failure it returns early, so the inputs stay for correction. On success
					// they are cleared after the grid refresh.
					return;
				}
				SleepUtil.inSeconds(3);
				UIUtils.showProcessNotification();
				crud.refreshGrid();
				txtNomeProcesso.setValue("");
				txtListaCnpjs.clear();
			}
		});
		cardCampanha = new Card();
		cardCampanha.setHeader("Campanha processo");
		cardCampanha.setContent(txtNomeProcesso, txtListaCnpjs);
		cardCampanha.setFooter(btnLista);
		cardCampanha.getContentBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		cardCampanha.setWidth("310px");
		return cardCampanha;
	}

	private void atualizarSaldo() {
		// A null balance is shown as zero, so the field reads "R$ 0".
		BigDecimal saldoUsuario = usuarioService.getCreditos(getEu().getUsuario());
		if (saldoUsuario == null)
			saldoUsuario = BigDecimal.ZERO;
		saldo.setValue("R$ " + saldoUsuario.toString());
	}

	private void reprocessar(Enriquecimento p) {
		// Reprocessing is refused until one hour after the job's time. For a job at 10:00, a
		// request at 10:30 sees 11:00 after now and is refused; at 11:05 it proceeds.
		if (p.getDataHora().plusHours(1).isAfter(LocalDateTime.now())) {
			showNotification("So pode reprocessar depois de uma hora");
			return;
		}
		enriquecimentoReprocessoService.reprocessar(p);
		showNotification("Solicitação de reprocessamento efetuada com sucesso");
	}
}
