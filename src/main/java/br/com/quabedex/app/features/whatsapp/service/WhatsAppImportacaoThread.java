/*
 * Imports contacts from an uploaded .xlsx. Each data row of the first sheet is read through the
 * caller's column map and its CPF/CNPJ and WhatsApp number are checked. A WhatsApp contact is
 * created in the user's estrutura when none exists for that number, and the matching client is
 * created or updated and flagged as registered on WhatsApp. Row outcomes accumulate in an HTML log
 * joined by <BR> and are sent as one notification at the end. The input stream and workbook are
 * closed, and the caller's column map is cleared, once reading ends.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.util.ExcellUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppFuncaoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppImportacaoThread implements Serializable{

	private static final long serialVersionUID = 1L;

	@Autowired
	private NotificacoesService notificacoesService;

	@Autowired
	private WhatsAppService whatsAppService;

	@Autowired
	private WhatsAppHaveService haveService;

	@Autowired
	private WhatsAppContaService whatsAppContaService;

	@Autowired
	private ClienteService clienteService;

	public void importar(HashMap<String, Integer> colunas, InputStream conteudo, String nomeArquivo,
			EstruturaUsuario eu) {

		// Renames the calling thread, and the name stays after this method returns.
		Thread.currentThread().setName("asyncDefault-whatsapp-importacao");
		StringBuilder log = new StringBuilder();

		Workbook xls = null;

		try {

			xls = new XSSFWorkbook(conteudo);

			Sheet aba = xls.getSheetAt(0);

			// Row 0 is taken as the header; getLastRowNum is the 0-based index of the last row,
			// hence <=. Rows never written come back null and are skipped.
			for (int r = 1; r <= aba.getLastRowNum(); r++) {

				Row row = aba.getRow(r);

				if (row != null) {

					// This read sits outside the per-row try, so an exception here ends the whole
					// import and no notification is sent.
					String cnpj = StringUtil.normalizeCpfCnpj(this.getCellValue(colunas, "CPF-CNPJ", row));

					cnpj = StringUtil.numbersOnly(cnpj);

					try {

						// A blank CPF/CNPJ is allowed; only a non-empty one must validate.
						if (!cnpj.isEmpty()) {
							if (!ValidationUtil.isValidCnpjAndCpf(cnpj)) {
								log.append(cnpj).append(" inválido ").append("<BR>");
								continue;
							}
						}

						String numero = this.getCellValue(colunas, "NUMERO", row);

						// A null answer and a negative one both count as invalid. When no answer
						// is stored, getHave may ask the provider and persist the result.
						WhatsAppHave have = this.haveService.getHave(numero);

						if (have == null || !have.getHave()) {
							log.append(numero).append(" inválido ").append("<BR>");
							continue;
						}

						String nome = this.getCellValue(colunas, "NOME", row);
						String funcao = this.getCellValue(colunas, "FUNCAO", row);

						String email = this.getCellValue(colunas, "EMAIL", row);

						// Existing contacts are matched on the provider's form of the number
						// within the user's estrutura, so a reimport does not create a second
						// contact.
						WhatsApp w = this.whatsAppService.getByNumeroAndEstrutura(have.getNumeroWhats(),
								eu.getEstrutura());

						if (w == null) {
							w = new WhatsApp();
							w.setCnpjEscolhido(cnpj);
							w.setCpfCnpj(cnpj);
							w.setCriador(eu);
							w.setDataHoraCriacao(LocalDateTime.now());
							w.setEmail(email == null || email.isEmpty() ? null : email);
							w.setEtapa(WhatsAppEtapaEnum.FECHADO);
							try {
								// An empty or unknown function name makes valueOf throw; that is
								// ignored and the function stays unset.
								w.setFuncao(WhatsAppFuncaoEnum.valueOf(funcao));
							} catch (Exception e) {
							}
							w.setNome(nome);
							w.setNumero(have.getNumeroWhats());
							w.setUltimoAtendente(eu);

							// Account choice: the user's own account, else the first atendimento
							// account of the estrutura; with neither, the contact is still saved
							// without an account.
							if (eu.getUsuario().getWhatsappConta() != null) {
								w.setWhatsappConta(eu.getUsuario().getWhatsappConta());
							} else {
								List<WhatsAppConta> contas = this.whatsAppContaService
										.getContaByEstruturaAtendimento(eu.getEstrutura());

								if (contas.isEmpty()) {
									log.append("Não encontrei conta atendimento válida").append("<BR>");
								} else {
									w.setWhatsappConta(contas.get(0));
								}
							}

							this.whatsAppService.save(w);
							log.append(numero).append(" Cadastrado com sucesso").append("<BR>");
						} else {
							log.append(numero).append(" Cadastrado já existe").append("<BR>");
						}

						// Runs for new and existing contacts alike, so the client is refreshed on
						// every import. The phone contact uses the normalized number, not the
						// provider's form.
						Cliente cliente = this.clienteService.getAndCreateCliente(eu, cnpj,
								new ClienteContato(TipoContatoEnum.EMAIL, email),
								new ClienteContato(TipoContatoEnum.TELEFONE, have.getNumero()));

						cliente.setCadastroWhatsapp(Boolean.TRUE);

						this.clienteService.salvar(cliente, eu);

					} catch (Exception eItem) {
						// Per-row failures are logged with the row's CPF/CNPJ and the loop moves
						// on to the next row.
						log.append("NUMERO: ").append(cnpj).append(" ERRO: ").append(eItem.getMessage()).append("<BR>");
					}

					row = null;
				}
			}

		} catch (IOException e) {
			// Reached when the workbook can't be read; like any exception escaping the try, it
			// skips the notification below.
			throw new BusinessException("Erro ao processar arquivo: " + e.getMessage());
		} finally {
			try {
				if (xls != null) {
					xls.close();
				}
				// Clearing the caller's map and closing its stream are side effects on the
				// arguments; close failures are ignored.
				colunas.clear();
				conteudo.close();
				xls = null;
				colunas = null;
				conteudo = null;
			} catch (Exception e) {

			}
		}
		
		// Empty only when no row produced a log line, e.g. a sheet holding just a header.
		if (log.toString().isEmpty()) {
			log.append("Arquivo sem conteúdo válido");
		}

		this.notificacoesService.notify(eu, "Importando clientes do arquivo " + nomeArquivo, log.toString());
		
		log = null;

	}

	/**
	 * Returns "" when the column is unmapped or the cell is absent; otherwise the cell text,
	 * trimmed.
	 */
	private String getCellValue(HashMap<String, Integer> colunas, String columName, Row row) {
		Integer posicao = this.getPosition(colunas, columName, row);
		if (posicao < 0) {
			return "";
		}
		Cell cell = row.getCell(posicao);
		return ExcellUtil.getValueString(cell).trim();
	}

	/**
	 * Looks the name up in the map and returns -1 when the key is missing, its value is null or
	 * negative, or the row has no cell there; e.g. {NUMERO=2} with cell 2 absent gives -1.
	 */
	private Integer getPosition(HashMap<String, Integer> colunas, String columName, Row row) {
		Integer posicao = -1;

		for (Map.Entry<String, Integer> entry : colunas.entrySet()) {
			String key = entry.getKey();
			if (key.equals(columName)) {
				posicao = entry.getValue();
				break;
			}
		}

		if (posicao == null || posicao < 0) {
			return -1;
		} else {
			Cell cellCheck = row.getCell(posicao);
			if (cellCheck == null) {
				return -1;
			}
		}

		return posicao;
	}
}
