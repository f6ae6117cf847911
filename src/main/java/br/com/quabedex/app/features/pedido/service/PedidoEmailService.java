/*
 * Persists e-mails sent for a pedido after checking their required fields. It also exports the
 * e-mails of a set of clients to a spreadsheet in storage. exportar fills a stored template
 * workbook row by row, uploads the result under a random name and returns whatever the storage
 * upload returns.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoEmailDTO;
import br.com.quabedex.app.features.pedido.model.PedidoEmail;
import br.com.quabedex.app.features.pedido.repository.PedidoEmailRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoEmailService {
	
	@Autowired
	private PedidoEmailRepository repository;
	
	/**
	 * Checks run in order, and the first missing field throws a BusinessException. A missing send
	 * time is filled with the current time rather than rejected.
	 */
	public void savePedidoEmail(PedidoEmail pe){
		if(pe.getEstruturaUsuario()==null){
			throw new BusinessException("Usuario é obrigatorio");
		}
		if(pe.getDestinatarios().isEmpty()){
			throw new BusinessException("Destinatarios é obrigatorio");
		}
		if(pe.getPedido()==null){
			throw new BusinessException("Pedido é obrigatorio");
		}
		if(pe.getAssunto().isEmpty()){
			throw new BusinessException("Assunto é obrigatorio");
		}
		if(pe.getMensagem().isEmpty()){
			throw new BusinessException("Mensagem é obrigatorio");
		}
		if(pe.getDataHoraEnvio()==null){
			pe.setDataHoraEnvio(LocalDateTime.now());
		}
		
		repository.save(pe);
	}
	
	public String exportar(EstruturaUsuario eu,Set<ClienteDTO> listaCli){
		
		List<PedidoEmailDTO> emails = repository.findByCliente(listaCli);
		
		InputStream is = null;
		Workbook xls = null;
	
		try {
			is = StorageUtil.getObjectModelo("ExportacaoEmail-v1.xlsx");
			
			xls = new XSSFWorkbook(is);
			
			// Row 0 of the template sheet is left as it is, and data starts at row 1. With no
			// e-mails, the template is uploaded with no data rows added.
			Sheet aba =  xls.getSheet("Exportacao");

			int linha = 1;
			
			int col = 0;
			
			for(PedidoEmailDTO p:emails){
				
				// col is reset for each row, so every row writes the same six columns: CPF/CNPJ,
				// nome, número da atividade, send time, assunto and destinatários.
				col = 0;
				
				Row row = aba.createRow(linha);
				
				row.createCell(col).setCellValue(p.getCpfCnpj());
				
				col++;
				row.createCell(col).setCellValue(StringUtil.getString(p.getNome()));
				
				col++;
				row.createCell(col).setCellValue(StringUtil.getString(p.getNumeroAtividade()));
			
				col++;
				// A null send time becomes an empty cell. Otherwise it is formatted with the
				// FormatDate.DATETIME_BR pattern.
				row.createCell(col).
				setCellValue(p.getDataHoraEnvio()==null?"":p.getDataHoraEnvio().format(FormatDate.DATETIME_BR.toDTF()));
				
				col++;
				row.createCell(col).setCellValue(StringUtil.getString(p.getAssunto()));
				
				col++;
				row.createCell(col).setCellValue(StringUtil.getString(p.getDestinatarios()));
				
				linha++;
			}
			
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo,ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), isOutput);
			
		}catch (Exception e) {
			throw new BusinessException(e.getMessage());
		}finally{
			try {
				if(xls != null){
					xls.close();
				}
			} catch (Exception e) {

			}
			try {
				if(is != null){
					is.close();
				}
				xls = null;
				is = null;
			} catch (Exception e) {

			}
		}
	}

	

}
