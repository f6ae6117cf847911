/*
 * Keeps WhatsApp contact records and the lookups over them by account, estrutura, attendant,
 * document or name. It also manages attendant online sessions and charges credits for number
 * lookups. Creation needs an active account, and every write through save validates the email and
 * cleans the cpfCnpj list first. setOnline returns the session that setOffline later closes.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSessao;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppRepository;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppSessaoRepository;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WhatsAppService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private WhatsAppRepository whatsAppRepository;
	@Autowired
	private CreditosService creditosService;
	@Autowired
	private WhatsAppSessaoRepository whatsAppSessaoRepository;
	@Autowired
	private WhatsAppAtendenteService whatsAppAtendenteService;
	
	public WhatsAppService() {}

	/**
	 * An existing contact gets the given name and etapa overwritten, even a null etapa. Only a new
	 * contact gets the INICIAL default from criar.
	 */
	public WhatsApp getAndCreate(String numero, EstruturaUsuario master, WhatsAppConta conta, WhatsAppEtapaEnum etapa, String nome) {
		WhatsApp ws = getAtendimentoByNumero(conta, numero);
		if(ws == null) {
			return criar(numero, master, conta, etapa, nome);
		}
		ws.setNome(nome);
		ws.setEtapa(etapa);
		return save(ws);
	}

	/**
	 * Chains to the five-argument form with a null etapa (later INICIAL) and an empty name.
	 */
	public WhatsApp criar(String numero, EstruturaUsuario master, WhatsAppConta conta) {
		return criar(numero, master, conta, null);
	}

	public WhatsApp criar(String numero, EstruturaUsuario atendente, WhatsAppConta conta, WhatsAppEtapaEnum etapa) {
		return criar(numero, atendente, conta, etapa, "");
	}

	public WhatsApp criar(String numero, EstruturaUsuario atendente, WhatsAppConta conta, WhatsAppEtapaEnum etapa, String nome) {
		
		// An absent or inactive account stops creation before anything is built or saved.
		if(conta == null || !conta.isAtivo()) {
			throw new BusinessException("Conta inexistente ou inativa");
		}
		if(etapa == null) {
			etapa = WhatsAppEtapaEnum.INICIAL;
		}
		
		WhatsApp w = new WhatsApp();
		w.setNome(nome);
		w.setCriador(atendente);
		w.setEtapa(etapa);
		w.setDataHoraCriacao(LocalDateTime.now());
		w.setWhatsappConta(conta);
		w.setNumero(numero);
		// The same user is stored as creator and as last attendant.
		w.setUltimoAtendente(atendente);
		return this.save(w);
	}

	public WhatsApp getById(Long id) {
		return whatsAppRepository.findById(id).orElse(null);
	}

	public Set<String> getCnpjs(Estrutura estrutura){
		return whatsAppRepository.findCnpjs(estrutura.getId());
	}
	public List<WhatsApp> getByDataCadastro(Estrutura estrutura, LocalDateTime dIni, LocalDateTime dFim){
		return whatsAppRepository.findByWhatsappContaEstruturaAndDataHoraCriacaoBetween(estrutura, dIni, dFim);
	}
	
	public WhatsApp getAtendimentoByNumero(WhatsAppConta wc, String numero) {
		return this.getByNumeroAndConta(numero, wc);
	}
	
	public WhatsApp getByNumeroAndConta(String numero, WhatsAppConta conta) {
		return whatsAppRepository.findByNumeroAndWhatsappConta(numero, conta);
	}
	public WhatsApp getByNumeroAndEstrutura(String numero, Estrutura e) {
		// Picks the first contact whose account belongs to the estrutura and has the atendimento
		// flag set to true.
		return whatsAppRepository.findFirstByNumeroAndWhatsappContaEstruturaAndWhatsappContaAtendimento(numero, e, true);
	}

	/**
	 * Both a null document and an empty result give null, never an empty list, so callers must
	 * check for null.
	 */
	public List<WhatsApp> getByCpfCnpj(String cpfCnpj, Estrutura estrutura) {
		if(cpfCnpj == null )return null;
		List<WhatsApp> lista  = whatsAppRepository.findByCpfCnpjAndEstrutura(cpfCnpj, estrutura.getId());
		if(lista.size() > 0 ) {
			return lista;
		}
		return null;
	}
	
	public List<WhatsApp> getByNomeContato(Estrutura estrutura, String nome) {
		return whatsAppRepository.findByWhatsappContaEstruturaAndNomeContains(estrutura, nome);
	}

	public List<WhatsApp> getByAtendente(EstruturaUsuario atendente) {
		return whatsAppRepository.findByUltimoAtendenteAndEtapaOrderByIdDesc(atendente,WhatsAppEtapaEnum.ATENDENTE);
	}
	public List<WhatsApp> getByAtendenteFechado(EstruturaUsuario atendente) {
		return whatsAppRepository.findByUltimoAtendenteAndEtapaOrderByIdDesc(atendente,WhatsAppEtapaEnum.FECHADO);
	}
	public List<WhatsApp> getByWhatsAppConta(WhatsAppConta conta) {
		return whatsAppRepository.findByWhatsappConta(conta);
	}

	public WhatsApp save(WhatsApp w) {
		
		if(w.getEmail() != null) {
			if(!ValidationUtil.isValidEmail(w.getEmail())) {
				throw new BusinessException("E-mail inválido");
			}
		}
		// Entries are split on commas, and the ones failing CPF/CNPJ validation are dropped. A
		// HashSet collapses duplicates and does not keep order, so "A,B,A" may come back as "B,A".
		// If every entry is invalid, the field becomes an empty string.
		if(w.getCpfCnpj()==null || w.getCpfCnpj().isEmpty()) {}else {
			Set<String> lista = new HashSet<>();
			for(String cnpj : w.getCpfCnpj().split(",")) {
				if(ValidationUtil.isValidCnpjAndCpf(cnpj)) {
					lista.add(cnpj);
				}
			}
			w.setCpfCnpj(StringUtils.join(lista, ","));
		}
		return whatsAppRepository.save(w);
	}

	/**
	 * Users without an attendant record get null and nothing is saved. Otherwise the attendant is
	 * marked online before the session row is stored.
	 */
	public WhatsAppSessao setOnline(EstruturaUsuario eu) {
		
		WhatsAppAtendente atendente = whatsAppAtendenteService.getAtendente(eu);
		if(atendente == null) {
			return null;
		}
		
		WhatsAppSessao o = new WhatsAppSessao();
		o.setDataHoraEntrou(LocalDateTime.now());
		o.setEstruturaUsuario(eu);
		
		whatsAppAtendenteService.setOnline(atendente);
		return whatsAppSessaoRepository.save(o);
	}
	
	public void setOffline(WhatsAppSessao o) {
		
		// A null session is ignored. Otherwise the exit time is stamped and the attendant is
		// marked offline through the session's user.
		if(o==null)return;
		o.setDataHoraSaiu(LocalDateTime.now());
		whatsAppAtendenteService.setOffline(o.getEstruturaUsuario());
		whatsAppSessaoRepository.save(o);
	}

	@Transactional
	public void delete(WhatsApp w ) {
		whatsAppRepository.delete(w);
	}

	public List<WhatsApp> getAll() {
		return whatsAppRepository.findAll();
	}

	/**
	 * The value is negated into a debit: 5.00 is recorded as -5.00 with the description "Consulta
	 * Whats " plus the number. The value must be non-null.
	 */
	public void cobrarConsultaWhats(String numero, EstruturaUsuario eu, BigDecimal valor) {
		creditosService.transacionar(eu, "Consulta Whats "+numero, valor.negate());
	}
	
}
