/*
 * Dialog for a client's attachments, with upload, listing, per-row download, deletion and a zip of
 * all files. The constructor checks the view permission first. Only then does init build and open
 * the dialog; otherwise just a notification is shown. Uploaded files wait in a temporary buffer
 * until Gravar saves them, clears the upload widget and the buffer, and reloads the grid through
 * povoa. povoa also refreshes lista, which both the grid and the zip download use.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteAnexo;
import br.com.quabedex.app.features.cliente.service.ClienteAnexoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import elemental.json.Json;

import java.util.List;

public class ClienteAnexoView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ClienteAnexoService clienteAnexoService;
	private final Cliente cliente;
	private Grid<ClienteAnexo> grid;
	private final EstruturaUsuario eu;
	/**
	 * Last list loaded by povoa; the zip download packs exactly these rows.
	 */
	private List<ClienteAnexo> lista;
	/**
	 * Created in init and shared by the zip button and every row's download button.
	 */
	private DownloadDialog dd;

	public ClienteAnexoView(Cliente cliente, EstruturaUsuario eu, ClienteAnexoService clienteAnexoService) {
		this.clienteAnexoService = clienteAnexoService;
		this.cliente = cliente;
		this.eu = eu;

		if (hasPermission("CLIENTE_ANEXO_VIEW")) {
			init();
		} else {
			UIUtils.showNotification("Você não tem Permissão para visualisar anexos");
		}
	}

	private void init() {
		dd = new DownloadDialog();
		setWidth("900px");
		TempFileMultiBuffer buffer = new TempFileMultiBuffer();
		Upload upload = new Upload(buffer);
		// Limits one upload batch to 30 files.
		upload.setMaxFiles(30);

		Button btnGravar = UIUtils.createSmallButton("Gravar", VaadinIcon.INBOX);
		btnGravar.addClickListener(e -> {
			// The save permission is checked on each click, separately from the view permission
			// that opened the dialog.
			if (!hasPermission("CLIENTE_ANEXO_SAVE")) {
				UIUtils.showNotification("Sem permissão para incluir novos arquivos.");
				return;
			}
			if (buffer.getFiles().size() <= 0) {
				UIUtils.showNotification("Não há arquivos para gravar.");
				return;
			}
			clienteAnexoService.save(cliente, eu, buffer);
			// Emptying the component's files property clears the widget's client-side file list.
			// Clearing the buffer stops the next Gravar from saving the same files again.
			upload.getElement().setPropertyJson("files", Json.createArray());
			buffer.clear();
			povoa();
		});

		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener(e -> this.close());

		Button btnDown = UIUtils.createButton("Baixar Todos", "Baixar todos os arquivos em ZIP");
		// Zips lista, so the archive matches the grid as of its last refresh.
		btnDown.addClickListener(e -> this.dd.open(this.clienteAnexoService.getZip(lista), "Cliente-anexo.zip", true));

		add(new VerticalContainer(upload, createGrid(), new FooterContainer(btnFechar, btnDown, btnGravar)));
		open();
	}

	private void povoa() {
		lista = clienteAnexoService.getAnexo(cliente);
		grid.setItems(lista);
	}

	private HorizontalContainer createGrid() {
		grid = new Grid<ClienteAnexo>(ClienteAnexo.class);
		// setColumns() with no names drops the columns generated from ClienteAnexo, so only the
		// columns added below appear.
		grid.setColumns();
		grid.setWidth("890px");

		// The trash column is added only for users with delete permission, and this is decided
		// once when the grid is built.
		if (hasPermission("CLIENTE_ANEXO_DELETE")) {
			grid.addColumn(new ComponentRenderer<>(eg -> {
				Button btn = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir anexo do cliente");
				btn.addClickListener(del -> {
					ConfirmationDialog cd = new ConfirmationDialog("Exclusão", "Confirma exclusão do anexo?");
					cd.getCancel().addClickListener(cancel -> cd.close());
					cd.getConfirm().addClickListener(conf -> {
						// On failure the error is shown, but the confirmation still closes and the
						// grid is reloaded.
						try {
							clienteAnexoService.delete(eg);
						} catch (Exception e) {
							UIUtils.showError("Erro ao excluir anexo " + e.getMessage());
						}
						cd.close();
						povoa();
					});
				});

				return btn;
			})).setFlexGrow(0).setWidth("50px");

		}

		grid.addColumn("nomeArquivo").setFlexGrow(0).setWidth("250px");

		grid.addColumn(new TextRenderer<>(
				item -> item.getDataHora().format(FormatDate.DATETIME_BR.toDTF())))
				.setFlexGrow(0).setWidth("180px");

		grid.addColumn(new TextRenderer<>(item -> item.getEstruturaUsuario().getUsuario().getNome()))
				.setFlexGrow(0).setWidth("180px").setHeader("Usuário");

		grid.addColumn(new ComponentRenderer<>(eg -> {
			Button b = UIUtils.createSmallButton("Download");
			// The download button is hidden for rows without a stored file hash.
			b.setVisible(eg.getHashArquivo() != null && !eg.getHashArquivo().isEmpty());
			b.addClickListener(e -> {
				// The download path is the hash plus the file name's extension. A hash that
				// already ends with that extension is used as it is.
				String extensao = FileUtil.getExtension(eg.getNomeArquivo());
				String url = eg.getHashArquivo().endsWith(extensao) ? eg.getHashArquivo()
						: eg.getHashArquivo() + extensao;
				dd.open(url, eg.getNomeArquivo());
			});
			return b;
		})).setFlexGrow(0).setWidth("150px");

		// Runs after grid is assigned, filling both the grid and lista before the dialog opens.
		povoa();

		return new HorizontalContainer(grid);
	}
}
