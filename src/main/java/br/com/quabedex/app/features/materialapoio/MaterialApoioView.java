/*
 * Vaadin page for listing, uploading, editing and deleting support-material records, built only
 * when the current user is authenticated. On attach, createContent builds an upload area, a
 * description field, a profile multi-select and a save button, placed above a lazy GridCrud whose
 * rows come from the service, paged and filtered by file name. The save button either updates the
 * selected record's description and profiles or uploads each buffered file as a new record;
 * refresh then resets the inputs and reloads the grid. The fields crud, ta, cbPerfil, upload and
 * mBuffer are assigned while building content and shared by the listeners, so refresh and save
 * depend on createContent having run first.
 */
package br.com.quabedex.app.features.materialapoio;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoio;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoioDTO;
import br.com.quabedex.app.features.materialapoio.service.MaterialApoioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "material-apoio", layout = MainLayout.class)
@PageTitle("Material de Apoio")
@RolesAllowed("MATERIAL_APOIO_VIEW")
public class MaterialApoioView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final MaterialApoioService materialApoioService;

	private GridCrud<MaterialApoioDTO> crud;
	private TextArea ta;
	private MultiComboBox<UsuarioPerfilEnum> cbPerfil;
	private Upload upload;
	/**
	 * Holds uploaded files until Salvar is pressed; save reads each file's stream from it and
	 * refresh empties it.
	 */
	private TempFileMultiBuffer mBuffer;

	@Autowired
	public MaterialApoioView(MaterialApoioService materialApoioService) {
		this.materialApoioService = materialApoioService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if(autenticado()) {
			setViewContent(createContent());
		}else {
			showNotification("Sem permissão");
		}
		
	}

	/**
	 * Setting the upload element's files property to an empty JSON array clears the file list
	 * shown in the browser, which clearing the buffer alone would not do.
	 */
	private void refresh() {
		upload.getElement().setPropertyJson("files", Json.createArray());
		mBuffer.clear();
		ta.clear();
		crud.refreshGrid();
		cbPerfil.clear();
		upload.setVisible(true);
	}

	private VerticalContainer createContent() {
		ta = new TextArea("Descrição");
		Button btnSave = UIUtils.createSmallButton("Salvar", VaadinIcon.UPLOAD, "Salvar arquivo");
		btnSave.setEnabled(hasPermission("MATERIAL_APOIO_SAVE"));
		btnSave.addClickListener((ComponentEventListener) e -> {
			// Only the first selected row is used, and the record is reloaded by id from the
			// service rather than taken from the grid DTO; with no selection ma is null and save
			// treats the click as a new upload.
			MaterialApoio ma = crud.getGrid().getSelectedItems().size() <= 0 ? null : materialApoioService.getById((crud.getGrid().getSelectedItems().iterator().next()).getId());
			// Collects enum names of the chosen profiles; with nothing chosen p stays empty, which
			// the combo label presents as allowing every profile.
			Set<String> p = new HashSet<>();
			boolean temmeuperfil = false;
			if (!cbPerfil.getValue().isEmpty()) {
				for (UsuarioPerfilEnum u : cbPerfil.getValue()) {
					if (u.equals(this.getEu().getUsuario().getPerfil())){
						temmeuperfil = true;
					}
					p.add(u.name());
				}
			}
			// Warn when the user's own profile is left out, since the record would become invisible to them
			if(!temmeuperfil && !cbPerfil.getValue().isEmpty() && !this.getEu().getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO)){
				// Users with the PROPRIETARIO profile and empty selections skip this dialog; here
				// save is called only from the confirm listener, so cancelling changes nothing.
				ConfirmationDialog cd = new ConfirmationDialog("Sem Perfil", "Seu perfil não está selecionado, vc não conseguirá visualizar este registro. Confirma?");
				cd.getCancel().addClickListener((ComponentEventListener) cancel -> {
					cd.close();
				});
				cd.getConfirm().addClickListener((ComponentEventListener) conf -> {
					save(ma, p);
					cd.close();
				});
			}else{
				save(ma, p);
			}
		});
		// The multi-select lists every UsuarioPerfilEnum constant and labels each by its name,
		// matching the names stored in p.
		cbPerfil = new MultiComboBox<>("Perfis Permitidos(Deixe em branco para todos)");
		cbPerfil.setItemLabelGenerator(Enum::name);
		cbPerfil.setItems(UsuarioPerfilEnum.values());
		VerticalContainer v = new VerticalContainer();
		v.setHeightFull();
		v.add(new HorizontalContainer(createUpload(), ta, cbPerfil, btnSave).setSpacingOn());
		v.add(createGrid());
		return v;
	}

	/**
	 * With no buffered files, a selected record gets its description and profiles overwritten and
	 * saved, while no selection only produces a warning; with buffered files, each one becomes its
	 * own upload sharing the same description and profiles, and the selection is ignored. Any
	 * exception stops the loop and shows its message, skipping refresh so the buffer and inputs
	 * keep their values.
	 */
	private void save(MaterialApoio ma, Set<String> p){
		// Joins the names with commas, e.g. {A, B} becomes "A,B" or "B,A" since HashSet order is
		// unspecified; an empty set yields an empty string.
		final String perfis = StringUtils.join(p, ",");
		if (mBuffer.getFiles().size() <= 0) {
			if (ma == null) {
				showNotification("Selecione pelo menos um arquivo para UPload.");
			} else {
				ma.setDescricao(ta.getValue());
				ma.setPerfis(perfis);
				materialApoioService.salvar(ma);
				showNotification("Salvo com sucesso");
				refresh();
			}
		} else {
			try {
				for (String file : mBuffer.getFiles()) {
						materialApoioService.upload(this.getEu(), file, ta.getValue(), perfis, mBuffer.getInputStream(file));
				}
				showNotification("Arquivo(s) inserido com sucesso");
				refresh();
				mBuffer.clear();
			} catch (Exception ex) {
				showNotification(ex.getMessage());
			}
		}
	}

	/**
	 * The upload writes straight into mBuffer and accepts up to 30 files; nothing is stored by the
	 * service until the save button runs.
	 */
	private Component createUpload() {
		mBuffer = new TempFileMultiBuffer();
		upload = new Upload(mBuffer);
		upload.setMaxFiles(30);
		upload.setDropLabel(new Span("Solte aqui"));
		upload.addFinishedListener((ComponentEventListener) e -> UIUtils.showNotification("Arquivo carregado, clique em Salvar"));
		upload.addFileRejectedListener((ComponentEventListener) event -> UIUtils.showNotification("Formato inválido, apenas .xlxs"));
		return upload;
	}

	private Component createGrid() {
		crud = new GridCrud<>(MaterialApoioDTO.class);
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome arquivo");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);
		// Calling setColumns with no arguments removes the columns generated from the bean class,
		// so only the columns added below are shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNomeArquivo()))).setHeader("Arquivo").setFlexGrow(0).setWidth("300px");
		// Upload dates are formatted with the DATE_BR pattern converted to a DateTimeFormatter.
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getDataUpload().format(FormatDate.DATE_BR.toDTF()))).setHeader("DATA").setFlexGrow(0).setWidth("150px");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getDescricao()))).setHeader("Descrição").setFlexGrow(0).setWidth("300px");
		// The download button appears only for rows with a non-blank hash; a click asks
		// StorageUtil for a signed URL for that hash in its bucket and shows it in a dialog as a
		// download link opening in a new tab.
		crud.getGrid().addComponentColumn((ValueProvider<MaterialApoioDTO, Button>) item -> {
			Button btn = UIUtils.createSmallButton("Download");
			btn.setVisible(item.getHashArquivo() != null && !item.getHashArquivo().isEmpty());
			btn.setVisible(item.getHashArquivo() != null && !item.getHashArquivo().isBlank());
			btn.addClickListener((ComponentEventListener) click -> {
				Dialog d = new Dialog();
				String url = StorageUtil.getUrlSign(item.getHashArquivo(), StorageUtil.BUCKET).getUrl();
				Anchor anchor = new Anchor(url);
				anchor.getElement().setAttribute("download", true);
				anchor.setText("Download");
				anchor.setTitle("Baixar arquivo");
				// An empty signed URL hides the link, leaving only the header and close button in
				// the dialog.
				anchor.setVisible(!url.isEmpty());
				anchor.setTarget("_blank");
				Button btnClose = UIUtils.createSmallButton("Fechar");
				btnClose.addClickListener((ComponentEventListener) close -> d.close());
				d.add(new VerticalContainer(UIUtils.createHeader("Arquivo pronto para Download"), anchor, btnClose));
				d.open();
			});
			return btn;
		}).setHeader("Download").setFlexGrow(0).setWidth("100px");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getLoginUsuario()))).setHeader("Usuário Upload").setFlexGrow(0).setWidth("200px");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getPerfis()))).setHeader("Perfis").setFlexGrow(0).setWidth("200px");
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// Records are created and edited only through the upload panel above, so the grid's add
		// and update buttons are hidden and the listener's add and update persist nothing.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		// Delete is offered only with the MATERIAL_APOIO_DELETE permission, which the delete
		// method also carries as an annotation.
		crud.getDeleteButton().setVisible(hasPermission("MATERIAL_APOIO_DELETE"));
		crud.setCrudListener(new LazyCrudListener<MaterialApoioDTO>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<MaterialApoioDTO, Void> getDataProvider() {
				// Both callbacks pass the current user and the filter text; the fetch turns the
				// query's offset and limit into an OffsetBasedPageRequest, and the count is
				// narrowed from long to int.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<MaterialApoioDTO, Void>) query -> materialApoioService
								.getByEstruturaAndNome(getEu(), filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<MaterialApoioDTO, Void>) query -> (int) materialApoioService.countByEstruturaAndNome(getEu(), filter.getValue()));
			}

			@Override
			public MaterialApoioDTO add(MaterialApoioDTO item) {
				return null;
			}

			@Override
			public MaterialApoioDTO update(MaterialApoioDTO item) {
				return null;
			}

			@Override
			@HasPermissionMethod("MATERIAL_APOIO_DELETE")
			public void delete(MaterialApoioDTO item) {
				materialApoioService.delete(item.getId());
			}
		});
		// Each filter change reloads the grid, running the count and fetch callbacks again with
		// the new text.
		filter.addValueChangeListener((HasValue.ValueChangeListener) e -> crud.refreshGrid());
		return crud;
	}

}
