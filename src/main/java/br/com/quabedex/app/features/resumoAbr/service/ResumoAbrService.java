/*
 * Looks up carrier and portability data for phone numbers, one at a time or as a batch that
 * produces a spreadsheet. processar, marked @Async, saves a ResumoAbrFile as PROCESSANDO.
 * importacaoFile then fills a storage template from per-number lookups, uploads it and saves the
 * row as FINALIZADO with the returned key, or as FINALIZADO_COM_ERRO on a limit breach or any
 * exception. listFiles and count choose between the same two queries, so a page and its total
 * agree.
 */
package br.com.quabedex.app.features.resumoAbr.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.portabilidade.model.Portabilidade;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeConsultaService;
import br.com.quabedex.app.features.resumoAbr.model.ResumoAbrDTO;
import br.com.quabedex.app.features.resumoAbr.model.ResumoAbrFile;
import br.com.quabedex.app.features.resumoAbr.repository.ResumoAbrRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResumoAbrService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ResumoAbrRepository resumoAbrRepository;
	
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;
	
	@Autowired
	private PortabilidadeConsultaService portabilidadeService;
	
	@Autowired
	private ConfigurationsService configurationsService;

	/**
	 * Builds the DTO from one lookup, formatting the date with DATE_BR, where the batch
	 * spreadsheet uses DATETIME_BR.
	 */
	public ResumoAbrDTO consultaIndividual(String telefone) {

		ResumoAbrDTO rad = new ResumoAbrDTO();
		
		Portabilidade portabilidade = portabilidadeService.getPortabilidade(StringUtil.toLong(telefone));
		
		rad.setTelefone(telefone);
		rad.setOperadora(portabilidade.getOperadora().getNome());
		rad.setPortabilidade(portabilidade.getDataHora().format(FormatDate.DATE_BR.toDTF()));
			

		return rad;
	}

	@Async("asyncDefault")
	public void processar(EstruturaUsuario estruturaUsuario, Set<String> listaTelefones, String originalFilename) {

		// Renames the executor thread so its logs identify this job; the pooled thread keeps the
		// name for later tasks.
		Thread.currentThread().setName("asyncDefault-resumo-abr");

		originalFilename = StringUtil.normalize(originalFilename);
		
		ResumoAbrFile resumoAbrFile = new ResumoAbrFile();
		resumoAbrFile.setDataHoraImportacao(LocalDateTime.now());
		resumoAbrFile.setEstruturaUsuario(estruturaUsuario);
		resumoAbrFile.setNomeArquivo(originalFilename);
		resumoAbrFile.setStatusProcesso(StatusProcessoEnum.PROCESSANDO);
		resumoAbrFile.setTotalRegistros(listaTelefones.size());
		// Saving first makes the job visible as PROCESSANDO while the lookups run. Later saves go
		// through the returned instance, which carries the generated id, so they update this row.
		resumoAbrFile = resumoAbrRepository.save(resumoAbrFile);

		
		// Runs in the same thread, so an exception thrown here ends the async call after the row
		// has been marked as failed.
		importacaoFile(resumoAbrFile, listaTelefones);
		
		
        
	}
	

	public Page<ResumoAbrFile> listFiles(EstruturaUsuario estruturaUsuario, String nome, Pageable pageable) {
	
		Long[] hierarquia = hierarquiaService.getHierarquiaLongArray(estruturaUsuario);
		
		// nome must not be null, because isEmpty would throw; an empty string means no name
		// filter.
		if(nome.isEmpty()) {
			return resumoAbrRepository.findByHierarquia(hierarquia, pageable);
		}else {
			return resumoAbrRepository.findByHierarquiaAndNomeArquivo(hierarquia,nome, pageable);
		}
	}
	
	public long count(EstruturaUsuario estruturaUsuario, String nome) {

		Long[] hierarquia = hierarquiaService.getHierarquiaLongArray(estruturaUsuario);
				
		if(nome.isEmpty()) {
			return resumoAbrRepository.countByHierarquia(hierarquia);
		}else {
			return resumoAbrRepository.countByHierarquiaAndNomeArquivo(hierarquia, nome);
		}
	}
	
	@Transactional
	public void deleteFile(ResumoAbrFile raf) {
		// Removes only the database row; the uploaded spreadsheet is left in storage.
		resumoAbrRepository.delete(raf);
	}
	
	private void importacaoFile(ResumoAbrFile resumoAbrFile, Set<String> listaTelefones) {

		InputStream is = null;
		Workbook xls = null;
		try {

			is = StorageUtil.getObjectModelo("ResumoABR-v1.xlsx");
			xls = new XSSFWorkbook(is);
			// Rows are written from index 1 on, so row 0 of the template's first sheet is kept as
			// it is.
			Sheet aba = xls.getSheetAt(0);

			int size = listaTelefones.size();
			
			int limite = configurationsService.get(ConfigurationEnum.LIMITE_CONSULTA_ABR).getIntValue();
		
			
			// A size equal to the limit passes. With a limit of 5000, 5001 numbers fail. The
			// BusinessException thrown here is caught below, which saves the row again and
			// rethrows it with the "Problemas ao exportar: " prefix.
			if (size > limite) {
				
				resumoAbrFile.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
				resumoAbrFile.setObservacao("Limite maximo de " + limite + " por arquivo");
				resumoAbrRepository.save(resumoAbrFile);
				
				throw new BusinessException("Maximo 5000 por importação");
			}
			
			// The index advances only when a row is written, so skipped numbers leave no blank
			// rows.
			int iRow =1;
			for (String t : listaTelefones) {
				
				String telefone = TelefoneUtil.normalize(t);
				
				// Only normalized numbers 10 or 11 characters long are looked up; others are
				// dropped with no record of why.
				if(telefone.length()>=10 && telefone.length()<=11) {
					
					Portabilidade portabilidade = portabilidadeService.getPortabilidade(StringUtil.toLong(telefone));
					
					if(portabilidade == null) {
						continue;
					}
					
					Row row = aba.createRow(iRow);
					row.createCell(0).setCellValue(telefone);
					// A missing operator or date gives an empty cell instead of an exception.
					row.createCell(1).setCellValue(portabilidade.getOperadora() == null? "" : portabilidade.getOperadora().getNome());
					row.createCell(2).setCellValue(
							portabilidade.getDataHora() == null ? "" : portabilidade.getDataHora().format(FormatDate.DATETIME_BR.toDTF()));
					iRow++;
				}
				
			}
			

			// A random name keeps uploads from overwriting one another.
			String hashFile = HashUtil.getUUI() + ".xlsx";

			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);

			String hash = StorageUtil.uploadObjectInputStream(hashFile, ContentType.MULTIPART_FORM_DATA.toString(),
					isOutput);
						
			resumoAbrFile.setUrlArquivo(hash);
			resumoAbrFile.setStatusProcesso(StatusProcessoEnum.FINALIZADO);
			resumoAbrFile.setDataHoraImportacao(LocalDateTime.now());
			
			resumoAbrRepository.save(resumoAbrFile);
			

		} catch (Exception e) {
			// Any failure marks the row as failed; a note set by the limit branch survives because
			// it is on the same instance.
			e.printStackTrace();
			resumoAbrFile.setStatusProcesso(StatusProcessoEnum.FINALIZADO_COM_ERRO);
			resumoAbrRepository.save(resumoAbrFile);
			throw new BusinessException("Problemas ao exportar: " + e.getMessage());

		} finally {
			// Errors while closing are swallowed so they cannot replace the job's result or
			// exception.
			try {
				xls.close();
				is.close();
			} catch (Exception e) {
			}
		}
	}


}
