/*
 * Builds an Excel export of contact data for a set of CPF/CNPJ numbers and uploads it to storage,
 * returning the key the upload yields. processarLote fills a template chosen by the structure
 * type, one row per contact, using createRow. For each document, createRow merges the stored
 * DataStone record with the registry Mailing data and the optional Vivo prospect data. It also
 * saves the resulting Cliente with its partners and contacts. When an Enriquecimento is given,
 * each processed document is checked against and charged to the user's credits through cobrar;
 * without one, the run is an "Oportunidade" export and nothing is charged.
 */
package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.datastone.model.DataStone;
import br.com.quabedex.app.features.datastone.model.DataStoneContato;
import br.com.quabedex.app.features.datastone.model.DataStoneContatoTipoEnum;
import br.com.quabedex.app.features.datastone.model.DataStoneSocios;
import br.com.quabedex.app.features.datastone.repository.DataStoneRepository;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoItensService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingAtividade;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pessoa.model.Pessoa;
import br.com.quabedex.app.features.portabilidade.model.Portabilidade;
import br.com.quabedex.app.features.portabilidade.service.OperadoraService;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeConsultaService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiEstrutura;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoneService {

	private Logger logger = LoggerFactory.getLogger(DataStoneService.class);

	@Autowired
	private MailingService mailingService;
	@Autowired
	private CreditosService creditosService;
	@Autowired
	private EstruturaTipoService estruturaTipoService;
	@Autowired
	private OperadoraService operadoraService;
	@Autowired
	private PortabilidadeConsultaService portabilidadeConsultaService;
	@Autowired
	private EnriquecimentoItensService enriquecimentoItensService;
	@Autowired
	private VivoProspectBiService prospectBiService;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private WhatsAppService whatsAppService;
	@Autowired
	private WhatsAppHaveService whatsAppHaveService;
	@Autowired
	private ConfigurationsService configurationsService;
	@Autowired
	private DataStoneRepository dataStoneRepository;

	/**
	 * Returns the stored DataStone record for the exact document string, or whatever the
	 * repository yields when none matches; createRow treats null as "nothing to export".
	 */
	public DataStone getByCpfCnpj(String cpfCnpj) {
		return dataStoneRepository.findByCpfCnpj(cpfCnpj);
	}

	/**
	 * Runs a one-item batch with no enrichment and no WhatsApp lookup, so nothing is charged, and
	 * an 11-digit CPF only produces the "enrichment only" message row.
	 */
	public void processarCnpj(EstruturaUsuario eu, String cnpj) throws Exception {

		Set<String> cnpjs = new HashSet<>();
		cnpjs.add(cnpj);

		this.processarLote(eu, cnpjs, cnpj + ".xlxs", false);
	}

	/**
	 * Opportunity mode: the null enrichment skips the credit check and all charging in cobrar, and
	 * makes CPFs be rejected with a message row.
	 */
	public String processarLote(EstruturaUsuario eu, Set<String> cnpjs, String nomeArquivo, Boolean consultaWhats)
			throws Exception {
		return this.processarLote(eu, cnpjs, nomeArquivo, null, consultaWhats);
	}

	public String processarLote(EstruturaUsuario eu, Set<String> cnpjs, String nomeArquivo, Enriquecimento enriquecimento,
			Boolean consultaWhats) throws Exception {
		// The per-document enrichment price is read once here and reused for both the credit check
		// and the charge in every iteration.
		EstruturaComplemento compl = this.estruturaComplementoService.getComplementos(eu.getEstrutura());
		InputStream is = null;
		Workbook xls = null;
		String hash = null;
		try {

			if (this.estruturaTipoService.isVivo(eu.getEstrutura())) {
				is = StorageUtil.getObjectModelo("ExportacaoDataStoneVivo-v2.xlsx");
			} else if (this.estruturaTipoService.isTelefonia(eu.getEstrutura())) {
				is = StorageUtil.getObjectModelo("ExportacaoDataStoneTel-v2.xlsx");
			} else {
				is = StorageUtil.getObjectModelo("ExportacaoDataStone-v2.xlsx");
			}

			xls = new XSSFWorkbook(is);
			// The template must contain a sheet named "Exportacao"; data starts at row index 1, so
			// row 0 stays as the template has it.
			Sheet aba = xls.getSheet("Exportacao");
			CellStyle styleCellDouble = xls.createCellStyle();
			// Built-in POI format 2 is "0.00", used for the capital column in createRow.
			styleCellDouble.setDataFormat((short) 2);
			int ind = 1;
			// Each document's errors are caught inside the loop, so one failure writes an error
			// row and the batch goes on with the next document.
			for (String cpfCnpj : cnpjs) {
				try {
					// The credit check runs before validation, so with enrichment and no balance
					// even an invalid document gets a "Sem créditos" row.
					if (enriquecimento != null && !this.creditosService.temCredito(eu, compl.getValorEnriquecimento())) {
						Row semCredito = aba.createRow(ind);
						semCredito.createCell(0).setCellValue(cpfCnpj);
						semCredito.createCell(1).setCellValue("Sem créditos");
						++ind;
						continue;
					}
					// Invalid numbers are dropped silently, with no row and no charge.
					if (!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
						continue;
					}
					// An 11-digit value is a CPF and a 14-digit value is a CNPJ; CPFs are only
					// served in enrichment mode.
					if (enriquecimento == null && cpfCnpj.length() == 11) {
						aba.createRow(ind).createCell(1).setCellValue("Consulta de CPF apenas no enriquecimento");
						++ind;
						continue;
					}
					Mailing mailing = this.mailingService.buscarCnpj(cpfCnpj, true);
					// Only CNPJs need a registry hit; an enrichment CPF goes on with whatever
					// buscarCnpj returned, and createRow then takes its name and address columns
					// from the DataStone record.
					if ((mailing == null || mailing.getCpfCnpj() == null || mailing.getNome() == null)
							&& cpfCnpj.length() == 14) {
						Row naoEncontrado = aba.createRow(ind);
						naoEncontrado.createCell(0).setCellValue(cpfCnpj);
						naoEncontrado.createCell(1).setCellValue("CNPJ não encontrado na receita federal");
						++ind;
						continue;
					}

					VivoProspectBiEstrutura vpb = null;
					if (this.estruturaTipoService.isVivo(eu.getEstrutura())) {
						vpb = this.prospectBiService.getByCpfCnpj(eu.getEstrutura(), cpfCnpj);
					}

					// createRow returns the next free row index; it returns ind unchanged when no
					// DataStone record exists, and the charge below still runs in that case.
					ind = this.createRow(cpfCnpj, eu, aba, ind, styleCellDouble, mailing, vpb, consultaWhats);
					// A document is charged when there is no registry data or the registry
					// situation is "ATIVA" in any letter case; other situations are exported free.
					if (mailing == null || mailing.getSituacao().toUpperCase().equals("ATIVA")) {
						this.cobrar(enriquecimento, cpfCnpj, eu, compl.getValorEnriquecimento());
					}
					mailing = null;
				} catch (Exception e) {
					// In enrichment mode the error row tells the user the document was not
					// charged, since the exception stops the loop body before cobrar.
					if (enriquecimento != null) {
						aba.createRow(ind++).createCell(1).setCellValue(
								"Erro, esta consulta não foi cobrada: " + (e.getMessage() == null ? "" : e.getMessage()));
					} else {
						aba.createRow(ind++).createCell(1).setCellValue(e.getMessage() == null ? "" : e.getMessage());
					}
				}
			}
			// The file is stored under a random UUID name, and the value returned by the upload
			// becomes the method's result.
			String hashFile = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			hash = StorageUtil.uploadObjectInputStream(hashFile, ContentType.MULTIPART_FORM_DATA.toString(),
					isOutput);
			// The notification title and text follow the mode: "Enriquecimento" when an enrichment
			// is given, "Oportunidade" otherwise.
			if (enriquecimento != null) {
				this.notificacoesService.notify(eu, "Enriquecimento",
						"Enriquecimento " + nomeArquivo + " finalizado com sucesso", Boolean.FALSE, Boolean.FALSE,
						"enriquecimento-de-base");
			} else {
				this.notificacoesService.notify(eu, "Oportunidade",
						"Oportunidade " + nomeArquivo + " finalizado com sucesso", Boolean.FALSE, Boolean.FALSE,
						"enriquecimento-de-base");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Stream and workbook are closed together; an exception while closing is only logged
			// and does not replace the method's result or exception.
			try {
				is.close();
				xls.close();
			} catch (Exception e) {
				this.logger.error(e.getMessage());
			}

		}

		return hash;
	}

	/**
	 * Debits the enrichment price only when enriquecimentoItensService.cobrar reports that this
	 * document should be charged. Example: a price of 0.50 with partner lookup on becomes 0.52,
	 * and -0.52 is posted.
	 */
	private void cobrar(Enriquecimento enriquecimento, String cpfCnpj, EstruturaUsuario eu, BigDecimal valor) {
		if (enriquecimento == null) {
			return;
		}
		if (this.enriquecimentoItensService.cobrar(enriquecimento, cpfCnpj)) {
			if (enriquecimento.getConsultaSocios()) {
				valor = valor.add(BigDecimal.valueOf(0.02d));
				this.creditosService.transacionar(eu, "Enriquecimento " + cpfCnpj, valor.negate());
			} else {
				this.creditosService.transacionar(eu, "Enriquecimento " + cpfCnpj, valor.negate());
			}
		}
	}

	/**
	 * Writes one row per contact from getContatos, so a company with no contacts yields no rows
	 * but still saves its Cliente. Columns for a non-telephony structure: 0 document, 1 name, 2-3
	 * mother's name and birth date or trade name and staff, 4-5 partner name and CPF, 6 type, 7
	 * value, 8 WhatsApp. Address columns start at 9, and the optional Vivo pair lands at 21 and
	 * 22.
	 */
	private Integer createRow(String cpfCnpj, EstruturaUsuario eu, Sheet aba, Integer ind, CellStyle styleCellDouble,
			Mailing mailing, VivoProspectBiEstrutura vpb, Boolean consultaWhats) {
		DataStone ds = getByCpfCnpj(cpfCnpj);
		if (ds == null) {
			return ind;
		}
		try {
			// The Cliente is loaded or created first so that partners and contacts gathered below
			// attach to it before the single save at the end.
			Cliente cliente = this.getCliente(eu, ds);
			Set<ClienteContato> contatos = new HashSet<>();

			this.setPessoas(ds, cliente);
			if (mailing != null) {
				// Registry partners are added by name only, after the DataStone partners that
				// carry CPF, phone and e-mail.
				mailing.getSocios().forEach(pessoa -> {
					cliente.getPessoas().add(new Pessoa(cliente, pessoa.getNome()));
				});
			}

			List<DataStonecontatoDTO> contatosDTO = this.getContatos(ds);
			for (DataStonecontatoDTO dsc : contatosDTO) {
				Row row = aba.createRow(ind++);
				int col = 0;
				row.createCell(col).setCellValue(ds.getCpfCnpj());

				col++;
				row.createCell(col).setCellValue(ds.getNome());

				// Without registry data the two columns hold the DataStone mother's name and ISO
				// birth date; with it they hold the trade name and employee count.
				if (mailing == null) {
					col++;
					row.createCell(col).setCellValue(ds.getNomeMae() == null ? "" : ds.getNomeMae());
					col++;
					row.createCell(col).setCellValue(
							ds.getDataNascimento() == null ? "" : ds.getDataNascimento().format(DateTimeFormatter.ISO_DATE));
				} else {
					col++;
					row.createCell(col).setCellValue(mailing.getNomeFantasia());
					col++;
					row.createCell(col).setCellValue(ds.getFuncionarios() != null ? ds.getFuncionarios() : "");
				}

				contatos.add(this.getContato(cliente, dsc));
				col++;
				row.createCell(col).setCellValue(dsc.getNomeSocio() == null ? "" : dsc.getNomeSocio());
				col++;
				row.createCell(col).setCellValue(dsc.getCpfSocio() == null ? "" : StringUtil.normalizeCpf(dsc.getCpfSocio()));
				col++;
				row.createCell(col).setCellValue(dsc.getTipo().name());
				col++;
				row.createCell(col).setCellValue(dsc.getValor());

				// E-mail contacts and runs without WhatsApp lookup still advance col, so every row
				// keeps the same column positions.
				if (!dsc.getTipo().equals(DataStoneContatoTipoEnum.EMAIL)) {
					if (consultaWhats) {
						WhatsAppHave have = this.whatsAppHaveService.getHave(dsc.getValor());
						if (have != null && have.getHave()) {
							col++;
							row.createCell(col).setCellValue("SIM");
						} else {
							col++;
							row.createCell(col).setCellValue("NÃO");
						}
						// Each phone checked is charged separately with the configured
						// VALOR_TEM_WHATS price, whether the answer was SIM or NÃO.
						this.whatsAppService.cobrarConsultaWhats(cpfCnpj, eu,
								this.configurationsService.get(ConfigurationEnum.VALOR_TEM_WHATS).getBigDecimal());
					} else {
						col++;
					}
				} else {
					col++;
				}
				// Telephony structures get two extra columns: carrier and portability date. A
				// value that is not a plain number makes Long.valueOf throw, and the catch below
				// logs it, ending this company's rows without saving the Cliente.
				if (this.estruturaTipoService.isTelefonia(eu.getEstrutura())
						&& !dsc.getTipo().equals(DataStoneContatoTipoEnum.EMAIL)) {
					LocalDate port = null;
					String operadora = null;
					Portabilidade portabilidade = null;
					if (dsc.getValor() != null) {
						portabilidade = this.portabilidadeConsultaService.getPortabilidade(Long.valueOf(dsc.getValor()));
					}
					if (portabilidade != null) {
						port = portabilidade.getDataHora() == null ? null : portabilidade.getDataHora().toLocalDate();
						// The portability record's carrier wins; when it has none, or no
						// portability record exists, the carrier is looked up from the number
						// itself.
						operadora = portabilidade.getOperadora() == null
								? (this.operadoraService.getOperadora(dsc.getValor())).getNome()
								: portabilidade.getOperadora().getNome();
					} else {
						operadora = (this.operadoraService.getOperadora(dsc.getValor())).getNome();
					}
					col++;
					row.createCell(col).setCellValue(operadora == null ? "" : operadora);
					col++;
					row.createCell(col).setCellValue(port == null ? "" : port.format(FormatDate.DATE_BR.toDTF()));
				} else if (this.estruturaTipoService.isTelefonia(eu.getEstrutura())) {
					// E-mail rows in telephony structures skip the carrier and date columns to
					// stay aligned with phone rows.
					++col;
					++col;
				}

				if (mailing != null) {
					++col;
					row.createCell(col).setCellValue(mailing.getCep());
					++col;
					row.createCell(col).setCellValue(
							mailing.getLogradouro() == null ? "" : mailing.getLogradouro() + ", " + mailing.getNumero());
					++col;
					row.createCell(col).setCellValue(mailing.getBairro());
					++col;
					row.createCell(col).setCellValue(mailing.getCidade());
					++col;
					row.createCell(col).setCellValue(mailing.getEstado());
					++col;
					row.createCell(col).setCellValue(mailing.getOpcaoMei() != null
							? (mailing.getOpcaoMei().equals("S") ? "SIM" : "NÃO") : "");
					++col;
					row.createCell(col).setCellValue(mailing.getOpcaoSimples());
					++col;
					row.createCell(col).setCellValue(mailing.getSituacao());
					++col;
					row.createCell(col).setCellValue(mailing.getPorte());
					++col;
					// Capital is written as a number, or 0.0 when missing, and gets the "0.00"
					// style created in processarLote.
					row.createCell(col).setCellValue(
							mailing.getCapitalSocial() == null ? Double.valueOf("0.00").doubleValue() : mailing.getCapitalSocial().doubleValue());
					row.getCell(col).setCellStyle(styleCellDouble);
					++col;
					row.createCell(col).setCellValue(mailing.getDataAbertura() == null ? ""
							: mailing.getDataAbertura().format(FormatDate.DATE_BR.toDTF()));
					++col;
					row.createCell(col).setCellValue(this.getAtividades(mailing.getAtividades()));
				} else {
					++col;
					row.createCell(col).setCellValue(ds.getCep());
					++col;
					row.createCell(col).setCellValue(ds.getLogradouro() == null ? "" : ds.getLogradouro() + ", " + ds.getNumero());
					++col;
					row.createCell(col).setCellValue(ds.getBairro());
					++col;
					row.createCell(col).setCellValue(ds.getCidade());
					++col;
					row.createCell(col).setCellValue(ds.getEstado());
					// The DataStone branch fills only the five address columns. Skipping seven
					// more keeps later columns aligned with the registry branch: estado at 13 plus
					// 7 gives 20, the same column atividades uses.
					col += 7; // 7 colunas em branco
				}
				if (this.estruturaTipoService.isVivo(eu.getEstrutura()) && vpb != null) {
					col++;
					row.createCell(col).setCellValue(vpb.getFlagDisp().intValue());
					col++;
					row.createCell(col).setCellValue(vpb.getEnriquecimento());
				}
			}
			this.clienteService.salvar(cliente, eu, contatos);
		} catch (Exception e) {
			this.logger.error(e.getMessage());
		}
		return ind;
	}

	/**
	 * Returns "code-description" of the first activity flagged principal in the set's iteration
	 * order, or an empty string when none is flagged.
	 */
	private String getAtividades(Set<MailingAtividade> atividades) {
		for (MailingAtividade atividade : atividades) {
			if (atividade.getPrincipal()) {
				return atividade.getCnae().getCodigo() + "-" + atividade.getCnae().getDescricao();
			}
		}
		return "";
	}

	/**
	 * Fills only the Cliente address and name fields that are empty, so values already stored are
	 * never overwritten by DataStone data.
	 */
	private Cliente getCliente(EstruturaUsuario eu, DataStone ds) {
		Cliente cliente = this.clienteService.getAndCreateCliente(eu, ds.getCpfCnpj());

		if (StringUtil.isEmpty(cliente.getBairro())) {
			cliente.setBairro(ds.getBairro());
		}
		if (StringUtil.isEmpty(cliente.getCep())) {
			cliente.setCep(ds.getCep());
		}
		if (StringUtil.isEmpty(cliente.getCidade())) {
			cliente.setCidade(ds.getCidade());
		}
		if (StringUtil.isEmpty(cliente.getComplemento())) {
			cliente.setComplemento(ds.getComplemento());
		}
		if (StringUtil.isEmpty(cliente.getEstado())) {
			cliente.setEstado(ds.getEstado());
		}
		if (StringUtil.isEmpty(cliente.getNome())) {
			cliente.setNome(ds.getNome());
		}
		if (StringUtil.isEmpty(cliente.getNumero())) {
			cliente.setNumero(ds.getNumero());
		}

		return cliente;
	}

	/**
	 * Every contact built here is stored as unverified with relevance level 6; any non-EMAIL
	 * DataStone type maps to TELEFONE.
	 */
	private ClienteContato getContato(Cliente cliente, DataStonecontatoDTO dsc) {
		ClienteContato cc = new ClienteContato();
		cc.setCliente(cliente);
		cc.setTipo(
				dsc.getTipo().equals(DataStoneContatoTipoEnum.EMAIL) ? TipoContatoEnum.EMAIL : TipoContatoEnum.TELEFONE);
		cc.setValor(dsc.getValor());
		cc.setVerificado(ClienteContatoVerficadoEnum.NAO_VERIFICADO);
		cc.setNivelRelevancia(6);
		return cc;
	}

	void delete(DataStone dataStone) {
		this.dataStoneRepository.delete(dataStone);
	}

	/**
	 * Partners without a name or CPF are skipped. For the rest, every existing Pessoa with the
	 * same name gets the partner's CPF, first phone and first e-mail. A new Pessoa built from
	 * those fields is then added as well.
	 */
	private void setPessoas(DataStone ds, Cliente cliente) {

		for (DataStoneSocios dss : ds.getSocios()) {
			if (dss.getNomeSocio() == null) {
				continue;
			}
			if (dss.getCpf() == null) {
				continue;
			}
			cliente.getPessoas().forEach(e -> {
				if (dss.getNomeSocio().equals(e.getNome())) {
					e.setCpf(dss.getCpf());
					e.setCelular(dss.getTelefone1() != null ? dss.getTelefone1() : "");
					e.setEmail(dss.getEmail1() != null ? dss.getEmail1() : "");
				}
			});

			cliente.getPessoas().add(new Pessoa(dss.getNomeSocio(), dss.getCpf(), "",
					dss.getEmail1() != null ? dss.getEmail1() : "", dss.getTelefone1() != null ? dss.getTelefone1() : "", null, null));
		}
	}

	/**
	 * Lists the company's own contacts first, with an empty partner name and no partner CPF. Each
	 * named partner then adds up to four entries: phone 1 and phone 2 as CELULAR, e-mail 1 and
	 * e-mail 2 as EMAIL, skipping null or empty values. Example: a partner with only telefone1 and
	 * email1 adds two entries.
	 */
	private List<DataStonecontatoDTO> getContatos(DataStone ds) {
		List<DataStonecontatoDTO> retorno = new ArrayList<>();

		for (DataStoneContato dsc : ds.getContatos()) {
			DataStonecontatoDTO dto = new DataStonecontatoDTO();
			dto.setNomeSocio("");
			dto.setTipo(dsc.getTipo());
			dto.setValor(dsc.getValor());
			retorno.add(dto);
		}

		for (DataStoneSocios dss : ds.getSocios()) {
			if (dss.getNomeSocio() != null && dss.getTelefone1() != null && !dss.getTelefone1().isEmpty()) {
				DataStonecontatoDTO dto = new DataStonecontatoDTO();
				dto.setNomeSocio(dss.getNomeSocio());
				dto.setCpfSocio(dss.getCpf());
				dto.setTipo(DataStoneContatoTipoEnum.CELULAR);
				dto.setValor(dss.getTelefone1());
				retorno.add(dto);
			}

			if (dss.getNomeSocio() != null && dss.getTelefone2() != null && !dss.getTelefone2().isEmpty()) {
				DataStonecontatoDTO dto = new DataStonecontatoDTO();
				dto.setNomeSocio(dss.getNomeSocio());
				dto.setCpfSocio(dss.getCpf());
				dto.setTipo(DataStoneContatoTipoEnum.CELULAR);
				dto.setValor(dss.getTelefone2());
				retorno.add(dto);
			}

			if (dss.getNomeSocio() != null && dss.getEmail1() != null && !dss.getEmail1().isEmpty()) {
				DataStonecontatoDTO dto = new DataStonecontatoDTO();
				dto.setNomeSocio(dss.getNomeSocio());
				dto.setCpfSocio(dss.getCpf());
				dto.setTipo(DataStoneContatoTipoEnum.EMAIL);
				dto.setValor(dss.getEmail1());
				retorno.add(dto);
			}

			if (dss.getNomeSocio() != null && dss.getEmail2() != null && !dss.getEmail2().isEmpty()) {
				DataStonecontatoDTO dto = new DataStonecontatoDTO();
				dto.setNomeSocio(dss.getNomeSocio());
				dto.setCpfSocio(dss.getCpf());
				dto.setTipo(DataStoneContatoTipoEnum.EMAIL);
				dto.setValor(dss.getEmail2());
				retorno.add(dto);
			}
		}
		return retorno;
	}
}
