/*
 * Reads, saves, exports and deletes call logs (TrescxLog). The query methods expand the caller's
 * EstruturaUsuario into its hierarchy through UsuarioHierarquiaService and widen the date range to
 * whole days before calling TrescxLogRepository. save stores at most one log per extension,
 * destination and start time, and attaches the owning EstruturaUsuario found through the user's
 * extension. export fills a spreadsheet template with filtered logs and uploads the result to
 * storage.
 */
package br.com.quabedex.app.features.trescx.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.trescx.dto.TrescxLogDTO;
import br.com.quabedex.app.features.trescx.dto.TrescxLogResumoDTO;
import br.com.quabedex.app.features.trescx.model.TrescxLog;
import br.com.quabedex.app.features.trescx.repository.TrescxLogRepository;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TrescxLogService implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private TrescxLogRepository logRepository;
	
	@Autowired
	private UsuarioService usuarioService;
	
	@Autowired
	private EstruturaUsuarioService eus;
	
	@Autowired
	private UsuarioHierarquiaService uhs;
	
	/**
	 * The range runs from the start of di to the end of df, so passing the same day for both
	 * covers that whole day.
	 */
	public List<TrescxLogResumoDTO> resumo(EstruturaUsuario eu, LocalDate di, LocalDate df) {
		return logRepository.getResumo(uhs.getHierarquia(eu), di.atStartOfDay(), DateTimeUtil.getEndOfDay(df));
	}
	
	public List<TrescxLogDTO> getByHierarquia(EstruturaUsuario eu, LocalDate di, LocalDate df, HierarquiaDTO usuario , String destino, LocalTime minimoFalado, Pageable pageable){
		return logRepository.filter(uhs.getHierarquia(eu), di.atStartOfDay(), DateTimeUtil.getEndOfDay(df), usuario, destino, minimoFalado, pageable);
	}
	
	/**
	 * Counts with the same filters as getByHierarquia, but without a page.
	 */
	public long countByHierarquia(EstruturaUsuario eu, LocalDate di, LocalDate df, HierarquiaDTO usuario , String destino, LocalTime minimoFalado){
		return logRepository.count(uhs.getHierarquia(eu), di.atStartOfDay(), DateTimeUtil.getEndOfDay(df),usuario, destino, minimoFalado);
	}
	
	public TrescxLog getByRamalAndDestinoAndData(String ramal, String destino, LocalDateTime dataHoraInicio) {
		return logRepository.findFirstByRamalAndDestinoAndDataHoraInicio(ramal, destino, dataHoraInicio);
	}
	
	/**
	 * If a log with the same extension, destination and start time already exists, that stored log
	 * is returned and the argument is discarded, so a repeated webhook adds no row. When a user
	 * owns the extension, that user's first EstruturaUsuario is attached, and a BusinessException
	 * is raised if there is none. When no user owns the extension, the log is saved without one.
	 */
	public TrescxLog save(TrescxLog l) {
		TrescxLog e = logRepository.findFirstByRamalAndDestinoAndDataHoraInicio(l.getRamal(), l.getDestino(), l.getDataHoraInicio());
		if(e != null) {
			return e;
		}
		Usuario u = usuarioService.getByRamal(l.getRamal());
		if (u != null) {
			EstruturaUsuario eu = eus.getFirstByUsuario(u);
			if(eu == null) {
				throw new BusinessException("Eu não encontrado");
			}
			l.setEstruturaUsuario(eu);
		}
		return logRepository.save(l);
	}

	/**
	 * Uses the same filters as getByHierarquia but passes no Pageable to the repository.
	 */
	public String export(EstruturaUsuario eu, LocalDate di, LocalDate df, HierarquiaDTO usuario, String destino, LocalTime minimoFalado) {
		
		return export(logRepository.filter(uhs.getHierarquia(eu), di.atStartOfDay(), DateTimeUtil.getEndOfDay(df), usuario, destino, minimoFalado, null));
	}
	
	/**
	 * Opens the stored template and writes one row per log on the "Exportacao" sheet, starting at
	 * row 1 and leaving row 0 as the template has it. It then uploads the workbook under a random
	 * .xlsx name and returns the value given by the storage upload. Any failure is rethrown as a
	 * BusinessException that carries only the message.
	 */
	public String export(List<TrescxLogDTO> lista) {
		InputStream is = null;
		Workbook xls = null;
			try {
				is = StorageUtil.getObjectModelo("ExportacaoTrescx-v3.xlsx");
				xls = new XSSFWorkbook(is);
				Sheet aba = xls.getSheet("Exportacao");
				CellStyle styleCellDouble = xls.createCellStyle();
				styleCellDouble.setDataFormat((short) 2);
				int linha = 1;
				
				for (TrescxLogDTO t : lista) {
					Row row = aba.createRow(linha);
					row.createCell(0).setCellValue(t.getLoginUsuario());
					row.createCell(1).setCellValue(t.getRamal());
					// The type column reads FIXO when TelefoneUtil.isFixo accepts the destination,
					// and MOVEL otherwise.
					row.createCell(2).setCellValue(TelefoneUtil.isFixo(t.getDestino()) ? "FIXO" : "MOVEL");
					row.createCell(3).setCellValue(t.getDestino());
					// Optional values become empty strings, so each of the twelve cells is still
					// created. Dates use the DATETIME_BR pattern and durations their LocalTime
					// text.
					row.createCell(4).setCellValue(t.getPedidoId() == null ? "" : t.getPedidoId().toString());
					row.createCell(5).setCellValue(t.getCpfCnpj() == null ? "" : t.getCpfCnpj());
					row.createCell(6).setCellValue(t.getStatus());
					row.createCell(7).setCellValue(t.getInicio() == null ? "" : t.getInicio().format(FormatDate.DATETIME_BR.toDTF()));
					row.createCell(8).setCellValue(t.getFim() == null ? "" : t.getFim().format(FormatDate.DATETIME_BR.toDTF()));
					row.createCell(9).setCellValue(t.getTalking() == null ? "" : t.getTalking().toString());
					row.createCell(10).setCellValue(t.getRing() == null ? "" : t.getRing().toString());
					row.createCell(11).setCellValue(t.getTotal() == null ? "" : t.getTotal().toString());
					
					
					linha++;
				}
				
				String nomeArquivo = HashUtil.getUUI() +  ".xlsx";
				
				InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
				
				return  StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString() , isOutput);
				
			
			} catch (Exception e) {
				throw new BusinessException(e.getMessage());
			}finally {
				try {
					if (xls != null) {
						xls.close();
					}
				} catch (Exception e) {}
				try {
					if (is != null) {
						is.close();
					}
					
					lista = null;
					xls = null;
					is = null;
				} catch (Exception e) {}
			}
	}

	/**
	 * TrescxChamadaService has a matching delete for the call records of the same Estrutura.
	 */
	public void deleteByEstrutura(Estrutura e) {
		logRepository.deleteByEstruturaUsuarioEstrutura(e);
	}
}
