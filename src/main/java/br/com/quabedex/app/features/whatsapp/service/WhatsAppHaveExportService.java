/*
 * Builds a WhatsApp-presence report for a batch of phone numbers and keeps a WhatsAppHaveFile
 * record that tracks the batch. processarLote runs asynchronously. It first saves the record as
 * PROCESSANDO, then fills one spreadsheet row per number from a stored template and charges each
 * answered lookup. It then uploads the finished workbook and marks the record FINALIZADO, or
 * FINALIZADO_COM_ERRO with the message if anything outside the per-number handling fails. The
 * other methods pass straight through to the file repository or WhatsAppHaveService.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHaveFile;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppHaveFileRepository;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppHaveExportService {

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private WhatsAppHaveService whatsAppHaveService;

	@Autowired
	private WhatsAppHaveFileRepository repository;

	@Autowired
	private NotificacoesService notificacoesService;
	
	@Autowired
	private WhatsAppService whatsAppService;

	public WhatsAppHaveFile save(WhatsAppHaveFile file) {
		return this.repository.save(file);
	}

	public WhatsAppHave have(String numero, boolean force) {
		return this.whatsAppHaveService.getHave(numero, force);
	}

	@Async("asyncDefault")
	public void processarLote(EstruturaUsuario eu, String fileName, Set<String> numeros) throws Exception {
		
		// The per-lookup price is read once, before any work, so every number in the batch is
		// charged the same value.
		BigDecimal valor = this.configurationsService.get(ConfigurationEnum.VALOR_TEM_WHATS).getBigDecimal();

		InputStream is = null;
		Workbook xls = null;
		WhatsAppHaveFile file = new WhatsAppHaveFile();
		file.setDataHora(LocalDateTime.now());
		file.setEstruturaUsuario(eu);
		file.setListaNumeros(StringUtils.join(numeros, ","));
		file.setNomeArquivo(fileName);
		file.setStatusAnalise(StatusProcessoEnum.PROCESSANDO);

		// Saved before processing so the record and its status exist while the async run is still
		// going; the returned entity is reused for the later saves.
		file = this.save(file);

		try {
			is = StorageUtil.getObjectModelo("ExportacaoWhatsHave-v1.xlsx");
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");
			CellStyle styleCellDouble = xls.createCellStyle();
			styleCellDouble.setDataFormat((short) 0x02);
			// Data rows start at row 1; row 0 is left as the template has it.
			int ind = 1;

			// Distinct strings in the set can normalize to the same digits, e.g. "(11) 9999-0000"
			// and "1199990000", and each then gets its own row and its own charge.
			for (String num : numeros) {

				try {
					
					num =  StringUtil.numbersOnly(num);

					// Entries with no digits are skipped without a row, so ind only advances for
					// numbers that are reported.
					if (num.isEmpty()) {
						continue;
					}

					Row row = aba.createRow(ind);
					ind++;
					int col = 0;

					// getHave prefixes 55 when missing, so "11987654321" is looked up as
					// "5511987654321". It returns null when the number can't be checked, and such
					// rows read NÃO and are not charged.
					WhatsAppHave have = this.whatsAppHaveService.getHave(num);

					if (have == null) {
						row.createCell(col).setCellValue(num);
						col++;
						row.createCell(col).setCellValue("NÃO");
						col++;
						row.createCell(col).setCellValue("Número inválido ou não localizado");
						continue;
					}

					row.createCell(col).setCellValue(num);
					col++;
					row.createCell(col).setCellValue(have.getHave() ? "SIM" : "NÃO");
					col++;
					// Third column holds the provider's form of the number, or the normalized
					// number when the provider found none.
					row.createCell(col).setCellValue(have.getNumeroWhats());
					
					// Charged only after the row holds a result; a failure before this point lands
					// in the catch below and is not charged.
					this.whatsAppService.cobrarConsultaWhats(num, eu, valor);

				} catch (Exception e) {
					// The error goes on a new row, in column 1, without the number; if the failure
					// came after the row was created, the two rows sit one above the other.
					aba.createRow(ind++).createCell(1).setCellValue(
							"Erro, esta consulta não foi cobrada: " + (e.getMessage() == null ? "" : e.getMessage()));
				}

			}

			// Stored under a random UUID name; the value returned by the upload is what the record
			// keeps to find the file later.
			String hashFile =HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			String hash = StorageUtil.uploadObjectInputStream(hashFile, ContentType.MULTIPART_FORM_DATA.toString(),
					isOutput);
			file.setHashArquivo(hash);
			file.setStatusAnalise(StatusProcessoEnum.FINALIZADO);
			this.save(file);

			this.notificacoesService.notify(eu, "Consulta Whats", "Consulta Whats finalizada com sucesso",
					Boolean.FALSE, Boolean.FALSE, "whatsapp-have-view");

		} catch (Exception e) {
			// Failures outside the per-number catch, such as the template load, the upload or the
			// final save, are recorded on the entity and rethrown from the async method.
			file.setStatusAnalise(StatusProcessoEnum.FINALIZADO_COM_ERRO);
			file.setObservacao(e.getMessage());
			this.save(file);
			throw e;
		} finally {
			try {
				is.close();
				xls.close();
			} catch (Exception e) {

			}
		}

	}

	public void delete(WhatsAppHaveFile item) {
		this.repository.delete(item);
	}

	public void deleteFileByEstrutura(Estrutura e) {
		// Removes every export record whose user belongs to the given estrutura.
		this.repository.deleteByEstruturaUsuarioEstrutura(e);
	}

	public List<WhatsAppHaveFile> getByEstruturaUsuario(EstruturaUsuario eu, Pageable pageable) {
		// Paged, newest first by id.
		return this.repository.findByEstruturaUsuarioOrderByIdDesc(eu, pageable);
	}

	public long countByEstruturaUsuario(EstruturaUsuario eu) {
		return this.repository.countByEstruturaUsuario(eu);
	}

}
