/*
 * Shows a dialog where a user uploads, lists, downloads and deletes the attachments of one
 * CobrancaAssinatura. init builds the upload area, grid and buttons. povoa reloads lista from the
 * service and feeds it to the grid. Saving and deleting both end with povoa, so lista matches the
 * grid after each change, and getZip packs that list into one archive.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinaturaAnexo;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaAnexoService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import elemental.json.Json;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CobrancaAssinaturaAnexoView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final CobrancaAssinaturaAnexoService service;
	private final EstruturaUsuario eu;
	private final CobrancaAssinatura cobrancaAssinatura;

	private List<CobrancaAssinaturaAnexo> lista;

	private Grid<CobrancaAssinaturaAnexo> grid;
	private DownloadDialog exportDialog;

	public CobrancaAssinaturaAnexoView(final CobrancaAssinaturaAnexoService service, final EstruturaUsuario eu, final CobrancaAssinatura cobrancaAssinatura) {
		this.service = service;
		this.cobrancaAssinatura = cobrancaAssinatura;
		this.eu = eu;
		// Without the view permission, nothing is built or opened; the user only sees a
		// notification and the dialog stays closed.
		if (hasPermission("ASSINATURA_ANEXO_VIEW")) {
			init();
		} else {
			UIUtils.showNotification("Você não tem Permissão para visualisar anexos");
		}

	}

	/**
	 * Streams each attachment in lista from storage into a temporary zip under /tmp, then reads
	 * the finished archive into memory and deletes the local file. It uploads the bytes under a
	 * fresh UUID name and returns what StorageUtil gives back, which the click handler passes to
	 * DownloadDialog.open. Any failure becomes a BusinessException carrying the original message.
	 */
	private String getZip() {
		File zipFile = new File("/tmp/" + HashUtil.getUUI() + ".zip");
		try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
			int ind = 0;
			for (CobrancaAssinaturaAnexo pa : lista) {
				ind++;
				try (InputStream is = StorageUtil.getObject(pa.getHashArquivo())) {
					// The running index prefix keeps entry names distinct when two attachments
					// share a name, since ZipOutputStream rejects duplicate entries. For example,
					// two files named alike become entries starting with 1- and 2-.
					ZipEntry ze = new ZipEntry(ind + "-" + StringUtil.normalize(pa.getNomeArquivo()));
					zos.putNextEntry(ze);

					byte[] bytes = new byte[1024];
					for (int count = is.read(bytes); count > -1; count = is.read(bytes)) {
						zos.write(bytes, 0, count);
					}

					zos.closeEntry();
				}
			}
			// The stream must be closed before readAllBytes so that the zip's central directory is
			// written to disk.
			zos.close();

			byte[] fileContent = Files.readAllBytes(zipFile.toPath());
			zipFile.delete();
			return StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".zip", fileContent);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		} finally {
			zipFile.delete();
		}
	}

	private void init() {
		exportDialog = new DownloadDialog();
		setWidth("910px");
		// Holds uploaded files until Gravar is pressed, up to 30 per batch as set on the Upload
		// below.
		TempFileMultiBuffer buffer = new TempFileMultiBuffer();
		Upload upload = new Upload(buffer);
		upload.setMaxFiles(30);
		Button btnDown = UIUtils.createButton("Baixar Todos", "Baixar todos os arquivos em ZIP");
		// The zip is built and uploaded again on each click, from the list currently shown in the
		// grid.
		btnDown.addClickListener(e -> exportDialog.open(getZip(), "Cobranca-assinatura-anexo.zip", true));

		Button btnGravar = UIUtils.createSmallButton("Gravar", VaadinIcon.INBOX, "Salvar registro");
		// Save permission is checked on click, so users without it still see the upload area but
		// cannot store anything.
		btnGravar.addClickListener(e -> {
			if (!hasPermission("ASSINATURA_ANEXO_SAVE")) {
				UIUtils.showNotification("Sem permissão para incluir novos arquivos.");
				return;
			}
			if (buffer.getFiles().size() <= 0) {
				UIUtils.showNotification("Não há arquivos para gravar.");
				return;
			}
			service.save(cobrancaAssinatura, eu, buffer);
			// Clearing both the client-side file list and the buffer stops the same files from
			// being saved again on the next click.
			upload.getElement().setPropertyJson("files", Json.createArray());
			buffer.clear();
			povoa();
		});
		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
		btnFechar.addClickListener(e -> close());

		add(new VerticalContainer(upload, createGrid(), new FooterContainer(btnFechar, btnDown, btnGravar)));
		open();
	}

	private void povoa() {
		lista = service.getByCobrancaAssinatura(cobrancaAssinatura);
		grid.setItems(lista);
	}

	private HorizontalContainer createGrid() {
		grid = new Grid<>(CobrancaAssinaturaAnexo.class);
		// Removes the columns Grid generates from the bean's properties, leaving only the ones
		// added below.
		grid.setColumns();
		grid.setWidth("860px");
		// The delete column exists only for users with ASSINATURA_ANEXO_DELETE. Deletion waits for
		// confirmation, then the grid is reloaded.
		if (hasPermission("ASSINATURA_ANEXO_DELETE")) {
			grid.addColumn(new ComponentRenderer<>(eg -> {
				Button btn = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir anexo");
				btn.addClickListener(e -> {
					ConfirmationDialog cd = new ConfirmationDialog("Exclusão", "Confirma exclusão do anexo?");
					cd.getCancel().addClickListener(cancel -> cd.close());
					cd.getConfirm().addClickListener(conf -> {
						service.delete(eg);
						cd.close();
						povoa();
					});
				});
				return btn;
			})).setFlexGrow(0).setWidth("50px");
		}
		grid.addColumn(new ComponentRenderer<>(e -> UIUtils.createBreakWrapSpan(e.getNomeArquivo()))).setHeader("Nome Arquivo").setFlexGrow(0).setWidth("200px");
		grid.addColumn(new TextRenderer<>(p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setFlexGrow(0).setWidth("180px").setHeader("Data/Hora");
		grid.addColumn(new ComponentRenderer<>(e -> {
			return UIUtils.createBreakWrapSpan(e.getEstruturaUsuario().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("160px");

		grid.addColumn(new ComponentRenderer<>(eg -> {
			Button b = UIUtils.createSmallButton("Download");
			// Rows without a stored hash get a hidden button, since there is no stored file to
			// fetch.
			b.setVisible(eg.getHashArquivo() != null && !eg.getHashArquivo().isEmpty());
			b.addClickListener(e -> exportDialog.open(eg.getHashArquivo(), eg.getNomeArquivo()));
			return b;
		})).setFlexGrow(0).setWidth("120px").setHeader("Baixar");

		povoa();

		return new HorizontalContainer(grid);
	}

}
