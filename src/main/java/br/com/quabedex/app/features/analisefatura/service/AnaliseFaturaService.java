/*
 * Imports invoice files as AnaliseFatura records and turns an analysis into an order. upload
 * buffers the file, stores the original in object storage under a random key, reads header data
 * (customer name, CPF/CNPJ, account, due date, total, month-year, carrier) from a text or PDF
 * file, and then returns an existing record with the same user, document, account, due date and
 * carrier, or saves a new one. createTask builds or refreshes a Pedido from an analysis and its
 * proposal items, replacing the order's items and adding invoice details to its complement text.
 * The other methods query, reprocess or delete analyses; list queries are limited to the user's
 * hierarchy.
 */
package br.com.quabedex.app.features.analisefatura.service;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaDTO;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaItem;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaProposta;
import br.com.quabedex.app.features.analisefatura.model.StatusAnalise;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaItemRepository;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaRepository;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.service.PedidoDeleteService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemSolicitacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;
import br.com.quabedex.commons.regex.Recognizer;
import br.com.quabedex.filereader.pdf.pdfbox.PDFReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class AnaliseFaturaService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private AnaliseFaturaRepository analiseFaturaRepository;
	
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;
	
	@Autowired
	private PedidoService pedidoService;
	
	@Autowired
	private ClienteService clienteService;
	
	@Autowired
	private PedidoItemEtapaService pedidoItemEtapaService;
	
	@Autowired
	private PedidoItemSolicitacaoService pedidoItemSolicitacaoService;
	
	@Autowired
	private AnaliseFaturaItemRepository analiseFaturaItemRepository;
	
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	
	@Autowired
	private PedidoDeleteService pedidoDeleteService;

	public List<AnaliseFaturaItem> getFaturaItens(AnaliseFatura af) {
		return analiseFaturaItemRepository.findByAnaliseFatura(af);
	}

	/**
	 * Sets the record back to the same AGUARDANDO status that upload gives new records, with the
	 * observation cleared, and returns the saved entity.
	 */
	public AnaliseFatura reprocessar(AnaliseFatura af) {	
		af.setObservacao("");
		af.setStatusAnalise(StatusAnalise.AGUARDANDO);
		return analiseFaturaRepository.save(af);
	 }
	
	/**
	 * The hierarchy ids are resolved from the user first, so the query only covers those. The
	 * other filters and the paging go straight to the repository.
	 */
	public List<AnaliseFaturaDTO> getAnalises(Long faturaId, EstruturaUsuario eu, Set<String> cnpjs, boolean semAtividade, Pageable pageable) {
		Set<Long> hierarquia = hierarquiaService.getHierarquia(eu);
		return analiseFaturaRepository.findAnalises(faturaId, hierarquia, cnpjs, semAtividade, pageable);
	}
	
	/**
	 * Takes the same filters as getAnalises without paging, so the count matches the full result
	 * set behind the pages.
	 */
	public long countAnalises(Long faturaId, EstruturaUsuario eu, Set<String> cnpjs, boolean semAtividade) {
		Set<Long> hierarquia = hierarquiaService.getHierarquia(eu);
		return analiseFaturaRepository.countAnalises(faturaId, hierarquia, cnpjs, semAtividade);
	}

	public void delete(Long analiseFaturaId) throws Exception {
		// Optional.get() throws NoSuchElementException when no row has this id. This path always
		// removes the storage objects too.
		delete(analiseFaturaRepository.findById(analiseFaturaId).get(), true);
	}
	
	/**
	 * Storage objects are deleted before the row. If a storage deletion throws, the exception
	 * propagates and the row stays.
	 */
	public void delete(AnaliseFatura af, Boolean excluirAnexoBucket) throws Exception {
		if (excluirAnexoBucket) {
			StorageUtil.deleteObject(af.getHashArquivoAnalisado());
			StorageUtil.deleteObject(af.getHashArquivoOriginal());
			StorageUtil.deleteObject(af.getHashArquivoAnalisadoDetalhamento());
		}
		analiseFaturaRepository.delete(af);
	}

	public AnaliseFatura upload(EstruturaUsuario eu, InputStream isFile, String fileName) {
		InputStream firstClone = null;
		InputStream secondClone = null;
		ByteArrayOutputStream baosOrbit = null;
		String objetoOriginal = null;
		try {	
		    // The whole input is copied into memory so it can be read twice: one copy is uploaded
		    // and the other is parsed.
		    baosOrbit = new ByteArrayOutputStream();
		    isFile.transferTo(baosOrbit);
			firstClone = new ByteArrayInputStream(baosOrbit.toByteArray());
			secondClone = new ByteArrayInputStream(baosOrbit.toByteArray());
			
			String extensao = FileUtil.getExtension(fileName);
			// The storage key is this hash plus the extension. The two result file names come from
			// the same hash, for example hash + ".xlsx" and hash + "-detalhamento.XLS". Only the
			// original is uploaded here.
			String hash = HashUtil.getUUI();

			StorageUtil.uploadObjectInputStream(hash+extensao, firstClone);
			// Set only after the upload returns, so the catch block deletes an object only when
			// one was actually stored.
			objetoOriginal = hash+extensao;
			AnaliseFatura af = new AnaliseFatura();
			af.setDataHoraImportacao(LocalDateTime.now());
			af.setEstruturaUsuario(eu);
			af.setHashArquivoOriginal(hash+extensao);
			af.setHashArquivoAnalisado(hash+".xlsx");
			af.setHashArquivoAnalisadoDetalhamento(hash+"-detalhamento.XLS");
			af.setNomeArquivo(fileName);
			af.setStatusAnalise(StatusAnalise.AGUARDANDO);
			// The comparison ignores case. Every other extension goes to the PDF parser.
			if (extensao.toLowerCase().equals(".txt")) {
				setDadosFaturaTxt(af, secondClone);
			} else {
				setDadosFaturaPdf(af, secondClone);
			}
			
			// A duplicate is found by five fields taken from the file. A PDF whose fields could
			// not be read has empty or null values, and the lookup still runs with them.
			AnaliseFatura afExistente = analiseFaturaRepository.findByEstruturaUsuarioAndCpfCnpjAndCodigoContaAndDataVencimentoAndOperadora(eu, af.getCpfCnpj(), af.getCodigoConta(), af.getDataVencimento(), af.getOperadora());
			if (afExistente != null) {
				// The existing record is returned with this observation but is not saved here. The
				// upload just made is removed because the existing record keeps its own original.
				afExistente.setObservacao("Fatura já estava importada");
				StorageUtil.deleteObject(objetoOriginal);
				return afExistente;
			} else {
				return analiseFaturaRepository.save(af);
			}		
			
		} catch (Exception e) {
			// Cleanup is best effort. Whatever failed is reported as a BusinessException carrying
			// the original message.
			if (objetoOriginal != null) {
				try {
					StorageUtil.deleteObject(objetoOriginal);
				} catch (Exception e2) {}
			}
			throw new BusinessException("Erro ao importar a fatura: "+e.getMessage());
		} finally {
			// Closes the caller's stream as well as the buffers. Errors while closing are ignored.
			try {
				if (firstClone != null) firstClone.close();
				if (secondClone != null) secondClone.close();
				if (baosOrbit != null) baosOrbit.close();
				if (isFile != null) isFile.close();
			} catch (Exception e1) {}
		}
	}

	private void setDadosFaturaTxt(AnaliseFatura af, InputStream secondClone) {
		try {
			// The text is decoded as ISO-8859-15 and split on line feeds. A file needs at least 11
			// lines, and its first line must contain a hyphen.
			String[] arr = InputStreamUtil.toString(secondClone, Charset.forName("ISO-8859-15")).split("\n");
			if (arr.length < 11 || !arr[0].contains("-")) {
				throw new BusinessException("Erro ao processar, arquivo não reconhecido");
			}
			
			// The name is the text before the first hyphen, and the document is the digits after
			// the last one. For example, "NOME - 12345678000190" gives "NOME" and
			// "12345678000190". A hyphen inside the document itself would split it too.
			String[] arrNomeCnpj = arr[0].split("-");
			String nome = arrNomeCnpj[0].trim();
			String cpfCnpj = StringUtil.numbersOnly(arrNomeCnpj[arrNomeCnpj.length-1]);
			if (!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
				throw new BusinessException("Erro ao processar, cpfCnpj "+cpfCnpj+" inválido");
			}
			
			String conta = "";
			LocalDate vencimento = null;
			BigDecimal valorTotal = null;
			String mesAno = "";
				
			// TXT input is always given this one carrier, whatever the file contains.
			af.setOperadora(OperadoraEnum.CLARO);
			
			// Each field takes its value from the last matching line before the stop. If no line
			// holds a due date, vencimento stays null and mesAno stays empty.
			for (String l: arr) {
				if (l.contains("Vencimento:")) {
					// Takes the first day-month-year date in the line, with a two- or four-digit
					// year. mesAno is formatted from that date.
					vencimento = DateTimeUtil.toDate(Recognizer.getFirst(l, "\\b((0[1-9]|[12][0-9]|3[01])[-/.]+(0[1-9]|1[012])[-/.]+([12][0-9]{3}|\\d{2}))\\b"), FormatDate.DATE_BR);
					mesAno = vencimento.format(FormatDate.BR_MES_ANO.toDTF());
				}
				
				if (l.contains("Valor:")) {
					valorTotal = Recognizer.getDecimal(l);
				}
				
				if (l.contains("débito automático")) {
					conta = StringUtil.numbersOnly(l);
				}
				
				// The stop test comes after the field tests, so the stop line is still read.
				// "Identificação para débito automático" also contains "débito automático", so the
				// account digits come from that line just before the break.
				if (l.contains("Identificação para débito automático") || l.contains("Origem(UF)-Destino")) {
					break;
				}
			}
			
			af.setDataVencimento(vencimento);
			af.setValorTotal(valorTotal);
			af.setMesAno(mesAno);
			af.setCodigoConta(conta);
			af.setCpfCnpj(cpfCnpj);
			af.setNomeCliente(nome);				
			
		} catch (Exception e) {
			// Every failure, including the two validation messages above, is replaced by this
			// single message.
			throw new BusinessException("Erro ao processar, arquivo não parece valido. (TXT aceito apenas para faturas da CLARO)");
		}
	}

	/**
	 * Each carrier branch swallows its own failures. Fields assigned before the failure keep their
	 * values, and the rest stay at "" or null. The carrier is set by the first branch whose marker
	 * text appears on page 1.
	 */
	private void setDadosFaturaPdf(AnaliseFatura af, InputStream secondClone) {
		PDFReader reader = null;
		try {
			String nome = "";
			String cpfCnpj = "";
			String conta = "";
			LocalDate vencimento =  null;
			BigDecimal valorTotal = null;
			String mesAno = "";
			reader = new PDFReader(secondClone);
			
			String page1 = reader.readPage(1);
			if (page1.contains("www.vivo.com.br/meuvivo") || page1.contains("VEJA O USO DETALHADO DO VIVO")) {
				try {
					// Takes the text from "Nome do Cliente" up to "Cód." and joins it into one
					// line. After the first date and the first amount are removed, what is left is
					// the customer name.
					String firstPart = page1.substring(page1.indexOf("Nome do Cliente"));
					firstPart = StringUtil.removeLineBreaks(firstPart);
					firstPart = firstPart.substring(0, firstPart.indexOf("Cód.")).replace("Cód.", "").replace("Nome do Cliente", "");
					String data = Recognizer.getFirst(firstPart, "\\b((0[1-9]|[12][0-9]|3[01])[-/.]+(0[1-9]|1[012])[-/.]+([12][0-9]{3}|\\d{2}))\\b").trim();
					String valor = Recognizer.getFirst(firstPart, "([+-]?([^0]\\d+|\\d{1,3}(\\.\\d{3})*),(\\d+))").trim();
					nome = firstPart.replace(data, "").replace(valor, "").trim();
					valorTotal = Recognizer.getDecimal(valor);
					vencimento = DateTimeUtil.toDate(data, FormatDate.DATE_BR);
					// The account is the digits between "da Conta" and "Mês".
					conta = StringUtil.numbersOnly(page1.substring(page1.indexOf("da Conta"), page1.indexOf("Mês")));
					mesAno = page1.substring(page1.indexOf("Mês Referência ")).replace("Mês Referência ", "").trim();
					// Keeps the first seven characters after "Mês Referência " and reduces them to
					// digits, so a "MM/YYYY" value becomes six digits.
					mesAno = StringUtil.numbersOnly(mesAno.substring(0, 7));
					
					// Page 2 is checked for the CPF/CNPJ label first. Page 3 is read when neither
					// page 2 nor page 1 has the label.
					String pageCnpj = reader.readPage(2);
					if (!pageCnpj.contains("CPF/CNPJ")) {
						pageCnpj = reader.readPage(1);
						if (!pageCnpj.contains("CPF/CNPJ")) {
							pageCnpj = reader.readPage(3);
						} else {
							pageCnpj = "";
						}
					}
					
					if (!pageCnpj.isBlank()) {
						pageCnpj = pageCnpj.substring(pageCnpj.indexOf("CPF/CNPJ"));
						// The pattern matches a 14-digit CNPJ or an 11-digit CPF, with or without
						// dots, slash and hyphen. Only the digits are kept.
						cpfCnpj = StringUtil.numbersOnly(Recognizer.getFirst(pageCnpj, "(\\b([0-9]{2}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[\\/]?[0-9]{4}[-]?[0-9]{2})\\b)|(\\b([0-9]{3}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[-]?[0-9]{2})\\b)"));
					}										
				} catch (Exception e) {
				}
				
				af.setOperadora(OperadoraEnum.VIVO);
				
			} else if (page1.contains("www.claro.com.br")) {
				try {
					// The name is the first line of page 1. The account is the digits between "Nº
					// da Conta" and the CPF/CNPJ label.
					nome = page1.substring(0, page1.indexOf("\n")).trim();
					cpfCnpj = StringUtil.numbersOnly(Recognizer.getFirst(page1.substring(page1.indexOf("CPF/CNPJ")), "(\\b([0-9]{2}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[\\/]?[0-9]{4}[-]?[0-9]{2})\\b)|(\\b([0-9]{3}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[-]?[0-9]{2})\\b)"));
					conta = StringUtil.numbersOnly(page1.substring(page1.indexOf("Nº da Conta"), page1.indexOf("CPF/CNPJ")));
					
					if (!page1.contains("Total do Mês")) {
						int iPage = 2;
						// on a page without the total, move on to the next one
						while (valorTotal == null && iPage < reader.getPageCount()) {
							// On a page without "Total do Mês", indexOf returns -1 and substring
							// throws. The catch then moves on to the next page.
							try {						
								String pagex = reader.readPage(iPage);
								valorTotal = Recognizer.getDecimal(pagex.substring(pagex.indexOf("Total do Mês")));
							} catch (Exception e) {
								iPage++;
							}
						}						
					} else {
						valorTotal = Recognizer.getDecimal(page1.substring(page1.indexOf("Total do Mês")));
					}				
 
					// The due date is the last date between "Vencimento" and the later marker
					// text. The month is not padded with a zero, so month 3 gives "3/" and then
					// the year, unlike the other branches.
					vencimento = DateTimeUtil.toDate(Recognizer.getLast(page1.substring(page1.indexOf("Vencimento"), page1.indexOf("EEEEEEEEEEEE")), "\\b((0[1-9]|[12][0-9]|3[01])[-/.]+(0[1-9]|1[012])[-/.]+([12][0-9]{3}|\\d{2}))\\b"), FormatDate.DATE_BR);
					mesAno = vencimento.getMonthValue() + "/"+ vencimento.getYear();
				} catch (Exception e) {
				}
				af.setOperadora(OperadoraEnum.CLARO);	
				
			} else if (page1.contains("WWW.MEUTIM.COM.BR")) {
				try {
					// The name is the text between "NOME DO CLIENTE" and "IDENTIFICA", joined into
					// one line. The due date is the first date after "VENCIMENTO", and the account
					// is the digits on the line that starts at "FATURA DE PAGAMENTO:".
					nome = StringUtil.removeLineBreaks(page1.substring(page1.indexOf("NOME DO CLIENTE"), page1.indexOf("IDENTIFICA")).replace("NOME DO CLIENTE", "")).trim();
					cpfCnpj = StringUtil.numbersOnly(Recognizer.getFirst(page1.substring(page1.indexOf("CPF/CNPJ: ")), "(\\b([0-9]{2}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[\\/]?[0-9]{4}[-]?[0-9]{2})\\b)|(\\b([0-9]{3}[\\.]?[0-9]{3}[\\.]?[0-9]{3}[-]?[0-9]{2})\\b)"));
					vencimento = DateTimeUtil.toDate(Recognizer.getFirst(page1.substring(page1.indexOf("VENCIMENTO")), "\\b((0[1-9]|[12][0-9]|3[01])[-/.]+(0[1-9]|1[012])[-/.]+([12][0-9]{3}|\\d{2}))\\b").trim(), FormatDate.DATE_BR);
					conta = page1.substring(page1.indexOf("FATURA DE PAGAMENTO:"));
					conta = StringUtil.numbersOnly(conta.substring(0, conta.indexOf("\n")));
					// mesAno is kept as the raw text between "REF:" and "PERÍODO", with no
					// reformatting.
					mesAno = page1.substring(page1.indexOf("REF:"), page1.indexOf("PERÍODO")).replace("REF:", "").trim();
					valorTotal = Recognizer.getDecimal(page1.substring(page1.indexOf("VALOR")));
				} catch (Exception e) {
				}
				af.setOperadora(OperadoraEnum.TIM);
				
			} else if (page1.contains("WWW.OI.COM.BR")) {
				try {
					// The first date anywhere on page 1 is taken as the due date. That same string
					// marks the end of the month-year text that starts after "EMPRESAS".
					String venc = Recognizer.getFirst(page1, "\\b((0[1-9]|[12][0-9]|3[01])[-/.]+(0[1-9]|1[012])[-/.]+([12][0-9]{3}|\\d{2}))\\b");
					vencimento = DateTimeUtil.toDate(venc, FormatDate.DATE_BR);
					mesAno = page1.substring(page1.indexOf("EMPRESAS"), page1.indexOf(venc)).replace("EMPRESAS", "").trim();
					// A trailing space is added after the text from "PAGAR" before the decimal is
					// parsed.
					valorTotal = Recognizer.getDecimal(page1.substring(page1.indexOf("PAGAR"))+" ");
					conta = page1.substring(page1.indexOf("NÚMERO DO CLIENTE"));
					conta = StringUtil.numbersOnly(conta.substring(0, conta.indexOf("\n")));
					cpfCnpj = page1.substring(page1.indexOf("CNPJ"));
					// Twenty-four characters hold "CNPJ: " plus a formatted 18-character CNPJ, so
					// 6 + 18 = 24. If fewer characters remain, substring throws and the rest of
					// the fields stay unset.
					cpfCnpj = StringUtil.numbersOnly(cpfCnpj.substring(0, 24));
					nome = page1.substring(page1.indexOf("SERVIÇOS UTILIZADOS"), page1.indexOf("CNPJ")).replace("SERVIÇOS UTILIZADOS", "").trim();
				} catch (Exception e) {
				}
				af.setOperadora(OperadoraEnum.OI);
				
			} else {
				// These carriers get no field extraction, so every field below keeps its default.
				if (page1.contains("nextel")) {
					af.setOperadora(OperadoraEnum.NEXTEL);
				} else {
					af.setOperadora(OperadoraEnum.OUTRA);
				}			
			}
			
			// Runs even when a branch failed partway, so partial results are still stored on the
			// record.
			af.setDataVencimento(vencimento);
			af.setValorTotal(valorTotal);
			af.setMesAno(mesAno);
			af.setCodigoConta(conta);
			af.setCpfCnpj(cpfCnpj);
			af.setNomeCliente(nome);		
			
		} catch (Exception e) {
			// Errors are only logged. upload then goes on to the duplicate check and the save with
			// whatever fields were set, and the carrier may be unset if the failure came before a
			// branch.
			LoggerFactory.getLogger(AnaliseFaturaService.class).error(e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (Exception e1) {
			}
		}
	}

	public AnaliseFatura getById(Long id) {
		// Throws NoSuchElementException when no row has this id.
		return analiseFaturaRepository.findById(id).get();
	}

	public AnaliseFatura save(AnaliseFatura af) {
		return analiseFaturaRepository.save(af);
	}

	/**
	 * This method and the three after it look up solicitation types by the structure's type only.
	 */
	public PedidoItemSolicitacao getPortado(Estrutura estrutura) {
		return pedidoItemSolicitacaoService.getPortado(estrutura.getEstruturaTipo());
	}
	
	public PedidoItemSolicitacao getNovo(Estrutura estrutura) {
		return pedidoItemSolicitacaoService.getNovo(estrutura.getEstruturaTipo());
	}
	
	public PedidoItemSolicitacao getRenovacao(Estrutura estrutura) {
		return pedidoItemSolicitacaoService.getRenovacao(estrutura.getEstruturaTipo());
	}

	public List<PedidoItemSolicitacao> getSolicitacao(Estrutura estrutura) {
		return pedidoItemSolicitacaoService.getAtivos(estrutura.getEstruturaTipo());
	}

	public Pedido createTask(EstruturaUsuario eu, AnaliseFatura af, Set<AnaliseFaturaProposta> itemsProposta) {
		Pedido pedido = null;
		// An existing order is reused only for a positive activity id. A null or zero id, or a
		// lookup that yields null, leads to a new order.
		if (af.getAtividadeId() != null && af.getAtividadeId() > 0L) {
			pedido = pedidoService.getById(af.getAtividadeId());
		}
		
		String movimentacao;

		if (pedido == null) {
			movimentacao = "Criando pedido a partir da fatura #"+af.getId();
			pedido = new Pedido();
			// The client is found or created from the document and name read from the invoice.
			pedido.setCliente(clienteService.getAndCreateCliente(eu, af.getCpfCnpj(), af.getNomeCliente()));
			pedido.setEstruturaUsuario(eu);
			pedido.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		} else {
			// Old items are removed before the new set is assigned, so the order ends up with the
			// current proposal items only.
			pedidoDeleteService.deleteItens(pedido);
			movimentacao = "Atualizando pedido a partir da fatura #"+af.getId();
		}
			
		// The origin is set before getTaskItens, which uses it to pick the initial stage.
		pedido.setPedidoOrigem(pedidoOrigemService.getOrigemAtividade(eu.getEstrutura()));
		// Called before saving, while a new order has no id yet, which is how getComplemento
		// chooses the "GERADA" wording.
		pedido.setComplementos(getComplemento(af, pedido));
		pedido.setValorFaturaOrigem(af.getValorTotal());
		pedido.setItens(getTaskItens(pedido, itemsProposta));
		
		return pedidoService.salvar(pedido, movimentacao, eu, true);
	}

	private Set<PedidoItem> getTaskItens(Pedido pedido, Set<AnaliseFaturaProposta> itemsProposta) {		
		// One initial stage, from the user's structure and the order's origin, is shared by every
		// created item.
		PedidoItemEtapa etapa = pedidoItemEtapaService.getEtapaInicial(pedido.getEstruturaUsuario().getEstrutura(), pedido.getPedidoOrigem());
		Set<PedidoItem> pedidoItem = new HashSet<>();
		for (AnaliseFaturaProposta i: itemsProposta) {
			// Proposal items marked as deleted are skipped. The others become items with no
			// discount, counted in production, with today's reference date and their number,
			// solicitation, product, quantity and value copied over.
			if (i.getExcluido()) {
				continue;
			}
			PedidoItem p = new PedidoItem();
			p.setPedido(pedido);
			p.setDescontoPorItem(BigDecimal.ZERO);
			p.setConsiderarProducao(Boolean.TRUE);
			p.setDataReferencia(LocalDate.now());
			p.setNumero(i.getNumero());
			p.setPedidoItemEtapa(etapa);
			p.setPedidoItemSolicitacao(i.getPedidoItemSolicitacao());
			p.setProduto(i.getProduto());
			p.setQuantidade(i.getQuantidade());
			p.setValorUnitario(i.getValor());
			pedidoItem.add(p);
			p = null;
		}
		etapa = null;
		return pedidoItem;
	}

	private String getComplemento(AnaliseFatura af, Pedido pedido) {
		// When the complement already holds an invoice block, it is returned unchanged. A later
		// update from another invoice therefore keeps the first invoice's details.
		if (pedido.getComplementos() != null 
				&& pedido.getComplementos().contains("CODIGO: #") 
				&& pedido.getComplementos().contains("VIA FATURA")) {
			return pedido.getComplementos();
		}
		
		StringBuilder dadosFatura = new StringBuilder();
		// The new block is added after any existing text. For a new order with no complement, the
		// text starts "ATIVIDADE GERADA VIA FATURA" and then "CODIGO: #" with the analysis id.
		if (pedido.getComplementos() != null) {
			dadosFatura.append(pedido.getComplementos()).append("\n");
		}
		
		if (pedido.getId() == null) {
			dadosFatura.append("ATIVIDADE GERADA VIA FATURA").append("\n");	
		} else {
			dadosFatura.append("ATIVIDADE ATUALIZADA VIA FATURA").append("\n");
		}
		dadosFatura.append("CODIGO: #").append(af.getId()).append("\n");
		// Only the operator is turned into "" when null. The other values are appended as the text
		// "null" when they are missing.
		dadosFatura.append("OPERADORA: ").append(af.getOperadora() == null ? "" : af.getOperadora().name()).append("\n");
		dadosFatura.append("CPF-CNPJ: ").append(af.getCpfCnpj()).append("\n");
		dadosFatura.append("CLIENTE: ").append(af.getNomeCliente()).append("\n");
		dadosFatura.append("CONTA: ").append(af.getCodigoConta()).append("\n");
		dadosFatura.append("MES-ANO: ").append(af.getMesAno()).append("\n");
		// LocalDate is appended in its ISO year-month-day form, not in the Brazilian format used
		// for parsing.
		dadosFatura.append("VENCIMENTO: ").append(af.getDataVencimento()).append("\n");
		dadosFatura.append("VALOR: R$ ").append(af.getValorTotal()).append("\n");
		
		return dadosFatura.toString();
	}

	public List<AnaliseFatura> getByEstrutura(Estrutura estrutura) {
		return analiseFaturaRepository.findByEstruturaUsuarioEstrutura(estrutura);
	}

	public List<AnaliseFatura> getByHashArquivoOriginal(String hashArquivoOriginal) {
		return analiseFaturaRepository.findByhashArquivoOriginal(hashArquivoOriginal);
	}
}
