/*
 * Keeps an audit trail of client changes as ClienteLog rows. The log method compares an incoming
 * Cliente with the stored one, field by field and collection by collection, and builds a
 * newline-separated description of the differences. It then hands that text to the validating
 * salvar, which drops blank text and requires a user and a client. Other services call
 * salvar(cliente, eu, text) with their own messages. The class also reads a client's history
 * newest first, records tag actions asynchronously and deletes a client's entries.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteLog;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.cliente.repository.ClienteLogRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pessoa.model.Pessoa;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClienteLogService implements Serializable {
	
	private static final long serialVersionUID = 1L;
	@Autowired
	private ClienteLogRepository clienteLogRepository;
	
	/**
	 * Entries are ordered by id descending, not by dataHora.
	 */
	public List<ClienteLog> getLog(Cliente cliente) {
		return clienteLogRepository.findByClienteOrderByIdDesc(cliente);
	}
	
	/**
	 * This overload stamps the entry with the current time and delegates to the validating
	 * overload. Empty or blank text therefore returns null and stores nothing.
	 */
	public ClienteLog salvar(Cliente cliente, EstruturaUsuario eu, String log) {
		ClienteLog cLog = new ClienteLog();
		cLog.setCliente(cliente);
		cLog.setDataHora(LocalDateTime.now());
		cLog.setEstruturaUsuario(eu);
		cLog.setLog(log);
		return salvar(cLog);
	}

	/**
	 * The blank-text check runs first, so a missing user or client only raises BusinessException
	 * when there is something to log. A null dataHora is filled with the current time.
	 */
	public ClienteLog salvar(ClienteLog cl) {
		if (cl.getLog() == null || cl.getLog().isBlank()) {
			return null;
		}
		
		if (cl.getEstruturaUsuario() == null) {
			throw new BusinessException("EU obrigatório");
		}
		
		if (cl.getCliente() == null) {
			throw new BusinessException("Cliente é obrigatorio");
		}
		
		if (cl.getDataHora() == null) {
			cl.setDataHora(LocalDateTime.now());
		}
		
		return clienteLogRepository.save(cl);
	}
	
	/**
	 * novo is the incoming state and gravado the stored one. A null gravado produces only
	 * "Inserindo Cliente". eu must carry an Estrutura and EstruturaTipo, because the operator and
	 * type checks dereference them. Each difference adds one line ending in "\n"; when nothing
	 * differs, the text is empty and salvar stores nothing.
	 */
	public void log(Cliente novo, Cliente gravado, EstruturaUsuario eu) {
		StringBuilder log = new StringBuilder();

		if (gravado != null) {
			// Strings are compared through getValue, so null, "" and whitespace-only values all
			// count as equal; null against "  " adds no line. The name line prints the raw values,
			// so a null name shows as "null".
			if (!getValue(novo.getNome()).equals(getValue(gravado.getNome()))) {
				log.append("Nome alterado de ").append(gravado.getNome()).append(" para ").append(novo.getNome()).append("\n");
			}
	
			if (!getValue(novo.getCpfCnpj()).equals(getValue(gravado.getCpfCnpj()))) {
				log.append("CpfCnpj alterado de ").append(getValue(gravado.getCpfCnpj())).append(" para ").append(getValue(novo.getCpfCnpj())).append("\n");
			}
			
			if (!getValue(novo.getObservacao()).equals(getValue(gravado.getObservacao()))) {
				log.append("Observacao alterado de ").append(getValue(gravado.getObservacao())).append(" para ").append(getValue(novo.getObservacao())).append("\n");
			}
			
			if (!getValue(novo.getCep()).equals(getValue(gravado.getCep()))) {
				log.append("Cep alterado de ").append(getValue(gravado.getCep())).append(" para ").append(getValue(novo.getCep())).append("\n");
			}
	
			if (!getValue(novo.getLogradouro()).equals(getValue(gravado.getLogradouro()))) {
				log.append("Logradouro alterado de ").append(getValue(gravado.getLogradouro())).append(" para ").append(getValue(novo.getLogradouro())).append("\n");
			}
	
			if (!getValue(novo.getNumero()).equals(getValue(gravado.getNumero()))) {
				log.append("Numero alterado de ").append(getValue(gravado.getNumero())).append(" para ").append(getValue(novo.getNumero())).append("\n");
			}
			
			if (!getValue(novo.getComplemento()).equals(getValue(gravado.getComplemento()))) {
				log.append("Complemento alterado de ").append(getValue(gravado.getComplemento())).append(" para ").append(getValue(novo.getComplemento())).append("\n");
			}
				
			if (!getValue(novo.getBairro()).equals(getValue(gravado.getBairro()))) {
				log.append("Bairro alterado de ").append(getValue(gravado.getBairro())).append(" para ").append(getValue(novo.getBairro())).append("\n");
			}
			
			if (!getValue(novo.getCidade()).equals(getValue(gravado.getCidade()))) {
				log.append("Cidade alterado de ").append(getValue(gravado.getCidade())).append(" para ").append(getValue(novo.getCidade())).append("\n");
			}
			
			if (!getValue(novo.getEstado()).equals(getValue(gravado.getEstado()))) {
				log.append("Estado alterado de ").append(getValue(gravado.getEstado())).append(" para ").append(getValue(novo.getEstado())).append("\n");
			}
			
			if (!getValue(novo.getLoginContaOnline()).equals(getValue(gravado.getLoginContaOnline()))) {
				log.append("Login ContaOnline alterado de ").append(getValue(gravado.getLoginContaOnline())).append(" para ").append(getValue(novo.getLoginContaOnline())).append("\n");
			}
			
			// Password changes are recorded without the old or new value.
			if (!getValue(novo.getSenhaContaOnline()).equals(getValue(gravado.getSenhaContaOnline()))) {
				log.append("Senha ContaOnline alterado").append("\n");
			}
			
			// The CPF ContaOnline field is compared only when the estrutura's operator is VIVO.
			if (OperadoraEnum.VIVO.equals(eu.getEstrutura().getEstruturaTipo().getOperadora()) && !getValue(novo.getCpfContaOnline()).equals(getValue(gravado.getCpfContaOnline()))) {
				log.append("CPF ContaOnline alterado de ").append(getValue(gravado.getCpfContaOnline())).append(" para ").append(getValue(novo.getCpfContaOnline())).append("\n");
			}
			
			if (!getValue(novo.getLoginGestor()).equals(getValue(gravado.getLoginGestor()))) {
				log.append("Login Gestor alterado de ").append(getValue(gravado.getLoginGestor())).append(" para ").append(getValue(novo.getLoginGestor())).append("\n");
			}
			
			if (!getValue(novo.getSenhaGestor()).equals(getValue(gravado.getSenhaGestor()))) {
				log.append("Senha Gestor alterado").append("\n");
			}
			
			// A classification change covers null to a value, a value to null, and two values that
			// differ by equals. Each side is printed by name, with an empty string for null.
			if ((novo.getClienteClassificacao() == null && gravado.getClienteClassificacao() != null) 
					|| (novo.getClienteClassificacao() != null && gravado.getClienteClassificacao() == null)
						|| 	(novo.getClienteClassificacao() != null && gravado.getClienteClassificacao() != null &&
								!novo.getClienteClassificacao().equals(gravado.getClienteClassificacao()))) {
				log.append("Classificacao alterado de ").append((gravado.getClienteClassificacao() == null?"":gravado.getClienteClassificacao().getNome()))
						.append(" para ").append((novo.getClienteClassificacao() == null?"":novo.getClienteClassificacao().getNome())).append("\n");
			}
			
			// Tempo Médio is compared only for the CLARO estrutura type. Values are printed raw,
			// so a null shows as "null".
			if (EstruturaTipoEnum.getById(eu.getEstrutura().getEstruturaTipo().getId()).equals(EstruturaTipoEnum.CLARO)) {
				if ((novo.getTempoMedio() == null && gravado.getTempoMedio() != null) 
							|| (novo.getTempoMedio() != null && gravado.getTempoMedio() == null) 
								|| (novo.getTempoMedio() != null && gravado.getTempoMedio() != null && !novo.getTempoMedio().equals(gravado.getTempoMedio()))) {
					log.append("Tempo Médio alterado de ").append(gravado.getTempoMedio())
							.append(" para ").append(novo.getTempoMedio()).append("\n");
				}
			}
			
			// Tags are a comma-separated string, split on both sides and matched by exact text in
			// both directions. For example, "a,b" becoming "b,c" logs "Tag c inserida" and "Tag a
			// Excluida". Reordering adds nothing, and there is no trimming, so " b" and "b" count
			// as different tags.
			for(String tag : novo.getTags().split(",")) {
				boolean existe=false;
				for(String tagG : gravado.getTags().split(",")) {
					if (tagG.equals(tag)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Tag ").append(tag).append(" inserida\n");
				}
			}
			for(String tagG : gravado.getTags().split(",")) {
				boolean existe=false;
				for(String tag : novo.getTags().split(",")) {
					if (tag.equals(tagG)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Tag ").append(tagG).append(" Excluida\n");
				}
			}
			
			// Responsibles, contacts and persons use the same two-pass pattern. Items in novo that
			// are absent from gravado are logged as inserted, and items in gravado that are absent
			// from novo as removed. Matching relies entirely on each class's equals.
			for(ClienteResponsavel cc : novo.getClienteResponsavel()) {
				boolean existe=false;
				for(ClienteResponsavel ccAtual : gravado.getClienteResponsavel()) {
					if (cc.equals(ccAtual)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Responsável ").append(cc.getEstruturaUsuario().getUsuario().getLogin()).append(" inserido\n");
				}
			}
			for(ClienteResponsavel cAtual : gravado.getClienteResponsavel()) {
				boolean existe=false;
				for(ClienteResponsavel cc : novo.getClienteResponsavel()) {
					if (cAtual.equals(cc)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Responsável ").append(cAtual.getEstruturaUsuario().getUsuario().getLogin()).append(" excluído\n");
				}
			}
			
			for(ClienteContato cc : novo.getClienteContato()) {
				boolean existe=false;
				for(ClienteContato ccG : gravado.getClienteContato()) {
					if (cc.equals(ccG)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Contato ").append(cc.getTipo().name()).append(" ").append(cc.getValor()).append(" inserido\n");
				}
			}
			// When a contact appears on both sides, a change in its verificado flag is logged as
			// an alteration. The incoming contact's verificado is dereferenced, so it must not be
			// null.
			for(ClienteContato cAtual : gravado.getClienteContato()) {
				boolean existe=false;
				for(ClienteContato cc : novo.getClienteContato()) {
					if (cc.equals(cAtual)) {
						if (!cc.getVerificado().equals(cAtual.getVerificado())) {
							log.append("Contato ").append(cAtual.getTipo().name()).append(" alterado de ").append(cAtual.getVerificado()).append(" para ").append(cc.getVerificado()).append("\n");
						}
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Contato ").append(cAtual.getTipo().name()).append(" ").append(cAtual.getValor()).append(" excluído\n");
				}
			}
			for(Pessoa p : novo.getPessoas()) {
				boolean existe=false;
				for(Pessoa pAtual : gravado.getPessoas()) {
					if (pAtual.equals(p)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Pessoa ").append(p.getNome()).append(" inserido\n");
				}
			}
			for(Pessoa patual : gravado.getPessoas()) {
				boolean existe=false;
				for(Pessoa p : novo.getPessoas()) {
					if (patual.equals(p)) {
						existe = true;
						break;
					}
				}
				if (!existe) {
					log.append("Pessoa ").append(patual.getNome()).append(" excluído\n");
				}
			}
		}
		else {
			log.append("Inserindo Cliente");
		}
		
		// The entry is always built, but when no differences were found its text is empty and
		// salvar returns without saving.
		ClienteLog cLog = new ClienteLog();
		cLog.setCliente(novo);
		cLog.setDataHora(LocalDateTime.now());
		cLog.setEstruturaUsuario(eu);
		cLog.setLog(log.toString());
		salvar(cLog);
		log = null;
	}

	/**
	 * Normalises a string for comparison: null becomes "", and anything else is trimmed.
	 */
	private String getValue(String inf) {
		if (inf == null) {
			return "";
		}
		
		return inf.trim();
	}
	
	/**
	 * Spring runs this on another thread when it is called through the bean proxy, so the caller
	 * does not wait and does not receive exceptions. The transaction belongs to that asynchronous
	 * call.
	 */
	@Async
	@Transactional
	public void logTag(Set<ClienteDTO> clientes, ClienteTagsActionEnum action, EstruturaUsuario eu, String tags) {
		clienteLogRepository.tagLog(clientes, action, eu, tags);
	}

	/**
	 * Removes all of the client's log entries inside a transaction.
	 */
	@Transactional
	public void deleteByCliente(Cliente cliente) {
		clienteLogRepository.deleteByCliente(cliente);
	}
	
}
