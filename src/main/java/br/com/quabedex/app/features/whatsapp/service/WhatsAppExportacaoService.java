/*
 * Exports WhatsApp contact records to a spreadsheet and uploads it. It queries the repository with
 * the given filters and fills the Exportacao sheet of a template workbook loaded from storage. The
 * result is uploaded under a random file name, and the method returns the string the upload gives
 * back.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppExportacaoDTO;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppRepository;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.time.LocalDate;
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
public class WhatsAppExportacaoService {
	
	@Autowired
	private WhatsAppRepository repository;
	
	public String exportarCadastros(Estrutura estrutura, LocalDate inicio, LocalDate fim, WhatsAppAtendente atendente, WhatsAppEtapaEnum etapa, Set<String> cnpjs, Set<String> numeros) {
		
		InputStream is = null;
		Workbook xls = null;
		 try {
			List<WhatsAppExportacaoDTO> lista = this.repository.exportarCadastro(estrutura, inicio, fim, atendente, etapa, cnpjs, numeros);
			
			is = StorageUtil.getObjectModelo("ExportacaoCadastroWhatsapp-v1.xlsx");
			xls = new XSSFWorkbook(is);
			
			Sheet aba = xls.getSheet("Exportacao");
			
			CellStyle styleCellDouble = xls.createCellStyle();
			
			styleCellDouble.setDataFormat((short) 2);
			
			// Writing starts at row index 1, leaving row 0 of the template untouched; each DTO
			// fills columns 0 to 6 of one row.
			int linha = 1;
			for (WhatsAppExportacaoDTO dto : lista) {
				
				Row row = aba.createRow(linha);

				row.createCell(0).setCellValue(dto.getNumero());
				row.createCell(1).setCellValue(dto.getNome());
				row.createCell(2).setCellValue(dto.getCpfCnpj());
				row.createCell(3).setCellValue(dto.getEmail());
				row.createCell(4).setCellValue(dto.getFuncao());
				
				// A missing creation date is written as an empty string; otherwise the date is
				// formatted with the DATETIME_BR pattern.
				row.createCell(5).setCellValue(dto.getDataHoraCriacao() == null ? "" : dto.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF()));
				
				// Column 6 shows whether the contact has an attendance: a DTO with atendimentoId
				// 42 gets SIM, and one with null gets NÃO.
				row.createCell(6).setCellValue(dto.getAtendimentoId() == null ? "NÃO" : "SIM");
				
				linha++;
			}
			
			String nomeArquivo = HashUtil.getUUI()+".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			
			// The content type is the standard XLSX MIME type.
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), isOutput);
		} catch (Exception e) {
			// Any failure is rethrown as a BusinessException carrying only the original message.
			throw new BusinessException(e.getMessage());
		}finally {
			// Closes the workbook and the template stream, ignoring any errors while closing.
			try {
				xls.close();
				is.close();
				xls = null;
				is = null;
			} catch (Exception e2) {
				
				
			}
		}
	}

}
