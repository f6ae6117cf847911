/*
 * Vaadin page that lets a signed-in user start "oportunidade" export jobs, from an uploaded .xlsx
 * file or from a typed CPF/CNPJ list with a campaign name, and lists the resulting jobs in a
 * lazily paged grid. Components are built on attach, and only when autenticado() holds:
 * createContent lays out the option row, the upload and campaign cards, then the grid. Both card
 * buttons read the shared rbTipo and cbWhats options, call the service with getEu(), and then
 * refresh the crud grid. Their handlers run only after createGrid has set crud. Master users also
 * get a reprocess column and a visible delete button.
 */
package br.com.quabedex.app.features.oportunidade.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.SleepUtil;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "oportunidade/lote", layout = MainLayout.class)
@PageTitle("Oportunidade")
@RolesAllowed({"OPORTUNIDADE_VIEW"})
public class OportunidadeView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final OportunidadeService os;
	private final ConfigurationsService configurationsService;
	// Empty string means no pending upload. The succeeded listener sets it, and Processar resets
	// it after each submission.
	private String nomeArquivo = "";
	// Holds the uploaded bytes until Processar reads them through getInputStream and then clears
	// them. A new buffer is made each time the upload card is built.
	private TempFileMultiBuffer mBuffer;
	// Assigned in createGrid. The card button handlers use it only at click time, once
	// createContent has finished.
	private GridCrud<OportunidadeFile> crud;
	// Built in the constructor, not in createContent, so its selection survives re-attaches. CNPJ
	// is the only item and is preselected.
	private final RadioButtonGroup<TipoProcessoEnum> rbTipo;
	// Created hidden and unchecked, and this class never shows it, so both submit paths pass
	// false.
	private Checkbox cbWhats;
	// One dialog shared by every row's Download button.
	private DownloadDialog dd;

	@Autowired
	public OportunidadeView(OportunidadeService os, ConfigurationsService configurationsService) {
		this.os = os;
		this.configurationsService = configurationsService;
		rbTipo = new RadioButtonGroup<>("Tipo Pesquisa");
		rbTipo.setItems(TipoProcessoEnum.CNPJ);
		rbTipo.setValue(TipoProcessoEnum.CNPJ);
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// Every attach rebuilds the whole content, replacing dd, cbWhats, mBuffer and crud. When
		// not authenticated, no content is set.
		if (autenticado()) {
			setViewContent(createContent());
		}
	}

	private Component createContent() {
		dd = new DownloadDialog();
		// The per-number price is read from configuration each time the content is built, so the
		// label shows the value current at attach.
		cbWhats = new Checkbox("Consultar Se Tem Whatsapp R$ " + configurationsService.get(ConfigurationEnum.VALOR_TEM_WHATS).getBigDecimal() + " por número");
		cbWhats.setVisible(false);
		cbWhats.setValue(false);

		VerticalContainer v = new VerticalContainer();
		v.setHeight("100%");
		v.add(new HorizontalContainer(rbTipo, cbWhats));
		v.add(new HorizontalContainer(createUpload(), createCampanha()));
		v.add(createGrid());

		return v;
	}

	private VerticalContainer createUpload() {
		mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		// Only one .xlsx file is accepted. nomeArquivo is filled only when an upload succeeds, and
		// Processar checks it before using the buffer.
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".xlsx");
		// The stored file name doubles as the "file ready" flag that Processar checks.
		upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) e -> {
			nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});
		upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) event ->
				UIUtils.showNotification("Formato inválido, apenas .xlxs")
		);
		Button processar = UIUtils.createSmallButton("Processar", VaadinIcon.COGS,"Iniciar processamento");
		// Disabling on click blocks a double submission. Both branches of the handler re-enable
		// the button at its end.
		processar.setDisableOnClick(true);
		processar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			if (nomeArquivo.isEmpty()) {
				UIUtils.showNotification("Selecione o arquivo.");
			} else {
				try {
					// If the service throws, only the message is shown. The upload list, buffer
					// and name are still cleared below, so the user must upload again.
					os.exportacaoByFile(getEu(), mBuffer.getInputStream(), nomeArquivo, rbTipo.getValue(), cbWhats.getValue());
					UIUtils.showProcessNotification();
				} catch (Exception ex) {
					showNotification(ex.getMessage());
				}
				// clears the file list shown by the upload component
				upload.getElement().setPropertyJson("files", Json.createArray());
				// Blocks the request thread for three seconds before the grid refresh, and the UI
				// waits for that time.
				SleepUtil.inSeconds(3);
				crud.refreshGrid();
				// After this, pressing Processar again without a new upload shows "Selecione o
				// arquivo.".
				mBuffer.clear();
				nomeArquivo = "";
			}
			processar.setEnabled(true);
		});

		VerticalContainer card = new VerticalContainer();
		card.setWidth("310px");
		card.setShadow(Shadow.S);
		card.add(UIUtils.createHeader("Upload arquivos"));
		card.add(upload, new FooterContainer(processar));

		return card;
	}

	private Component createCampanha() {
		TextField txtNomeProcesso = new TextField();
		txtNomeProcesso.setLabel("Nome Campanha");
		ListField txtListaCnpjs = new ListField(ListFieldTypeEnum.CPF_CNPJ, "Lista CPF-CNPJ");
		Button btnLista = UIUtils.createSmallButton("Processar", VaadinIcon.COGS,"Iniciar processamento");
		btnLista.setDisableOnClick(true);
		btnLista.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			// Campaign name and list are both required. If either is empty, nothing is sent and
			// the fields are kept.
			if (!txtNomeProcesso.isEmpty() && !txtListaCnpjs.isEmpty()) {
				try {
					// Dots in the campaign name become underscores, e.g. "Lote.Maio" is sent as
					// "Lote_Maio". Unlike the upload path, the three-second wait sits inside the
					// try, so it is skipped on failure. The fields are cleared either way.
					os.exportacao(txtListaCnpjs.getValue(), getEu(), txtNomeProcesso.getValue().replace(".", "_"), rbTipo.getValue(), cbWhats.getValue());
					UIUtils.showProcessNotification();
					SleepUtil.inSeconds(3);
				} catch (Exception ex) {
					showNotification(ex.getMessage());
				}
				crud.refreshGrid();
				txtNomeProcesso.setValue("");
				txtListaCnpjs.clear();
			} else {
				UIUtils.showNotification("Nome Campanha e lista Cnpj's são obrigatórios.");
			}
			btnLista.setEnabled(true);
		});

		VerticalContainer card = new VerticalContainer();
		card.setWidth("310px");
		card.setShadow(Shadow.S);
		card.add(UIUtils.createHeader("Campanha processo"));
		card.add(txtNomeProcesso, txtListaCnpjs, new FooterContainer(btnLista));

		return card;
	}

	private GridCrud<OportunidadeFile> createGrid() {
		crud = new GridCrud<>(OportunidadeFile.class);
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);

		// Calling setColumns with no keys drops the columns generated from OportunidadeFile, so
		// only the columns added below appear.
		crud.getGrid().setColumns();

		// The reprocess column exists only for masters. isMaster() is checked once when the grid
		// is built and again for each rendered row button.
		if (isMaster()) {
			crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<OportunidadeFile, Button> & Serializable) item -> {
				Button btn = UIUtils.createSmallButton(VaadinIcon.REFRESH,"Reprocessar");
				btn.setEnabled(isMaster());
				btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
					ConfirmationDialog cd = new ConfirmationDialog("Reprocessamento", "Confirma reprocessamento do arquivo?");
					cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> cd.close());
					cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) confirm -> {
						// Confirming sends the reprocess request and then reports success. The
						// notification is shown without checking any result from the service.
						reprocessar(item);
						showNotification("Solicitação de reprocessamento efetuada com sucesso");
						cd.close();
					});
				});
				return btn;
			})).setHeader("Rep").setFlexGrow(0).setWidth("80px");
		}

		crud.getGrid().addColumns(
				"nomeArquivo",
				"statusProcesso",
				"totalRegistros",
				"observacao"
		);
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<OportunidadeFile> & Serializable) item -> UIUtils.formatDateTime(item.getDataHoraImportacao()))).setHeader("Data/Hora");
		// Walks estruturaUsuario to usuario to nome for each row, so every row needs those links
		// present.
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<OportunidadeFile> & Serializable) item -> item.getEstruturaUsuario().getUsuario().getNome())).setHeader("Usuário");
		crud.getGrid().getColumnByKey("nomeArquivo").setWidth("300px");
		crud.getGrid().addComponentColumn((ValueProvider<OportunidadeFile, Component> & Serializable) item -> {
			Button b = UIUtils.createSmallButton("Download");
			// Rows with a null or empty URL get a hidden button.
			b.setVisible(item.getUrlArquivo() != null && !item.getUrlArquivo().isEmpty());
			b.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
				// The URL is captured before null is normalised to "". The null-to-empty step lets
				// the isEmpty check below run without a null test.
				String url = item.getUrlArquivo() == null ? "" : item.getUrlArquivo();
				if(item.getUrlArquivo() == null)
					item.setUrlArquivo("");

				if (item.getUrlArquivo().isEmpty())
					b.setVisible(false);
				else {
					// When the stored name has no extension, the extension taken from the URL is
					// appended as returned. This changes the item itself, so the dialog gets the
					// extended name.
					String ext = FileUtil.getExtension(item.getNomeArquivo());
					if(ext == null || ext.isEmpty()){
						ext = FileUtil.getExtension(item.getUrlArquivo());
						item.setNomeArquivo(item.getNomeArquivo()+ext);
					}
					dd.open(url, item.getNomeArquivo());
				}
			});
			return b;
		}).setHeader("Download");

		crud.getGrid().setColumnReorderingAllowed(true);
		// Adding and updating are hidden. Delete is shown only to masters and also carries the
		// OPORTUNIDADE_DELETE_FILE permission annotation.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(isMaster());

		// The crud form shows only the file name.
		crud.getCrudFormFactory().setVisibleProperties("nomeArquivo");

		crud.setCrudListener(new LazyCrudListener<>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<OportunidadeFile, Void> getDataProvider() {
				// Fetch and count both use the current user and filter text, so paging and the
				// total stay consistent. The count is narrowed from long to int.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<OportunidadeFile, Void> & Serializable) query ->
								os.getOportunidadeFile(getEu(), filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<OportunidadeFile, Void> & Serializable) query ->
								(int) os.countOportunidadeFile(getEu(), filter.getValue())
				);
			}

			@Override
			public OportunidadeFile add(OportunidadeFile opf) {
				// Never reached through the UI because the add button is hidden. It returns null.
				return null;
			}

			@Override
			public OportunidadeFile update(OportunidadeFile opf) {
				// Hands the item back unchanged. The update button is hidden.
				return opf;
			}

			@Override
			@HasPermissionMethod("OPORTUNIDADE_DELETE_FILE")
			public void delete(OportunidadeFile opf) {
				try {
					// Deletes by id within the user's estrutura. A failure is shown as an error
					// notification instead of being thrown, so the grid is not told the delete
					// failed.
					os.deletarOportunidadeFile(opf.getId(), getEu().getEstrutura());
				} catch (Exception e) {
					UIUtils.showError("Erro ao excluir arquivo " + e.getMessage());
				}
			}
		});

		// Each change to the filter text refreshes the grid, which re-runs both count and fetch
		// with the new value.
		filter.addValueChangeListener((HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> crud.refreshGrid());
		return crud;
	}

	// Passes the row item straight to the service. Used by the confirm handler in the reprocess
	// column.
	private void reprocessar(OportunidadeFile p) {
		os.reprocessar(p);
	}
}
