/*
 * A dialog that shows one user's attachments in a grid, saves uploaded files and offers delete and
 * download actions. The constructor checks the view permission, and only then does init build the
 * content and open the dialog. Uploaded files collect in a temporary buffer shared by the Upload
 * and the Gravar button until they are saved. Saving and deleting both call povoa, which reloads
 * the whole list from the service. createGrid assigns grid before calling povoa, so it must run
 * before any refresh.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioAnexo;
import br.com.quabedex.app.features.usuario.service.UsuarioAnexoService;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import elemental.json.Json;

public class UsuarioAnexoView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final UsuarioAnexoService usuarioAnexoService;
	private final Usuario usuario;
	private Grid<UsuarioAnexo> grid;
	private final EstruturaUsuario eu;
	/**
	 * Created in init and used by the download buttons. It stays null when the view permission is
	 * missing.
	 */
	private DownloadDialog dd;

	public UsuarioAnexoView(Usuario usuario, EstruturaUsuario eu, UsuarioAnexoService usuarioAnexoService) {
		this.usuarioAnexoService = usuarioAnexoService;
		this.usuario = usuario;
		this.eu = eu;

		// Without this permission init never runs, so the dialog gets no content, is never opened,
		// and grid and dd stay null.
		if (hasPermission("USUARIO_ANEXO_VIEW")) {
			init();
		} else {
			UIUtils.showNotification("Você não tem Permissão para visualisar anexos");
		}

	}

	private void init() {
		dd = new DownloadDialog();
		setWidth("900px");

		// Holds every file the Upload receives until Gravar saves it. The click listener below
		// reads and clears it.
		TempFileMultiBuffer buffer = new TempFileMultiBuffer();

		Upload upload = new Upload(buffer);
		upload.setMaxFiles(30);
		Button btnGravar = UIUtils.createSmallButton("Gravar", VaadinIcon.INBOX);
		btnGravar.addClickListener(e -> {
			// Only saving is gated by this permission, and it is checked on each click, so files
			// can still be uploaded into the buffer without it.
			if (!hasPermission("USUARIO_ANEXO_SAVE")) {
				UIUtils.showNotification("Sem permissão para incluir novos arquivos.");
				return;
			}
			if (buffer.getFiles().isEmpty()) {
				UIUtils.showNotification("Não há arquivos para gravar.");
				return;
			}
			// The order matters: persist first, then reset the client file list and the buffer so
			// the same files are not saved twice, then reload the grid.
			usuarioAnexoService.save(usuario, eu, buffer);
			upload.getElement().setPropertyJson("files", Json.createArray());
			buffer.clear();
			povoa();
		});
		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener(e -> {
			this.close();
		});

		// createGrid already fills the grid through povoa, so the list is loaded before open shows
		// the dialog.
		add(new VerticalContainer(upload,createGrid(), new HorizontalContainer(btnFechar,btnGravar).setHorizontalAlign(FlexComponent.JustifyContentMode.BETWEEN)));
		this.open();
	}

	

	private void povoa() {
		// Each call replaces the data provider with a freshly fetched list instead of updating the
		// old one.
		grid.setDataProvider(new ListDataProvider<>(usuarioAnexoService.getAnexo(usuario)));
	}

	private HorizontalContainer createGrid() {
		grid = new Grid<>(UsuarioAnexo.class);
		// Calling setColumns with no arguments drops the columns generated from the bean, so only
		// the columns added below appear.
		grid.setColumns();
		grid.setWidth("890px");
		// The delete column is added only if the permission holds when the grid is built. It is
		// not re-checked per click.
		if (hasPermission("USUARIO_ANEXO_DELETE")) {
			grid.addColumn(new ComponentRenderer<>(eg -> {
				Button btn = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir anexo do usuário");
				btn.addClickListener(del -> {
					ConfirmationDialog cd = new ConfirmationDialog("Exclusão", "Confirma exclusão do anexo?");
					cd.getCancel().addClickListener(cancel -> {
						cd.close();
					});
					cd.getConfirm().addClickListener(conf -> {
						try {
							// If the delete throws, an error is shown, but the confirmation still
							// closes and the grid is reloaded.
							usuarioAnexoService.delete(eg);
						} catch (Exception e) {
							UIUtils.showError("Erro ao excluir anexo do usuario " + e.getMessage());
						}
						cd.close();
						povoa();
					});
				});
				return btn;
			})).setFlexGrow(0).setWidth("50px");
		}

		grid.addColumn("nomeArquivo").setFlexGrow(0).setWidth("250px");
		// The timestamp is formatted with the DateTimeFormatter built from FormatDate.DATETIME_BR.
		grid.addColumn(new TextRenderer<>(p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF())))
				.setFlexGrow(0).setWidth("180px");
		grid.addColumn(new TextRenderer<>(p -> {
			// Shows the name of the user reached through the attachment's EstruturaUsuario.
			return p.getEstruturaUsuario().getUsuario().getNome();
		})).setFlexGrow(0).setWidth("180px").setHeader("Usuário");
		grid.addColumn(new ComponentRenderer<Button, UsuarioAnexo>(eg -> {
			Button b = UIUtils.createSmallButton("Download");
			// The button is hidden when the hash is null or empty. For example, a hash of "" gives
			// an invisible button.
			b.setVisible(eg.getHashArquivo() != null && !eg.getHashArquivo().isEmpty());
			b.addClickListener(e -> {
				String extensao = FileUtil.getExtension(eg.getNomeArquivo());
				// The first argument is the hash followed by whatever FileUtil.getExtension
				// returns for the stored file name. The second is the file name itself.
				dd.open(eg.getHashArquivo() + extensao, eg.getNomeArquivo());
			});
			return b;
		})).setFlexGrow(0).setWidth("150px");

		povoa();
		return new HorizontalContainer(grid);
	}

}
