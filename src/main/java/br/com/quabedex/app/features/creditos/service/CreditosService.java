/*
 * Manages a user's prepaid credit: invoices for buying credit, the ledger of credit movements, and
 * balance checks. Payment goes through validarPagamento or pagar. These reload the invoice, try to
 * register the customer and issue a sales note through EnotasService, then mark the invoice paid,
 * save it, post a credit entry through transacionar and notify the user. Each ledger entry keeps
 * the balance returned by UsuarioService. A separate pass, checarNota, later fills in the note's
 * PDF link for invoices listed as having a note.
 */
package br.com.quabedex.app.features.creditos.service;

import br.com.quabedex.app.features.cobranca.service.EnotasService;
import br.com.quabedex.app.features.creditos.model.Creditos;
import br.com.quabedex.app.features.creditos.model.CreditosFatura;
import br.com.quabedex.app.features.creditos.model.CreditosFaturaDTO;
import br.com.quabedex.app.features.creditos.model.CreditosFaturaStatusEnum;
import br.com.quabedex.app.features.creditos.repository.CreditosFaturaRepository;
import br.com.quabedex.app.features.creditos.repository.CreditosRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import jakarta.servlet.ServletRequest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class CreditosService implements Serializable {

	private static final long serialVersionUID = 1L;
	private Logger logger = LoggerFactory.getLogger(CreditosService.class);

	@Autowired
	private UsuarioService usuarioService;
	@Autowired
	private CreditosRepository repository;
	@Autowired
	private CreditosFaturaRepository creditosFaturaRepository;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private EnotasService enotasService;

	public CreditosFatura getByStarkId(String starkId) {
		return creditosFaturaRepository.findByStarkId(starkId);
	}
	
	public List<CreditosFaturaDTO> getNoLink() {
		return creditosFaturaRepository.findNotaEmitida();
	}

	/**
	 * Entry point by external invoice id: an unknown id is ignored, and an invoice not yet PAGO
	 * goes to pagar, which rechecks the status itself.
	 */
	public void validarPagamento(String starkId) {
		CreditosFatura cf = getByStarkBankId(starkId);
		if (cf == null) {
			return;
		}
		if (!cf.getStatus().equals(CreditosFaturaStatusEnum.PAGO)) {
			pagar(cf);
		}
	}

	public CreditosFatura getByStarkBankId(String invoiceId) {
		return creditosFaturaRepository.findByStarkId(invoiceId);
	}

	public void pagar(CreditosFatura fatura) {
		try {
			// Reloads the invoice so the paid check uses the stored status rather than the
			// caller's copy; a second call for a paid invoice returns here and credits nothing
			// twice.
			fatura = creditosFaturaRepository.findById(fatura.getId()).get();
			if (fatura.getStatus().equals(CreditosFaturaStatusEnum.PAGO)) return;
			
			Usuario u = fatura.getEstruturaUsuario().getUsuario();
			String numero = StringUtil.numbersOnly(u.getNumero());
			// When the user's number has no digits, "00" is sent as the address number instead.
			if (numero == null || numero.isEmpty()) {
				numero = "00";
			}
			try {
					// CLIENTE
					if (u.getEnotasClientId() == null) {
						String enotasClientId = enotasService.cadatrarCliente(u.getCpf(), u.getNome(), u.getEmail(), u.getCelular(), u.getLogradouro(), numero, u.getCompl(), u.getBairro(), u.getCidade(), u.getEstado(), u.getCep());
						u.setEnotasClientId(enotasClientId);
						usuarioService.salvar(u, fatura.getEstruturaUsuario());
					}					
					// NOTA
					String enotasId = enotasService.emitirVenda(u.getEnotasClientId(), LocalDate.now(), fatura.getValor(), "Creditos");
					fatura.setEnotasId(enotasId);
			} catch (Exception e) {
			}
			fatura.setStatus(CreditosFaturaStatusEnum.PAGO);
			fatura.setDataPagamento(LocalDate.now());
			// Saving comes before crediting: if salvarFatura rejects the invoice, the exception
			// reaches the outer catch and no credit entry or notification is created.
			salvarFatura(fatura);
			transacionar(fatura.getEstruturaUsuario(), "Credito da fatura " + fatura.getId() + " paga", fatura.getValor());
			notificacoesService.notify(fatura.getEstruturaUsuario(), "Pagamento identificado",
					"Foi créditado o valor de R$ " + fatura.getValor() + " no seu crédito");
			
		} catch (Exception e) {
			// Any failure ends in this log line only, and pagar returns normally either way.
			logger.error(e.getMessage());
		}
	}
	
	// EXTRATO
	public JSONArray getExtratoForJson(ServletRequest request, EstruturaUsuario eu) {

		JSONArray list = new JSONArray();
		// Only the first page of 100 entries is read, highest id first.
		List<Creditos> creditos = getByEstruturaUsuario(eu, PageRequest.of(0, 100));
		for (Creditos credito : creditos) {
			JSONObject j = new JSONObject();
			j.put("usuario", credito.getEstruturaUsuario().getUsuario().getLogin());
			j.put("dataHora", credito.getDataHora().format(DateTimeFormatter.ISO_DATE_TIME));
			j.put("ocorrencia", credito.getOcorrencia());
			j.put("valor", credito.getValor());
			j.put("saldo", credito.getSaldo());
			list.put(j);
		}
		return list;

	}

	public List<Creditos> getByEstruturaUsuario(EstruturaUsuario eu, Pageable pageable) {
		return repository.findByEstruturaUsuarioOrderByIdDesc(eu, pageable);
	}
	
	// FATURAS
	public JSONArray getFaturasForJson(EstruturaUsuario eu) {
		JSONArray arr = new JSONArray();
		List<CreditosFatura> faturas = getFaturasByEstruturausuario(eu);

		for (CreditosFatura fatura : faturas) {
			JSONObject j = new JSONObject();
			j.put("dataHora", fatura.getDataHora());
			j.put("cpfCnpj", fatura.getCpfCnpj());
			j.put("nome", fatura.getNome());
			j.put("email", fatura.getEmail());
			j.put("telefone", fatura.getTelefone());
			j.put("valor", fatura.getValor());
			j.put("urlFatura", fatura.getUrl());
			j.put("codigoFatura", fatura.getVindiBillId());
			j.put("statusFatura", fatura.getStatus().name());
			arr.put(j);
		}
		return arr;
	}

	public List<CreditosFatura> getFaturasByEstruturausuario(EstruturaUsuario eu) {
		return creditosFaturaRepository.findByEstruturaUsuarioOrderByIdDesc(eu);
	}

	public long countByEstruturaUsuario(EstruturaUsuario eu) {
		return repository.countByEstruturaUsuario(eu);
	}

	/**
	 * Records one ledger entry for valor; saveCreditos updates the user's stored balance, and the
	 * value it returns is kept on the entry as the balance at that moment.
	 */
	public void transacionar(EstruturaUsuario eu, String ocorrencia, BigDecimal valor) {
		Creditos credito = new Creditos();
		credito.setDataHora(LocalDateTime.now());
		credito.setEstruturaUsuario(eu);
		credito.setOcorrencia(ocorrencia);
		credito.setValor(valor);
		BigDecimal saldo = usuarioService.saveCreditos(eu, valor);
		credito.setSaldo(saldo);
		repository.save(credito);
	}

	/**
	 * True when the balance is at least minimo, so a balance of 10 with minimo 10 passes and 9.99
	 * fails.
	 */
	public boolean temCredito(EstruturaUsuario eu, BigDecimal minimo) {
		// O usuario tem credito
		if (usuarioService.getCreditos(eu.getUsuario()).compareTo(minimo) >= 0) {
			return true;
		}
		return false;
	}

	public BigDecimal getCredito(EstruturaUsuario eu) {
		return usuarioService.getCreditos(eu.getUsuario());
	}

	/**
	 * Every save goes through these checks, including the status changes in pagar, cancelarFatura
	 * and checarNota. An invalid CPF/CNPJ, a blank email, name or phone, or a valor of 0.00 or
	 * less throws BusinessException before anything is stored.
	 */
	public CreditosFatura salvarFatura(CreditosFatura cf) {
		if (!ValidationUtil.isValidCnpjAndCpf(cf.getCpfCnpj())) {
			throw new BusinessException("Cpf/Cnpj inválido");
		}
		if (cf.getEmail().isBlank() || cf.getNome().isBlank() || cf.getTelefone().isBlank()
				|| cf.getValor().doubleValue() <= 0) {
			throw new BusinessException("Há campos inválidos, verifique");
		}
		return creditosFaturaRepository.save(cf);
	}

	public List<CreditosFatura> getPendentes() {
		return creditosFaturaRepository.findByStatus(CreditosFaturaStatusEnum.EM_ABERTO);
	}
	
	/**
	 * Any failure, including a rejection from salvarFatura, is rethrown as a BusinessException
	 * carrying the original message.
	 */
	public void cancelarFatura(CreditosFatura fatura) {
		try {
			fatura.setStatus(CreditosFaturaStatusEnum.CANCELADA);
			salvarFatura(fatura);
		} catch (Exception e) {
			throw new BusinessException("Erro ao cancelar fatura "+e.getMessage());
		}
	}
	
	public CreditosFatura getById(Long id) {
		// Optional.get throws NoSuchElementException when no invoice has this id.
		return creditosFaturaRepository.findById(id).get();
	}
	
	/**
	 * The query returns DTOs, so each invoice is reloaded as an entity by id before its link is
	 * fetched and saved.
	 */
	public void checarNota() {		
		List<CreditosFaturaDTO> noLink = getNoLink();
		for (CreditosFaturaDTO cf : noLink) {
			CreditosFatura cobrancaFatura = getById(cf.getId());
			checarNota(cobrancaFatura);
		}
	}
	
	private void checarNota(CreditosFatura cf) {
		try {
			String linkNota = enotasService.getLinkNota(cf.getEnotasId());
			// An empty link leaves the invoice as it is for a later run; an exception is swallowed
			// the same way, so one failing invoice does not stop the loop in checarNota().
			if (linkNota.isEmpty()) {
				return;
			}						
			cf.setLinkPdfEnotas(linkNota);		
			salvarFatura(cf);
		} catch (Exception e) {
		}		
	}
	
	
	

}
