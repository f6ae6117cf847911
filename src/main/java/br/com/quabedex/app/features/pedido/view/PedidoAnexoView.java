package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAnexo;
import br.com.quabedex.app.features.pedido.service.PedidoAnexoService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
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

public class PedidoAnexoView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final PedidoAnexoService pedidoAnexoService;
	private final Pedido pedido;
	private Grid<PedidoAnexo> grid;
	private final EstruturaUsuario eu;
	/**
	 * Created in init and shared by the single-file and ZIP download buttons.
	 */
	private DownloadDialog dd;
	/**
	 * Holds the attachments last loaded by povoa. getZip reads this, so the ZIP matches what the
	 * grid shows.
	 */
	private List<PedidoAnexo> lista;

	public PedidoAnexoView(Pedido pedido, EstruturaUsuario eu, PedidoAnexoService pedidoAnexoService) {
		this.pedidoAnexoService = pedidoAnexoService;
		this.pedido = pedido;
		this.eu = eu;
		
		// Without the view permission, init never runs, so the dialog is neither built nor opened
		// and only a notification appears.
		if (hasPermission("PEDIDO_ANEXOS_VIEW"))
			init();
		else
			UIUtils.showNotification("Você não tem Permissão para visualisar anexos");
	}

	// Gera um ZIP com todos os anexos da lista, envia ao storage e devolve o nome do objeto
	private String getZip() {
		try {

			// A random UUID name keeps ZIPs built at the same time from overwriting each other in
			// the shared temp directory.
			File zipFile = new File("/tmp/" + HashUtil.getUUI() + ".zip");
			try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {

				// The counter prefix keeps entry names unique. Two attachments both named "a.pdf"
				// become "1-a.pdf" and "2-a.pdf", because ZipOutputStream rejects a duplicate
				// entry name.
				int ind = 0;
				for (PedidoAnexo pa : lista) {
					ind++;
					try (InputStream is = StorageUtil.getObject(getArquivo(pa))) {
						zos.putNextEntry(new ZipEntry(ind + "-" + StringUtil.normalize(pa.getNomeArquivo())));
						byte[] bytes = new byte[1024];
						// Copies the stored object in 1024-byte chunks until read returns -1 at
						// end of stream.
						for (int count = is.read(bytes); count > -1; count = is.read(bytes))
							zos.write(bytes, 0, count);
					}
					zos.closeEntry();
				}
				// The stream must be closed before reading the file back, because closing writes
				// the ZIP central directory. Without it the bytes read would be an incomplete
				// archive.
				zos.close();
				byte[] fileContent = Files.readAllBytes(zipFile.toPath());
				// The archive is uploaded again under a fresh UUID name, and the name returned by
				// the storage call is what the download dialog opens.
				return StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".zip", fileContent);
			} finally {
				// Removes the local temp file whether the upload succeeded or failed.
				zipFile.delete();
			}

		} catch (Exception e) {
			// Any I/O or storage failure reaches the caller as a BusinessException that carries
			// only the original message.
			throw new BusinessException(e.getMessage());
		}
	}

	private void init() {
		dd = new DownloadDialog();

		setWidth("910px");

		// Holds the uploaded files on the server until "Gravar" saves them and clears the buffer.
		TempFileMultiBuffer buffer = new TempFileMultiBuffer();
		Upload upload = new Upload(buffer);
		upload.setMaxFiles(30);

		Button btnDown = UIUtils.createButton("Baixar Todos", "Baixar todos os arquivos em ZIP");
		// The ZIP is built on each click, so it includes attachments saved since the dialog
		// opened.
		btnDown.addClickListener(e -> dd.open(this.getZip(), "Atividade-anexo.zip", true));

		Button btnGravar = UIUtils.createSmallButton("Gravar", VaadinIcon.INBOX, "Salvar registro");
		btnGravar.addClickListener(e -> {
			// The save permission is checked at click time, so the button is shown even to users
			// who cannot save.
			if (!hasPermission("PEDIDO_ANEXOS_SAVE")) {
				UIUtils.showNotification("Sem permissão para incluir novos arquivos.");
				return;
			}

			if (buffer.getFiles().size() <= 0) {
				UIUtils.showNotification("Não há arquivos para gravar.");
				return;
			}

			pedidoAnexoService.save(pedido, eu, buffer);
			// Emptying the "files" property clears the client's list of finished uploads, and
			// buffer.clear drops the server copies, so the next save does not store them again.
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
		lista = pedidoAnexoService.getAnexo(pedido);
		grid.setItems(lista);
	}

	private HorizontalContainer createGrid() {
		grid = new Grid<>(PedidoAnexo.class);
		// Calling setColumns with no arguments removes the columns generated from PedidoAnexo's
		// properties, leaving only the ones added below.
		grid.setColumns();
		grid.setWidth("860px");

		// The delete column exists only for users holding the delete permission.
		if (hasPermission("PEDIDO_ANEXOS_DELETE")) {
			Column<PedidoAnexo> colAc = grid.addColumn(new ComponentRenderer<>(eg -> {
				Button btn = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir anexo");
				btn.addClickListener(del -> {
					ConfirmationDialog cd = new ConfirmationDialog("Exclusão", "Confirma exclusão do anexo?");
					cd.getCancel().addClickListener(cancel -> cd.close());
					cd.getConfirm().addClickListener(conf -> {
						try {
							// If the delete fails, the error is shown, but the confirmation still
							// closes and the grid still reloads.
							pedidoAnexoService.delete(eg, getEu(), true);
						} catch (Exception e) {
							UIUtils.showError("Erro ao excluir anexo " + e.getMessage());
						}
						cd.close();
						povoa();
					});
				});
				return btn;
			}));
			colAc.setFlexGrow(0).setWidth("50px");
		}

		grid.addColumn(new TextRenderer<>(p -> p.getPedido().getNumero())).setFlexGrow(0).setWidth("120px")
				.setHeader("Numero");

		grid.addColumn(new ComponentRenderer<>(pa -> UIUtils.createBreakWrapSpan(pa.getNomeArquivo())))
				.setHeader("Nome Arquivo").setFlexGrow(0).setWidth("200px");

		grid.addColumn(new TextRenderer<>(p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setFlexGrow(0)
				.setWidth("180px").setHeader("Data/Hora");

		grid.addColumn(new ComponentRenderer<>(
				pa -> UIUtils.createBreakWrapSpan(pa.getEstruturaUsuario().getUsuario().getNome())))
				.setHeader("Usuário").setFlexGrow(0).setWidth("160px");

		grid.addColumn(new ComponentRenderer<>(eg -> {
			Button b = UIUtils.createSmallButton("Download");
			// Rows with a null or empty hash have no stored file, so their download button is
			// hidden.
			b.setVisible(eg.getHashArquivo() != null && !eg.getHashArquivo().isEmpty());
			b.addClickListener(e -> dd.open(getArquivo(eg), eg.getNomeArquivo()));
			return b;
		})).setFlexGrow(0).setWidth("120px").setHeader("Baixar");

		// This must run after the grid is assigned above, because povoa calls grid.setItems.
		povoa();
		return new HorizontalContainer(grid);
	}

	// Monta o nome do objeto no storage; se não existir, tenta a extensão em maiúsculas e em minúsculas
	private String getArquivo(PedidoAnexo pa) {
		// For a hash "abc" and an extension "Pdf", the first candidate is "abcPdf" unless the hash
		// already contains "Pdf". If storage lacks that name, "abcPDF" is tried and then "abcpdf".
		// When none of them exist, the first candidate is returned.
		String extensao = FileUtil.getExtension(pa.getNomeArquivo());
		String arquivo;

		// A null hash yields an empty name, which then goes on to the storage existence checks.
		if (pa.getHashArquivo() == null)
			arquivo = "";
		else if (pa.getHashArquivo().contains(extensao))
			arquivo = pa.getHashArquivo();
		else
			arquivo = pa.getHashArquivo() + extensao;

		if (!StorageUtil.haveObject(arquivo)) {
			if (StorageUtil.haveObject(pa.getHashArquivo() + extensao.toUpperCase()))
				arquivo = pa.getHashArquivo() + extensao.toUpperCase();
			else if (StorageUtil.haveObject(pa.getHashArquivo() + extensao.toLowerCase()))
				arquivo = pa.getHashArquivo() + extensao.toLowerCase();
		}

		return arquivo;
	}
}
