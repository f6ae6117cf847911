/*
 * Vaadin panel that maps the header columns of an uploaded .xlsx onto a list of expected import
 * columns. A successful upload stores the file in a TempFileMultiBuffer and reads the first row of
 * its first sheet into gridArquivo. Vincular moves the selected file column onto the selected
 * expected column, copying its name and cell index. Desvincular moves it back. Callers read the
 * mapping through getPosicoes, getPositionByName and isValido, read the file through getContent,
 * and attach their own listeners to btnConfirmar and btnFechar.
 */
package br.com.quabedex.app.components.importacao;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.TextRenderer;

import elemental.json.Json;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportacaoExcel extends HorizontalContainer {
	private static final long serialVersionUID = 1L;

	/**
	 * The caller's list is kept as given and mutated in place, so the caller sees links through
	 * its own references.
	 */
	private final List<ImportacaoColunas> colunas;
	/**
	 * File header columns not yet linked; set only when a non-empty upload is read.
	 */
	private List<ImportacaoColunas> colunasArquivo;

	private String nomeArquivo;

	private TempFileMultiBuffer mBuffer;
	private Grid<ImportacaoColunas> gridColunas;
	private Grid<ImportacaoColunas> gridArquivo;
	private Button btnConfirmar;
	private Button btnFechar;
	private Upload upload;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	/**
	 * Unlinked columns map to null, and a repeated name keeps the last entry: [cpf at 2, nome
	 * unlinked] gives {cpf=2, nome=null}.
	 */
	public HashMap<String, Integer> getPosicoes() {
		HashMap<String, Integer> hm = new HashMap<>();
		for (ImportacaoColunas ic : colunas) {
			hm.put(ic.getNome(), ic.getPosicao());
		}
		return hm;
	}

	public List<ImportacaoColunas> getColunas() {
		return colunas;
	}

	/**
	 * Returns the first match, and null both when the name is absent and when the column is
	 * unlinked.
	 */
	public Integer getPositionByName(String nome) {
		for (ImportacaoColunas item : colunas) {
			if (item.getNome().equals(nome))
				return item.getPosicao();
		}
		return null;
	}

	public Button getBtnConfirmar() {
		return btnConfirmar;
	}

	public Button getBtnFechar() {
		return btnFechar;
	}

	public InputStream getContent() {
		return mBuffer.getInputStream();
	}

	public ImportacaoExcel(List<ImportacaoColunas> colunas) {
		super();
		this.colunas = colunas;
		create();
	}

	private void create() {
		setWidth("900px");
		setHeightFull();
		setHeight("600px");
		UIUtils.createHeader("Importação");

		gridColunas = new Grid<>(ImportacaoColunas.class);
		// With no arguments, setColumns drops the columns generated from bean properties, so only
		// the columns added below appear.
		gridColunas.setColumns();
		gridColunas.setHeight("450px");
		gridColunas.addColumn("nome").setHeader("Coluna").setFlexGrow(0).setWidth("220px");
		gridColunas.addColumn(new TextRenderer<>(col -> col.getObrigatoria() ? "Sim" : "Não")).setHeader("OBR").setFlexGrow(0).setWidth("80px");
		gridColunas.addColumn("colunaVinculada").setHeader("Link").setFlexGrow(0).setWidth("200px");
		gridColunas.addThemeVariants(GridVariant.LUMO_COMPACT);

		gridArquivo = new Grid<>(ImportacaoColunas.class);
		gridArquivo.setColumns();
		gridArquivo.setHeight("450px");
		gridArquivo.addColumn("nome").setHeader("Coluna");

		btnConfirmar = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK, "Iniciar importação");
		btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar");
		// Nothing in this class makes it visible; that is left to the caller.
		btnFechar.setVisible(false);

		VerticalContainer direita = new VerticalContainer();
		direita.add(UIUtils.createSmallSpan("Colunas importação"), gridColunas);
		direita.setWidth("430px");

		VerticalContainer meio = new VerticalContainer();
		meio.add(UIUtils.createSmallSpan(""), createButtonLink(), createButtonUnlink(), createButtonLimpar(), btnFechar, btnConfirmar, createUpload());
		meio.setWidth("130px");

		VerticalContainer esquerda = new VerticalContainer();
		esquerda.add(UIUtils.createSmallSpan("Colunas Arquivo"), gridArquivo);
		esquerda.setWidth("300px");

		add(direita, meio, esquerda);
		refreshGrid();
	}

	public void refreshGrid() {
		gridColunas.setItems(colunas);
	}

	private Button createButtonLimpar() {
		Button btnClear = UIUtils.createSmallButton("Limpar", VaadinIcon.RECYCLE, "Limpar colunas");
		// setColunasArquivo clears every link and rereads the header from the buffer, restoring
		// the full file column list.
		btnClear.addClickListener(e -> setColunasArquivo());
		return btnClear;
	}

	/**
	 * Resets only the expected side; gridArquivo is untouched, so callers pair this with a reread
	 * of the file.
	 */
	private void limpar() {
		colunas.forEach(i -> {
			i.setColunaVinculada(null);
			i.setPosicao(null);
		});
		gridColunas.getDataProvider().refreshAll();
	}

	private Button createButtonLink() {
		Button btnLink = UIUtils.createSmallButton("Vincular", VaadinIcon.LINK, "Vincular colunas");
		btnLink.addClickListener(e -> {
			// Only the first selected item of each grid is used.
			if (gridColunas.getSelectedItems().size() > 0 && gridArquivo.getSelectedItems().size() > 0) {
				if (gridColunas.getSelectedItems().iterator().next().getColunaVinculada() != null) {
					UIUtils.showNotification("Esta coluna ja esta vinculada, desvincule-a para utiliza-la");
					return;
				}
				ImportacaoColunas campoArquivo = gridArquivo.getSelectedItems().iterator().next();
				colunas.forEach(item -> {
					// ImportacaoColunas does not override equals, so this matches the selected
					// object by identity.
					if (item.equals(gridColunas.getSelectedItems().iterator().next())) {
						item.setColunaVinculada(campoArquivo.getNome());
						item.setPosicao(gridArquivo.getSelectedItems().iterator().next().getPosicao());
						gridColunas.getDataProvider().refreshItem(item);
					}
				});
				// Removing the file column keeps each file column linked to at most one expected
				// column. refreshAll is needed because the list behind the grid changed in place.
				colunasArquivo.remove(campoArquivo);
				gridArquivo.getDataProvider().refreshAll();
				gridArquivo.deselect(campoArquivo);
			} else {
				UIUtils.showNotification("Selecione as colunas");
			}
		});
		return btnLink;
	}

	private Button createButtonUnlink() {
		Button btnUnlink = UIUtils.createSmallButton("Desvincular", VaadinIcon.UNLINK, "Desvincular coluna");
		btnUnlink.addClickListener(e -> {
			if (gridColunas.getSelectedItems().size() > 0) {
				if (gridColunas.getSelectedItems().iterator().next().getColunaVinculada() == null) {
					UIUtils.showNotification("Esta coluna não esta vinculada");
					return;
				}
				// The file column is rebuilt from the stored name and position and appended at the
				// end, so the list order can differ from the sheet order.
				colunasArquivo.add(new ImportacaoColunas(gridColunas.getSelectedItems().iterator().next().getColunaVinculada(), Boolean.TRUE, gridColunas.getSelectedItems().iterator().next().getPosicao()));
				gridColunas.getSelectedItems().iterator().next().setColunaVinculada(null);
				gridColunas.getSelectedItems().iterator().next().setPosicao(null);
				gridColunas.getDataProvider().refreshAll();
				gridArquivo.getDataProvider().refreshAll();
			} else {
				UIUtils.showNotification("Selecione a coluna");
			}
		});
		return btnUnlink;
	}

	private Upload createUpload() {
		mBuffer = new TempFileMultiBuffer();
		upload = new Upload(mBuffer);
		upload.setMaxFiles(1);
		upload.setDropAllowed(false);
		upload.setUploadButton(UIUtils.createSmallButton("Upload Arquivo"));
		upload.setAcceptedFileTypes(".xlsx");
		upload.addSucceededListener(e -> {
			// Each successful upload rereads the header and drops all existing links.
			nomeArquivo = e.getFileName();
			setColunasArquivo();
		});
		upload.addFileRejectedListener(event -> UIUtils.showNotification("Formato inválido, apenas .xlxs"));
		return upload;
	}

	public void clear() {
		// Emptying the client-side files list lets the user pick another file, which
		// setMaxFiles(1) would otherwise block.
		upload.getElement().setPropertyJson("files", Json.createArray());
		mBuffer.clear();
		limpar();
	}

	private void setColunasArquivo() {
		limpar();
		InputStream is = null;
		Workbook xls = null;
		try {
			// With no uploaded content the file grid is emptied and colunasArquivo keeps its
			// previous value.
			if (mBuffer.getInputStream() == null || mBuffer.getInputStream().available() <= 0) {
				gridArquivo.setItems(new ArrayList<ImportacaoColunas>());
				return;
			}
			is = mBuffer.getInputStream();
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheetAt(0);
			// A sheet with no first row fails on the loop below and surfaces as a
			// BusinessException.
			Row row = aba.getRow(0);

			colunasArquivo = new ArrayList<>();
			// getLastCellNum is one past the last cell index, and blank cells are skipped while i
			// keeps counting, so positions match sheet columns: header cells in A and C give
			// positions 0 and 2. A non-text header cell throws from getStringCellValue.
			for (int i = 0; i < row.getLastCellNum(); i++) {
				if (row.getCell(i) != null)
					colunasArquivo.add(new ImportacaoColunas(row.getCell(i).getStringCellValue(), Boolean.TRUE, i));
			}
			gridArquivo.setItems(colunasArquivo);
			row = null;
			aba = null;
		} catch (Exception e) {
			// Any failure, including a file that is not valid xlsx, reaches the UI as a
			// BusinessException carrying the cause's message.
			throw new BusinessException("Erro ao importar arquivo: " + e.getMessage());
		} finally {
			// The workbook and the stream are closed in separate blocks so that a failure in one
			// still lets the other close.
			try {
				if (xls != null)
					xls.close();
			} catch (Exception e) {// Faz nada
			}
			try {
				if (is != null)
					is.close();
				xls = null;
				is = null;
			} catch (Exception e) {// Faz nada
			}
		}
	}

	/**
	 * True when every required column has a position; unlinked optional columns are fine, and an
	 * empty list returns true.
	 */
	public boolean isValido() {
		for (ImportacaoColunas ic : getColunas()) {
			if (ic.getObrigatoria() && ic.getPosicao() == null)
				return false;
		}
		return true;
	}
}
