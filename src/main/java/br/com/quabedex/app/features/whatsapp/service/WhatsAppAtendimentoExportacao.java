/*
 * Exports WhatsApp attendance records to an Excel file and stores it. exportMovimentacao loads an
 * .xlsx template through StorageUtil and writes one row per WhatsAppAtendimentoDTO on its
 * "Exportacao" sheet. It then uploads the workbook under a generated name and returns the result
 * of the upload call. Any failure is rethrown as BusinessException carrying the original message,
 * and the workbook and template stream are closed in every case.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WhatsAppAtendimentoExportacao implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String exportMovimentacao(List<WhatsAppAtendimentoDTO> atendimentos) {
		InputStream is = null;
		Workbook xls = null;
		try {
			is = StorageUtil.getObjectModelo("ExportacaoAtendimento-v4.xlsx");	
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");
			
			CellStyle styleCellDouble = xls.createCellStyle();
			styleCellDouble.setDataFormat((short) 2);
			// Data starts at row 1, so row 0 of the template is left untouched; col advances one
			// per field and fills columns 0 to 16 in a fixed order.
			int linha = 1;
			for(WhatsAppAtendimentoDTO wa : atendimentos) {
				int col = 0;				
				Row row = aba.createRow(linha);
						
				row.createCell(col).setCellValue(wa.getId().longValue());	
				
				col++;
				// Null optional fields are written as empty strings so the column still gets a
				// cell.
				row.createCell(col).setCellValue(wa.getPedidoId()==null?"":wa.getPedidoId().toString());
				
				col++;
				row.createCell(col).setCellValue(wa.getCnpj());
												
				col++;
				row.createCell(col).setCellValue(wa.getNomeCliente());
				
				col++;
				row.createCell(col).setCellValue(wa.getNumero());
				
				col++;
				row.createCell(col).setCellValue(wa.getNome());
				
				col++;
				row.createCell(col).setCellValue(wa.getEmail());
				
				col++;
				row.createCell(col).setCellValue(wa.getFuncao());
				
				col++;
				row.createCell(col).setCellValue(wa.getEtapa());
				
				col++;
				row.createCell(col).setCellValue(wa.getUltimaMensagem());
				
				col++;
				row.createCell(col).setCellValue(wa.getEscolhaTipo()==null?"":wa.getEscolhaTipo());

				col++;
				row.createCell(col).setCellValue(wa.getNomeUsuario());
				
				col++;
				row.createCell(col).setCellValue(wa.getLogin());
				
				String tempo = "";
				// Handling time is whole minutes from transfer to end, written as text: transfer
				// 10:00 and end 10:45:30 give "45". It stays empty if either date is missing.
				if(wa.getDataTransf()!=null && wa.getDataFim()!=null) {
					tempo = String.valueOf(Duration.between(wa.getDataTransf(), wa.getDataFim()).toMinutes());
				}
				col++;
				row.createCell(col).setCellValue(tempo);
				
				col++;
				row.createCell(col).setCellValue(wa.getDataInicio()==null?"":wa.getDataInicio().format(FormatDate.DATETIME_BR.toDTF()));
				
				col++;
				row.createCell(col).setCellValue(wa.getDataTransf()==null?"":wa.getDataTransf().format(FormatDate.DATETIME_BR.toDTF()));
				
				col++;
				row.createCell(col).setCellValue(wa.getDataFim()==null?"":wa.getDataFim().format(FormatDate.DATETIME_BR.toDTF()));
				
				linha++;
			}
			
			// The file name is the value from HashUtil plus the .xlsx extension.
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);			
			
		}catch (Exception e) {//NOSONAR
			throw new BusinessException(e.getMessage());
		}finally {
			// The workbook is closed before the template stream it was read from, and errors while
			// closing are ignored so they cannot replace the returned value or the
			// BusinessException.
			try {
				if(xls!=null) {
					xls.close();
				}
				if(is!=null) {
					is.close();
				}

				atendimentos = null;
				xls = null;
				is = null;
			}catch (Exception e) {//NOSONAR
			}
		}
	}
}
