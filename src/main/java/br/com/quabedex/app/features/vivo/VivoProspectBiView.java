/*
 * Shows a page where a user uploads a .csv prospect file, browses the uploaded files in a lazily
 * loaded grid, and starts an enrichment or opportunity run on the flag-3 rows of the file picked
 * in the grid. Clicking a grid row sets selectedFile, which openDialog reads. The run itself
 * starts only when the WhatsApp charging dialog closes, through a listener whose Registration is
 * kept in one field. clear() removes that listener before a new one is added, when content is
 * rebuilt and on detach, so at most one is registered at a time.
 */
package br.com.quabedex.app.features.vivo;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiFile;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiItens;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiService;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiUploadService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppCobrancaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.SleepUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "vivoprospectbi", layout = MainLayout.class)
@PageTitle("VIVO Prospect BI")
@RolesAllowed("PROSPECT_BI_VIEW")
public class VivoProspectBiView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final VivoProspectBiUploadService uploadService;
	private final VivoProspectBiService prospectBiService;
	private final OportunidadeService oportunidadeService;
	private final EnriquecimentoService enriquecimentoService;
	private final WhatsAppCobrancaService whatsAppCobrancaDialog;

	/**
	 * Empty means no uploaded file is waiting. The upload success listener sets it, and the
	 * Processar click resets it.
	 */
	private String nomeArquivo = "";
	/**
	 * Holds the uploaded bytes between the upload and the Processar click; it is replaced each
	 * time createUpload runs.
	 */
	private TempFileMultiBuffer mBuffer;
	private GridCrud<VivoProspectBiFile> crud;
	/**
	 * Last file clicked in the grid. It stays null until the first click, and openDialog refuses
	 * to proceed without it.
	 */
	private VivoProspectBiFile selectedFile;
	/**
	 * The listener currently registered on the shared WhatsApp dialog, or null.
	 */
	private Registration registrationDialogWhats;
	private DownloadDialog dd;

	@Autowired
	public VivoProspectBiView(VivoProspectBiUploadService uploadService, VivoProspectBiService prospectBiService, OportunidadeService oportunidadeService,
			EnriquecimentoService enriquecimentoService, WhatsAppCobrancaService whatsAppCobrancaDialog) {
		this.uploadService = uploadService;
		this.whatsAppCobrancaDialog = whatsAppCobrancaDialog;
		this.enriquecimentoService = enriquecimentoService;
		this.oportunidadeService = oportunidadeService;
		this.prospectBiService = prospectBiService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// Content is built only for an authenticated user; otherwise the view stays empty.
		if (autenticado()) {
			setViewContent(createContent());
		}
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Removing the listener on detach stops the WhatsApp dialog from calling back into
		// a view that is gone.
		super.onDetach(detachEvent);
		clear();
	}

	private void clear() {
		if (registrationDialogWhats != null)
			registrationDialogWhats.remove();
		registrationDialogWhats = null;
	}

	private Component createContent() {
		// Content is rebuilt on each attach, so a listener left over from an earlier attach is
		// dropped first.
		clear();
		dd = new DownloadDialog();

		VerticalContainer v = new VerticalContainer();
		v.add(new HorizontalContainer(createUpload()));
		v.add(getButtons());
		v.add(createGrid());

		return v;

	}

	private HorizontalContainer getButtons() {
		Button btnEnriquecimento = UIUtils.createSmallButton("Enriquecimento");
		btnEnriquecimento.addClickListener(e -> openDialog(ProcessoEnum.ENRIQUECIMENTO));

		Button btnOportunidade = UIUtils.createSmallButton("Oportunidade");
		btnOportunidade.addClickListener(e -> openDialog(ProcessoEnum.OPORTUNIDADE));

		return new HorizontalContainer(btnEnriquecimento, btnOportunidade);
	}

	private void openDialog(ProcessoEnum processo) {
		if (selectedFile == null) {
			showNotification("Selecione um arquivo para processar");
			return;
		}

		// Only the items with flag 3 of the selected file are used; with none, the dialog does not
		// open.
		List<VivoProspectBiItens> itens = prospectBiService.getItens(selectedFile, 3);
		long registros = itens.size();
		if (registros <= 0) {
			showNotification("Não há registros com FLAG 3 neste arquivo");
			return;
		}

		Dialog dialog = new Dialog();

		// Limite disponivel
		Integer disp = 0;
		if (processo.equals(ProcessoEnum.OPORTUNIDADE))
			disp = oportunidadeService.getLimiteDisponivel(getEu().getEstrutura());
		else if (processo.equals(ProcessoEnum.ENRIQUECIMENTO))
			disp = 50000;
		else
			disp = 0;
		Span label = UIUtils.createSmallSpan("Limite disponivel: " + disp + (processo.equals(ProcessoEnum.ENRIQUECIMENTO) ? "(limitado a seu saldo)" : ""));

		NumberField quantos = new NumberField("Quantos?");
		quantos.setMax(disp);
		quantos.setMin(1);

		TextField nome = new TextField("Nome Campanha");
		TextArea descricao = new TextArea("Informações");
		descricao.setHeight("100px");
		ListField tags = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Tags");

		Button btn = UIUtils.createSmallButton(processo.equals(ProcessoEnum.ATIVIDADE) ? "Continuar" : "Criar", "");
		// Vaadin disables the button on click, and the handler re-enables it at once, so a failed
		// validation leaves it usable for another try.
		btn.setDisableOnClick(true);
		btn.addClickListener(e -> {
			btn.setEnabled(true); // liberando botão
			// A campaign name is required for ENRIQUECIMENTO and ATIVIDADE but not for
			// OPORTUNIDADE.
			if (nome.isEmpty() && (processo.equals(ProcessoEnum.ATIVIDADE) || processo.equals(ProcessoEnum.ENRIQUECIMENTO))) {
				showNotification("Informe um nome para a campanha");
				return;
			}

			if (descricao.isEmpty() && processo.equals(ProcessoEnum.ATIVIDADE)) {
				showNotification("Informe uma descrição para a atividade");
				return;
			}

			if (!(itens.size() > 0) && (quantos.getValue() == null || quantos.getValue() <= 0)) {
				showNotification("Selecione alguns itens ou informe a quantidade que deseja selecionar automaticamente");
				return;
			}

			// A set, so a CPF/CNPJ repeated across items is sent only once.
			Set<String> listaCnpj = new HashSet<String>();
			for (VivoProspectBiItens selectedItem : itens) {
				listaCnpj.add(selectedItem.getCpfCnpj());
			}

			// Drops the listener of the previous use, so each close runs only this request.
			clear();
			if (processo.equals(ProcessoEnum.OPORTUNIDADE)) {
				whatsAppCobrancaDialog.create();
				// The export runs when the dialog's opened state turns false, using the value
				// chosen in it. The listener stays registered until the next clear().
				registrationDialogWhats = whatsAppCobrancaDialog.addOpenedChangeListener(close -> {
					if (!close.isOpened()) {
						oportunidadeService.exportacao(listaCnpj, getEu(), nome.getValue(), TipoProcessoEnum.CNPJ, whatsAppCobrancaDialog.getValue());
						UIUtils.showProcessNotification();
					}
				});
			} else if (processo.equals(ProcessoEnum.ENRIQUECIMENTO)) {
				whatsAppCobrancaDialog.create();
				// Same pattern as the opportunity branch, but the close triggers the enrichment
				// run with the chosen dialog value.
				registrationDialogWhats = whatsAppCobrancaDialog.addOpenedChangeListener(close -> {
					if (!close.isOpened()) {
						enriquecimentoService.processar(getEu(), listaCnpj, nome.getValue(), TipoProcessoEnum.CNPJ, whatsAppCobrancaDialog.getValue(), true, false);
						UIUtils.showProcessNotification();
					}
				});
			}

			// The campaign dialog closes right away; the actual work waits for the WhatsApp dialog
			// to close.
			dialog.close();
		});

		FlexBoxLayout dLay = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingS();
		dLay.add(label);
		if (processo.equals(ProcessoEnum.ATIVIDADE)) {
			dLay.add(descricao, tags);
		} else if (processo.equals(ProcessoEnum.ENRIQUECIMENTO) || processo.equals(ProcessoEnum.OPORTUNIDADE)) {
			dLay.add(nome);
		}
		dLay.add(btn);
		dialog.add(dLay);
		dialog.open();
	}

	private VerticalContainer createUpload() {
		mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		// Only one .csv file is accepted at a time; a rejected file only shows a notice.
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".csv");

		upload.addSucceededListener(e -> {
			nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});

		upload.addFileRejectedListener(event -> {
			UIUtils.showNotification("Formato inválido, apenas .csv");
		});

		Button processar = UIUtils.createSmallButton("Processar", VaadinIcon.COGS, "Iniciar processamento");
		processar.setDisableOnClick(true);
		// Processar is disabled on click and re-enabled at the end of this handler on both paths.
		processar.addClickListener(e -> {
			if (nomeArquivo.isEmpty()) {
				UIUtils.showNotification("Selecione o arquivo.");
			} else {
				try {
					// Upload errors become a notification, and the cleanup below runs either way.
					uploadService.upload(getEu(), mBuffer.getInputStream(), nomeArquivo);
					UIUtils.showProcessNotification();
				} catch (Exception ex) {
					showNotification(ex.getMessage());
				}
				// Empties the file list shown by the Upload component, so the consumed file no
				// longer appears there.
				upload.getElement().setPropertyJson("files", Json.createArray());
				// The request thread waits three seconds before the grid is reloaded.
				SleepUtil.inSeconds(3);
				crud.refreshGrid();
				// Resetting the name and buffer means a second click without a new upload just
				// asks for a file.
				nomeArquivo = "";
				mBuffer.clear();
			}
			processar.setEnabled(true);
		});

		VerticalContainer card = new VerticalContainer();
		card.setShadow(Shadow.S);
		card.add(UIUtils.createHeader("Upload arquivos"));
		card.add(upload, new FooterContainer(processar));

		return card;
	}

	private GridCrud<VivoProspectBiFile> createGrid() {
		crud = new GridCrud<>(VivoProspectBiFile.class);

		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);

		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new TextRenderer<VivoProspectBiFile>(p -> p.getFileName())).setHeader("Arquivo");
		crud.getGrid().addColumn(new TextRenderer<VivoProspectBiFile>(p -> UIUtils.formatDateTime(p.getDataHora()))).setHeader("Data/Hora").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumn(new TextRenderer<VivoProspectBiFile>(p -> p.getTotalRegistros().toString())).setHeader("Registros").setFlexGrow(0).setWidth("120px");
		crud.getGrid().addColumn(new TextRenderer<VivoProspectBiFile>(p -> p.getStatusProcesso().name())).setHeader("Status").setFlexGrow(0).setWidth("210px");
		crud.getGrid().addColumn(new TextRenderer<VivoProspectBiFile>(p -> p.getEstruturaUsuario().getUsuario().getNome())).setHeader("Usuário");
		crud.getGrid().addComponentColumn(item -> {
			Button b = UIUtils.createSmallButton("Download");
			// The download button is hidden when the file has no URL. The click handler still
			// guards against null, passing an empty URL to the dialog.
			b.setVisible(item.getUrlFile() != null && !item.getUrlFile().isEmpty());
			b.addClickListener(e -> {
				String url = item.getUrlFile() == null ? "" : item.getUrlFile();
				if (item.getUrlFile() == null) {
					item.setUrlFile("");
				}
				dd.open(url, item.getFileName());
			});

			return b;

		}).setHeader("Download");
		// This click handler is the only place where selectedFile is set.
		crud.getGrid().addItemClickListener(e -> selectedFile = e.getItem());
		crud.getGrid().setColumnReorderingAllowed(true);

		// Only delete remains in the toolbar, and only for master users.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(isMaster());

		crud.getCrudFormFactory().setVisibleProperties("fileName");

		crud.setCrudListener(new LazyCrudListener<VivoProspectBiFile>() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public DataProvider<VivoProspectBiFile, Void> getDataProvider() {
				// Both callbacks reread the filter text, so the page and the count follow the same
				// filter. The count is narrowed to int.
				return (DataProvider<VivoProspectBiFile, Void>) DataProvider.<VivoProspectBiFile>fromCallbacks(
						query -> prospectBiService.getFileByHierarquia(getEu(), filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) prospectBiService.countFileByHierarquia(getEu(), filter.getValue()));
			}

			@Override
			public VivoProspectBiFile add(VivoProspectBiFile opf) {
				// Adding is hidden in the UI, and this returns null.
				return null;
			}

			@Override
			public VivoProspectBiFile update(VivoProspectBiFile opf) {
				// Update is hidden too; the entity is returned unchanged without saving.
				return opf;
			}

			@Override
			@HasPermissionMethod("OPORTUNIDADE_DELETE_FILE")
			public void delete(VivoProspectBiFile opf) {
				// Items are removed before their file. For non-master users the call does nothing.
				if (isMaster()) {
					prospectBiService.deleteItens(opf);
					prospectBiService.deleteFile(opf);
				}
			}
		});

		// Each filter edit reloads the grid through the data provider above.
		filter.addValueChangeListener(e -> {
			crud.refreshGrid();
		});

		return crud;
	}

	/**
	 * The kinds of run that openDialog branches on for its label, its validation and its follow-up
	 * action.
	 */
	enum ProcessoEnum {
		OPORTUNIDADE, ATIVIDADE, ENRIQUECIMENTO;
	}
}
