/*
 * Builds Excel reports of production activities. Each method loads a template workbook from
 * storage, fills sheet "Exportacao" from row index 1 downward and leaves row 0 as the template has
 * it. It then uploads the result under a name from HashUtil.getUUI() plus ".xlsx".
 * exportMovimentacao and exportStatus fetch their data through the pedido services by id set,
 * while export writes DTOs the caller already holds, with a column layout picked by request type
 * and structure. Every failure surfaces as BusinessException, and the finally blocks close the
 * workbook and the template stream while discarding any error from closing.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.pedido.dto.PedidoMovimentacaoDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoStatusDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoStatusService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PainelAtividadeExportacaoService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used only through isTelefonia, which picks the template and the extra columns in export.
	 */
	@Autowired
	private EstruturaTipoService ets;

	@Autowired
	private PedidoStatusService pedidoStatusService;

	@Autowired
	private PedidoMovimentacaoService pedidoMovimentacaoService;

	/**
	 * Writes one row per movimentação of the given activity ids, in six columns: number, CNPJ,
	 * client name, login, movement date-time and description.
	 */
	public String exportMovimentacao(EstruturaUsuario eu, Set<Long> atividades) {
		List<PedidoMovimentacaoDTO> movimentacao = pedidoMovimentacaoService.getByListPedido(atividades);

		InputStream is = null;
		Workbook xls = null;
		try {
			is = StorageUtil.getObjectModelo("ExportacaoMovimentacao-v1.xlsx");
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");

			CellStyle styleCellDouble = xls.createCellStyle();
			styleCellDouble.setDataFormat((short) 2);

			int linha = 1;
			for (PedidoMovimentacaoDTO p : movimentacao) {
				Row row = aba.createRow(linha);

				row.createCell(0).setCellValue(p.getNumero());
				row.createCell(1).setCellValue(p.getCnpj());
				row.createCell(2).setCellValue(p.getNomeCliente());
				row.createCell(3).setCellValue(p.getLogin());
				// A null date or description is written as an empty text cell.
				row.createCell(4).setCellValue((p.getDataHoraMovimentacao() == null) ? "" : p.getDataHoraMovimentacao().format(FormatDate.DATETIME_BR.toDTF()));
				row.createCell(5).setCellValue((p.getDescricao() == null) ? "" : StringUtil.removeAllHtmlTags(p.getDescricao()));
				linha++;
			}

			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			// Returns whatever the storage upload returns, unlike exportStatus, which returns the
			// generated file name itself.
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		} catch (Exception e) {
			// Any failure, from loading or parsing the template through to the upload, is rethrown
			// as BusinessException carrying only the original message.
			throw new BusinessException(e.getMessage());
		} finally {
			// Closes the workbook before the template stream. An error while closing is swallowed,
			// so it cannot replace the returned value or the exception in flight.
			try {
				if (xls != null) xls.close();
				is.close();
				movimentacao = null;
				xls = null;
				is = null;
				movimentacao = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the caller's DTOs in the layout of the chosen template. Without extra columns a row
	 * has 20 columns (indices 0 to 19); the WhatsApp and telephony layouts each add three, giving
	 * 23.
	 */
	public String export(EstruturaUsuario eu, PedidoTipoEnum tipo, List<ProducaoPedidoDTO> pedidos, Estrutura estrutura, EstruturaComplemento compl) {
		InputStream is = null;
		Workbook xls = null;
		try {
			// WhatsApp is checked first, so a WhatsApp export from a telephony structure still
			// uses the WhatsApp template. The per-row branches below repeat this order so that the
			// columns line up with the template.
			if (tipo.equals(PedidoTipoEnum.WHATSAPP)) {
				is = StorageUtil.getObjectModelo("ExportacaoWhatsapp-v3.xlsx");
			} else if (ets.isTelefonia(estrutura)) {
				is = StorageUtil.getObjectModelo("ExportacaoAtividades-v7.xlsx");
			} else {
				is = StorageUtil.getObjectModelo("ExportacaoAtividadesOutros-v3.xlsx");
			}

			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");

			CellStyle styleCellDouble = xls.createCellStyle();
			styleCellDouble.setDataFormat((short) 2);

			int linha = 1;
			int col = 0;

			for (ProducaoPedidoDTO p : pedidos) {
				Row row = aba.createRow(linha);
				// col restarts at 0 for each row and is incremented before each write, so every
				// optional block shifts the following columns by its width.
				col = 0;

				row.createCell(col).setCellValue(p.getNumeroPedido());

				if (tipo.equals(PedidoTipoEnum.WHATSAPP)) {
					col++;
					row.createCell(col).setCellValue((p.getWhatsappNumero() == null) ? "" : p.getWhatsappNumero());
					col++;
					row.createCell(col).setCellValue((p.getWhatsappNome() == null) ? "" : p.getWhatsappNome());
				} else if (ets.isTelefonia(estrutura)) {
					// Takes the first non-empty value among the linked request number, the
					// quotation number and the simulation number. When all are null or empty, the
					// cell is empty.
					String psc = "";
					if (p.getNumeroPedidoVinculado() != null && !p.getNumeroPedidoVinculado().isEmpty()) {
						psc = p.getNumeroPedidoVinculado();
					} else if (p.getNumeroCotacao() != null && !p.getNumeroCotacao().isEmpty()) {
						psc = p.getNumeroCotacao();
					} else if (p.getNumeroSimulacao() != null && !p.getNumeroSimulacao().isEmpty()) {
						psc = p.getNumeroSimulacao();
					}
					col++;
					row.createCell(col).setCellValue(psc);
					col++;
					row.createCell(col).setCellValue((p.getLoginOperadora() == null) ? "" : p.getLoginOperadora());
				}

				col++;
				// getPedidoTipo() must be non-null; a null aborts the whole export through the
				// BusinessException path.
				row.createCell(col).setCellValue(p.getPedidoTipo().name());

				if (tipo.equals(PedidoTipoEnum.WHATSAPP)) {
					col++;
					row.createCell(col).setCellValue(p.getWhatsappEscolhaTipo());
				}

				col++;
				row.createCell(col).setCellValue(p.getCpfCnpj());
				col++;
				row.createCell(col).setCellValue(p.getNomeCliente());
				col++;
				row.createCell(col).setCellValue(p.getNomeStatus());
				col++;
				row.createCell(col).setCellValue((p.getPedidoCategoria() == null) ? "" : p.getPedidoCategoria());
				col++;
				row.createCell(col).setCellValue((p.getPedidoSubCategoria() == null) ? "" : p.getPedidoSubCategoria());
				// The part of tempo before ":" is read as hours and compared with slaHoras. For
				// example, "30:15" with an SLA of 24 is FORA PRAZO. An SLA of 0 or none never marks late.
				// Without ":" the cell is blank.
				if (p.getTempo() != null && p.getTempo().contains(":")) {
					// The hour part must parse as an integer. Text such as "ab:10" throws
					// NumberFormatException and fails the export.
					if (p.getSlaHoras() != null && Integer.valueOf(p.getTempo().split(":")[0]) > p.getSlaHoras() && p.getSlaHoras() > 0) {
						col++;
						row.createCell(col).setCellValue("FORA PRAZO");
					} else {
						col++;
						row.createCell(col).setCellValue("DENTRO PRAZO");
					}
				} else {
					col++;
					row.createCell(col).setCellValue("");
				}

				col++;
				// A null SLA is written as the number 0, so this column stays numeric while most
				// others are text.
				row.createCell(col).setCellValue((p.getSlaHoras() == null) ? 0 : p.getSlaHoras());
				col++;
				row.createCell(col).setCellValue((p.getTempo() == null) ? "" : p.getTempo());
				col++;
				row.createCell(col).setCellValue((p.getDataHoraUltimaMov() == null) ? "" : p.getDataHoraUltimaMov().format(FormatDate.DATETIME_BR.toDTF()));
				col++;
				row.createCell(col).setCellValue((p.getTags() == null) ? "" : p.getTags());
				col++;
				row.createCell(col).setCellValue(p.getNomeUsuario());
				col++;
				row.createCell(col).setCellValue((p.getTagUsuario() == null) ? "" : p.getTagUsuario());
				col++;
				row.createCell(col).setCellValue((p.getEquipeUsuario() == null) ? "" : p.getEquipeUsuario());
				col++;
				row.createCell(col).setCellValue(p.getNomeUsuarioAdm());

				// Same condition as the telephony template choice, so the origin request number is
				// added only in that layout.
				if (ets.isTelefonia(estrutura) && !tipo.equals(PedidoTipoEnum.WHATSAPP)) {
					col++;
					row.createCell(col).setCellValue((p.getNumeroPedidoOrigem() == null) ? "" : p.getNumeroPedidoOrigem());
				}

				col++;
				// dataCadastro and dataHoraAtualizacao have no null check and must be set on every
				// DTO.
				row.createCell(col).setCellValue(p.getDataCadastro().format(FormatDate.DATE_BR.toDTF()));
				col++;
				row.createCell(col).setCellValue(p.getDataHoraAtualizacao().format(FormatDate.DATETIME_BR.toDTF()));
				col++;
				row.createCell(col).setCellValue((p.getDataRetornoFuturo() == null) ? "" : p.getDataRetornoFuturo().format(FormatDate.DATE_BR.toDTF()));

				if (p.getComplementos() != null) {
					// These setters change the caller's DTOs in place: <BR> and line feeds become
					// spaces, so later readers of the same list see the flattened text.
					p.setComplementos(p.getComplementos().replace("<BR>", " "));
					p.setComplementos(p.getComplementos().replace("\n", " "));
				}

				col++;
				// Text longer than 1000 characters keeps its first 1000 plus "...", so a
				// 1500-character complement becomes 1003 characters.
				row.createCell(col).setCellValue((p.getComplementos() == null) ? "" : (p.getComplementos().length() > 1000) ? p.getComplementos().substring(0, 1000) + "..." : p.getComplementos());

				linha++;
			}

			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			// Same upload path as exportMovimentacao; the method returns the storage call's
			// result.
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		} finally {
			try {
				if (xls != null) xls.close();
				is.close();
				pedidos = null;
				xls = null;
				is = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes one row per status passage of the given activities, loaded for the structure, in
	 * eleven columns running from the activity number to the activity tags.
	 */
	public String exportStatus(EstruturaUsuario eu, Set<Long> listaId, Estrutura estrutura) {
		List<PedidoStatusDTO> pedidos = pedidoStatusService.getByListaPedido(estrutura, listaId);

		InputStream is = null;
		Workbook xls = null;
		try {
			is = StorageUtil.getObjectModelo("ExportacaoAtividadeStatus-v2.xlsx");
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");

			CellStyle styleCellDouble = xls.createCellStyle();
			styleCellDouble.setDataFormat((short) 2);

			int linha = 1;
			int col = 0;
			Row row;

			for (PedidoStatusDTO p : pedidos) {
				row = aba.createRow(linha);
				col = 0;

				row.createCell(col).setCellValue(p.getNumeroAtividade());

				col++;
				row.createCell(col).setCellValue(p.getNomeEtapa());

				// Same late check as in export, except that a tempo that is null or lacks ":" is
				// written as DENTRO PRAZO instead of an empty cell.
				if (p.getTempo() != null && p.getTempo().contains(":")) {
					if (p.getSlaHoras() != null && Integer.valueOf(p.getTempo().split(":")[0]) > p.getSlaHoras() && p.getSlaHoras() > 0) {
						col++;
						row.createCell(col).setCellValue("FORA PRAZO");
					} else {
						col++;
						row.createCell(col).setCellValue("DENTRO PRAZO");
					}
				} else {
					col++;
					row.createCell(col).setCellValue("DENTRO PRAZO");
				}
				col++;
				row.createCell(col).setCellValue((p.getSlaHoras() == null) ? 0 : p.getSlaHoras());

				col++;
				row.createCell(col).setCellValue(p.getTempo());

				col++;
				row.createCell(col).setCellValue((p.getDataHoraEntrou() == null) ? "" : p.getDataHoraEntrou().format(FormatDate.DATETIME_BR.toDTF()));

				col++;
				row.createCell(col).setCellValue((p.getUsuarioEntrou() == null) ? "" : p.getUsuarioEntrou());

				col++;
				row.createCell(col).setCellValue((p.getDataHoraSaiu() == null) ? "" : p.getDataHoraSaiu().format(FormatDate.DATETIME_BR.toDTF()));

				col++;
				row.createCell(col).setCellValue((p.getUsuarioSaiu() == null) ? "" : p.getUsuarioSaiu());

				col++;
				// <BR> is turned into a space before the rest of the text goes through
				// StringUtil.removeAllHtmlTags.
				row.createCell(col).setCellValue((p.getMovimentacao() == null) ? "" : StringUtil.removeAllHtmlTags(p.getMovimentacao().replace("<BR>", " ")));

				col++;
				row.createCell(col).setCellValue((p.getTagsAtividade() == null) ? "" : p.getTagsAtividade());

				linha++;
				row = null;
			}

			String hashFile = HashUtil.getUUI() + ".xlsx";
			// Serializes the workbook into memory and uploads the bytes. Try-with-resources closes
			// the buffer before the method returns the generated name.
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				xls.write(baos);
				StorageUtil.uploadObjectByteArray(hashFile, ContentType.MULTIPART_FORM_DATA.toString(), baos.toByteArray());
			}
			aba = null;
			return hashFile;
		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		} finally {
			try {
				if (xls != null) xls.close();
				is.close();
				pedidos = null;
				xls = null;
				is = null;
			} catch (Exception e) {
			}
		}
	}
}
