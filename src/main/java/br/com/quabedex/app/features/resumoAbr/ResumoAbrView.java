/*
 * Route view with two cards and a grid. The single lookup cleans the typed number, checks its
 * length and shows the ResumoAbrService result or a no-information text. The batch card stores one
 * uploaded .xlsx in a temporary buffer, reads its first column into a set of numbers and hands it
 * to resumoAbrService.processar under the current EstruturaUsuario. It then resets the upload
 * state and refreshes the grid. The grid pages through the user's processed files with a name
 * filter, offers a download once a file URL exists, and allows deletion only.
 */
package br.com.quabedex.app.features.resumoAbr;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.resumoAbr.model.ResumoAbrDTO;
import br.com.quabedex.app.features.resumoAbr.model.ResumoAbrFile;
import br.com.quabedex.app.features.resumoAbr.service.ResumoAbrService;
import br.com.quabedex.app.features.shared.handle.HandlerExcel;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.TelefoneUtil;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

/**
 * "Consultar Portabilidade": looks up the carrier and porting date of one number, or of a .xlsx
 * list of numbers (first column) processed in the background into a spreadsheet to download.
 */
@Route(value = "oportunidade/portabilidade", layout = MainLayout.class)
@PageTitle("Consultar Portabilidade")
@RolesAllowed({"ABR_VIEW"})
public class ResumoAbrView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ResumoAbrService resumoAbrService;
	private String nomeArquivo = "";
	// The upload buffer and the file name are shared by the upload listeners and the Processar
	// button; an empty nomeArquivo means no file is waiting to be processed.
	private TempFileMultiBuffer mBuffer;
	// crud and dd are created in createContent and read later by listeners, so they must exist
	// before any button is clicked.
	private GridCrud<ResumoAbrFile> crud;
	private DownloadDialog dd;

	@Autowired
	public ResumoAbrView(ResumoAbrService resumoAbrService) {
		this.resumoAbrService = resumoAbrService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		// The content is built only when autenticado() is true, and it is rebuilt on every attach,
		// which replaces the buffer, grid and download dialog.
		if (autenticado()) {
			setViewContent(createContent());
		}
	}

	private Component createContent() {
		dd = new DownloadDialog();
		VerticalContainer v = new VerticalContainer();
		v.setHeight("100%");
		v.add(new HorizontalContainer(createConsulta(), createUpload()));
		v.add(createGrid());
		return v;
	}

	private VerticalContainer createConsulta() {
		TextField txtTelefone = new TextField("Telefone (DDD + número)");
		txtTelefone.setClearButtonVisible(true);
		Span resultado = new Span();
		Button consultar = UIUtils.createSmallButton("Consultar", VaadinIcon.SEARCH, "Consultar portabilidade");
		// The intersection cast makes the lambda serializable, so the view stays serializable; the
		// other listeners below are cast the same way.
		consultar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			String telefone = TelefoneUtil.normalize(txtTelefone.getValue());
			// The cleaned number must have 10 or 11 characters, that is a DDD plus an 8- or
			// 9-digit number; any other length is rejected before the service is called.
			if (telefone.length() < 10 || telefone.length() > 11) {
				UIUtils.showNotification("Telefone inválido, informe DDD + número");
				return;
			}
			try {
				ResumoAbrDTO rad = resumoAbrService.consultaIndividual(telefone);
				resultado.setText("Telefone: " + rad.getTelefone() + " - Operadora: " + rad.getOperadora()
						+ " - Portabilidade: " + rad.getPortabilidade());
			} catch (Exception ex) {
				// consultaIndividual fails when the number has no record or no carrier/date
				resultado.setText("Telefone: " + telefone + " - Sem Informações");
			}
		});

		VerticalContainer card = new VerticalContainer();
		card.setWidth("400px");
		card.setShadow(Shadow.S);
		card.add(UIUtils.createHeader("Consulta individual"));
		card.add(txtTelefone, resultado, new FooterContainer(consultar));
		return card;
	}

	private VerticalContainer createUpload() {
		mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		// One .xlsx at a time; a file of any other type triggers the rejected listener instead of
		// succeeded.
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".xlsx");
		upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) e -> {
			// Recording the name is what lets Processar go ahead; it stays empty until an upload
			// succeeds.
			nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});
		upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) event ->
				UIUtils.showNotification("Formato inválido, apenas .xlsx"));
		Button processar = UIUtils.createSmallButton("Processar", VaadinIcon.COGS, "Iniciar processamento");
		// The button is disabled on click and enabled again at the end of the listener, on every
		// path.
		processar.setDisableOnClick(true);
		processar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			if (nomeArquivo.isEmpty()) {
				UIUtils.showNotification("Selecione o arquivo.");
			} else {
				try {
					// Reading into a Set means a number repeated in the sheet is passed only once.
					Set<String> telefones = new HandlerExcel().getValueFirstColumn(mBuffer.getInputStream());
					resumoAbrService.processar(getEu(), telefones, nomeArquivo);
					UIUtils.showProcessNotification();
				} catch (Exception ex) {
					// A failure shows its message, and the reset steps below still run, so the
					// file must be uploaded again.
					showNotification(ex.getMessage());
				}
				// Clears the file list shown by the Upload component, clears the buffer and resets
				// nomeArquivo, so the next click needs a new upload; the grid refresh shows the
				// file record created by processar.
				upload.getElement().setPropertyJson("files", Json.createArray());
				crud.refreshGrid();
				mBuffer.clear();
				nomeArquivo = "";
			}
			processar.setEnabled(true);
		});

		VerticalContainer card = new VerticalContainer();
		card.setWidth("310px");
		card.setShadow(Shadow.S);
		card.add(UIUtils.createHeader("Consulta em lote (.xlsx, números na 1ª coluna)"));
		card.add(upload, new FooterContainer(processar));
		return card;
	}

	private GridCrud<ResumoAbrFile> createGrid() {
		crud = new GridCrud<>(ResumoAbrFile.class);
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);

		// setColumns() with no arguments removes the columns generated from the bean, so only the
		// ones added below are shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumns("nomeArquivo", "statusProcesso", "totalRegistros", "observacao");
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<ResumoAbrFile> & Serializable) item -> UIUtils.formatDateTime(item.getDataHoraImportacao()))).setHeader("Data/Hora");
		// The Usuário column reads estruturaUsuario.usuario.nome for each row.
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<ResumoAbrFile> & Serializable) item -> item.getEstruturaUsuario().getUsuario().getNome())).setHeader("Usuário");
		crud.getGrid().getColumnByKey("nomeArquivo").setWidth("300px");
		crud.getGrid().addComponentColumn((ValueProvider<ResumoAbrFile, Component> & Serializable) item -> {
			Button b = UIUtils.createSmallButton("Download");
			// The button is shown only when a non-empty file URL exists.
			b.setVisible(item.getUrlArquivo() != null && !item.getUrlArquivo().isEmpty());
			b.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
				String nome = item.getNomeArquivo();
				String ext = FileUtil.getExtension(nome);
				// When the stored name has no extension, the extension taken from the URL is
				// appended, so the downloaded file keeps its type.
				if (ext == null || ext.isEmpty())
					nome = nome + FileUtil.getExtension(item.getUrlArquivo());
				dd.open(item.getUrlArquivo(), nome);
			});
			return b;
		}).setHeader("Download");

		// Add and update are hidden, and the CRUD form shows only nomeArquivo, so only deletion is
		// offered.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getCrudFormFactory().setVisibleProperties("nomeArquivo");

		crud.setCrudListener(new LazyCrudListener<>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ResumoAbrFile, Void> getDataProvider() {
				// Fetch and count use the same user and filter, so the number of rows matches the
				// pages; OffsetBasedPageRequest turns the grid's offset and limit into a Pageable,
				// and the count is narrowed to int.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<ResumoAbrFile, Void> & Serializable) query ->
								resumoAbrService.listFiles(getEu(), getFiltro(filter), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<ResumoAbrFile, Void> & Serializable) query ->
								(int) resumoAbrService.count(getEu(), getFiltro(filter)));
			}

			@Override
			public ResumoAbrFile add(ResumoAbrFile raf) {
				// Adding is not supported, so nothing is created.
				return null;
			}

			@Override
			public ResumoAbrFile update(ResumoAbrFile raf) {
				// Updating hands back the row unchanged, without saving.
				return raf;
			}

			// Deletion requires the ABR_DELETE_FILE permission, and a failure is shown as an error
			// message instead of being propagated.
			@Override
			@HasPermissionMethod("ABR_DELETE_FILE")
			public void delete(ResumoAbrFile raf) {
				try {
					resumoAbrService.deleteFile(raf);
				} catch (Exception e) {
					UIUtils.showError("Erro ao excluir arquivo " + e.getMessage());
				}
			}
		});

		// Each change to the filter reloads the grid, which runs both the count and the fetch
		// again.
		filter.addValueChangeListener((HasValue.ValueChangeListener<? super AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> crud.refreshGrid());
		return crud;
	}

	private String getFiltro(TextField filter) {
		// A null value becomes "", so the service always gets a non-null filter.
		return filter.getValue() == null ? "" : filter.getValue();
	}
}
