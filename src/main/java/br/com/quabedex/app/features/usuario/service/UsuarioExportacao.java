/*
 * Exports a list of users to an Excel workbook built from a stored template and uploads the
 * result. Each user fills one row of the Exportacao sheet, from row 1 down. The workbook is then
 * stored under a random name, and the return value of the upload call is handed back.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class UsuarioExportacao implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public String export(List<UsuarioDTO> usuarios) {
	
	InputStream is = null;
	Workbook xls = null;
	
	try {
	    
	    is = StorageUtil.getObjectModelo("ExportacaoUsuarios-v3.xlsx");
	    
	    xls = new XSSFWorkbook(is);
	    Sheet aba = xls.getSheet("Exportacao");
	    
	    // formatando a celula para ter 2 casas depois da virgula
	    CellStyle styleCellDouble = xls.createCellStyle();
	    styleCellDouble.setDataFormat((short) 2);
	    
	    Row row;
	    
	    // Row 0 is left as the template has it, and data starts on the next row.
	    int linha = 1;
	    
	    for (UsuarioDTO u : usuarios) {

		row = aba.createRow(linha);
		row.createCell(0).setCellValue(u.getNome());
		row.createCell(1).setCellValue(u.getLogin());
		row.createCell(2).setCellValue(u.getEmail());		
		row.createCell(3).setCellValue(u.getCelular());
		row.createCell(4).setCellValue(u.getRamal());		
		row.createCell(5).setCellValue(getVal(u.getTags()));		
		// A missing profile is written as NAO DEFINIDO. A missing admission date becomes an empty
		// cell, and any other date is written in the DATE_BR pattern.
		row.createCell(6).setCellValue(u.getPerfil() == null ? "NAO DEFINIDO" : u.getPerfil().name());
		row.createCell(7).setCellValue((u.getAtivo() ? "Ativo" : "Inativo"));		
		row.createCell(8).setCellValue(u.getNomeEquipe());		
		row.createCell(9).setCellValue(
				getVal(u.getDataAdmissao() == null ? ""
				: u.getDataAdmissao().format(FormatDate.DATE_BR.toDTF())));				
		row.createCell(10).setCellValue(getVal(u.getRules()));		

		
		linha++;
	    }
	    
	    String nomeArquivo = HashUtil.getUUI() + ".xlsx";
	    
	    InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);	  

	    return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
	    
	} catch (Exception e) {
	    // Any failure along the way is rethrown as a business exception that carries only the
	    // original message.
	    throw new BusinessException(e.getMessage());
	} finally {
	    try {
		
		// Errors while closing are ignored, so they never replace the result or the exception from
		// the try block.
		if (xls != null) xls.close();		
		is.close();
		
		xls = null;		
		is = null;
		
	    } catch (Exception e) {
	    }
	}
	
    }
    
    /**
     * Null becomes an empty string, and one leading comma is dropped. For example,
     * ",vendas,gestao" becomes "vendas,gestao", while ",,x" becomes ",x".
     */
    private String getVal(String value) {
	if (value == null) {
	    return "";
	}
	// removendo a virgula do inicio da string das tags
	if (value.startsWith(",")) {
	    value = value.substring(1);
	}
	return value;
    }
}
