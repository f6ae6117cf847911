/*
 * Manages the WhatsApp attendants of an Estrutura and decides which EstruturaUsuario receives a
 * conversation. Lookups and saves go straight to WhatsAppAtendenteRepository. getAtendentes builds
 * the candidate list. It keeps only active attendants whose user is also active and, when asked,
 * only those with an active session from SessionsService. The private getAtendente then routes a
 * WhatsApp: it keeps the last attendant while still a candidate, or uses the chosen CNPJ's client
 * responsibles from ClienteService, then falls back to a team-less default, a random candidate or
 * the master user. Deletion is refused while any Marketing entry references the attendant.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.service.MarketingService;
import br.com.quabedex.app.features.sessions.model.Sessions;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppAtendenteRepository;
import br.com.quabedex.commons.RandomUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppAtendenteService implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppAtendenteRepository whatsAppAtendenteRepository;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private SessionsService sessionsService;
	@Autowired
	private MarketingService marketingService;
	
	/**
	 * An attendant without an EstruturaUsuario is rejected before saving, since every estrutura
	 * lookup below reaches the estrutura through that user.
	 */
	public WhatsAppAtendente save(WhatsAppAtendente wa) {		
		if(wa.getEstruturaUsuario() == null) {
			throw new BusinessException("Usuário é obrigatorio");
		}
		return whatsAppAtendenteRepository.save(wa);
	}
	
	public WhatsAppAtendente getById(Long id) {
		// Optional.get throws NoSuchElementException when no attendant has this id.
		return whatsAppAtendenteRepository.findById(id).get();
	}
	
	public List<WhatsAppAtendente> getByEstrutura(Estrutura estrutura) {
		return whatsAppAtendenteRepository.findByEstruturaUsuarioEstrutura(estrutura);
	}
	
	public List<WhatsAppAtendente> getBySetor(Estrutura estrutura, WhatsAppSetores setor) {
		// Only active attendants take conversations of the sector.
		return whatsAppAtendenteRepository.findByEstruturaUsuarioEstruturaAndWhatsappSetores(estrutura,setor).stream()
				.filter(a -> Boolean.TRUE.equals(a.getAtivo())).toList();
	}
	
	public List<WhatsAppAtendente> getByEstrutura(Estrutura estrutura, Pageable pageable) {
		return whatsAppAtendenteRepository.findByEstruturaUsuarioEstrutura(estrutura, pageable);
	}
	
	public long countByEstrutura(Estrutura estrutura) {
		return whatsAppAtendenteRepository.countByEstruturaUsuarioEstrutura(estrutura);
	}
	
	public void delete(WhatsAppAtendente wa) {
		// Any Marketing entry linked to this attendant blocks the delete; a null or empty list
		// lets it proceed.
		List<Marketing> m = marketingService.getByAtendente(wa);
		if(m!=null && m.size()>0) {
			throw new BusinessException("Este atendente está em uma campanha de marketing, impossivel excluir");
		}
		whatsAppAtendenteRepository.delete(wa);
	}
	
	public WhatsAppAtendente getAtendente(EstruturaUsuario eu) {
		return whatsAppAtendenteRepository.findByEstruturaUsuario(eu);
	}
	
	public void setOnline(WhatsAppAtendente wa){
		wa.setOnline(true);
		whatsAppAtendenteRepository.save(wa);
	}
	
	public List<WhatsAppAtendente> getByConta(WhatsAppConta conta){
		// The derived query returns only attendants whose user is active and whose user's WhatsApp
		// account is this conta.
		return whatsAppAtendenteRepository.findByEstruturaUsuarioUsuarioWhatsappContaAndEstruturaUsuarioAtivo(conta, true);
	}
	
	public void setOffline(EstruturaUsuario eu){
		WhatsAppAtendente wa = whatsAppAtendenteRepository.findByEstruturaUsuario(eu);
		wa.setOnline(false);
		whatsAppAtendenteRepository.save(wa);		
	}
	
	public EstruturaUsuario getAtendenteOnline(WhatsApp w, EstruturaUsuario master) {
		// A null sector means getAtendentes does not filter candidates by sector.
		return getAtendenteOnline(w,master, null);
	}
	
	public EstruturaUsuario getAtendenteOnline(WhatsApp w, EstruturaUsuario master, WhatsAppSetores setor){
		// Candidates here must receive automatically and have an active session; the
		// three-argument getAtendente drops the session requirement.
		List<WhatsAppAtendente> aOnline = this.getAtendentes(w.getWhatsappConta().getEstrutura(), setor, true, true);
		return this.getAtendente(w, master, setor, aOnline);
	}
	
	public EstruturaUsuario getAtendente(WhatsApp w, EstruturaUsuario master, WhatsAppSetores setor) {
		List<WhatsAppAtendente> all = this.getAtendentes(w.getWhatsappConta().getEstrutura(), setor, true, false);
		return this.getAtendente(w, master, setor, all);
	}
	
	private EstruturaUsuario getAtendente(WhatsApp w, EstruturaUsuario master, WhatsAppSetores setor, List<WhatsAppAtendente> atendentes) {
		//Mantem o ultimo atendente, caso ele esteja na lista
		if(w.getUltimoAtendente()!=null && !w.getUltimoAtendente().getId().equals(master.getId())) {
			for(WhatsAppAtendente o : atendentes) {
				if(o.getEstruturaUsuario().getId().equals(w.getUltimoAtendente().getId())) {
					return w.getUltimoAtendente();
				}
			}
		}
		
		//Caso tenha um cnpj selecionado, busca pelo cnpj o responsavel
		if(w.getCnpjEscolhido() == null) {
			
		}
		
		// Without a chosen CNPJ the client lookup is skipped and the conversation goes to master.
		if(w.getCnpjEscolhido()!=null && !w.getCnpjEscolhido().isEmpty()) {
			//busa o cliente
			Cliente cliente = clienteService.getAndCreateCliente(master, w.getCnpjEscolhido());
			if(cliente==null) {//Caso esteja enviando um cnpj invalido, se for preferencial atribui ao preferencial
				// getDefault returns the first candidate with no team restriction; with none, a
				// random candidate is picked, or master if the list is empty.
				EstruturaUsuario eu = this.getDefault(atendentes, w);
				if(eu==null) {
					return this.getRandom(atendentes, master);
				}
				return eu;
			}else if(cliente.getClienteResponsavel().size() > 0) {
				// Responsibles are tried in order: a candidate serving the responsible's team
				// wins, else a team-less default; if neither exists for any responsible, control
				// falls through to master. E.g. responsibles in teams 3 and 7 with candidates
				// whose equipeIds are "5" and "7": team 3 finds no match and no default, so team
				// 7's candidate is returned.
				for(ClienteResponsavel cr: cliente.getClienteResponsavel()) {
					EstruturaUsuario eu =  this.getByEquipe(atendentes, cr.getEstruturaUsuario().getEquipe());
					if(eu!=null) {
						return eu;
					}else {
						eu = this.getDefault(atendentes, w);
						if(eu!=null) {
							return eu;							
						}						
					}
				}
			}else {//caso o cliente nao tenha um responsavel, atribui ao preferencial
				EstruturaUsuario eu = this.getDefault(atendentes, w);
				if(eu==null) {
					return this.getRandom(atendentes, master);
				}
				return eu;
			}
		}
		
		// Reached when no CNPJ was chosen or no responsible produced a candidate.
		return master;
	}
	
	public EstruturaUsuario getRandom(EstruturaUsuario master){
		List<WhatsAppAtendente> online = this.getAtendentesOnline(master.getEstrutura());
		return this.getRandom(online,master);
	}
	
	private EstruturaUsuario getRandom(List<WhatsAppAtendente> atendentes, EstruturaUsuario master) {
		// An empty candidate list hands the conversation to master.
		if(atendentes.size()<=0) {
			return master;
		}
		
		// RandomUtil gets 0 and the last valid index as bounds.
		Integer ind = RandomUtil.getRandom(0, atendentes.size()-1);
		
		WhatsAppAtendente atendente = atendentes.get(ind);
		return atendente.getEstruturaUsuario();
	}
	
	private EstruturaUsuario getDefault(List<WhatsAppAtendente> atendentes, WhatsApp w) {
		// Candidates from getAtendentes are ordered by prioritario descending, so the
		// highest-priority attendant with null or empty equipeIds is chosen.
		for(WhatsAppAtendente o : atendentes) {
			if(o.getEquipeIds()==null || o.getEquipeIds().isEmpty()) {
				return o.getEstruturaUsuario();
			}
		}
		return null;
	}
	
	/**
	 * equipeIds is split on commas and each piece is compared as a string to the team id; the
	 * first candidate listing the team wins. E.g. "2,14" matches team 14 but not team 1.
	 */
	private EstruturaUsuario getByEquipe(List<WhatsAppAtendente> atendentes, Equipe equipe) {
		if(equipe==null) {
			return null;
		}
		
		for(WhatsAppAtendente o : atendentes) {
			if(o.getEquipeIds()!=null && !o.getEquipeIds().isEmpty()) {
				EstruturaUsuario eu = null;
				String[] arrEquipe = o.getEquipeIds().split(",");
				for(String id : arrEquipe) {
					if(id.equals(equipe.getId().toString())) {
						eu =  o.getEstruturaUsuario();
						break;
					}
				}
				if(eu!=null) {
					return eu;
				}
			}
		}
		
		return null;
	}
	
	public WhatsAppAtendente getFirstAtendenteOnline(Estrutura estrutura){
		// The list is ordered by prioritario descending, so this is the highest-priority online
		// attendant; null when nobody is online.
		List<WhatsAppAtendente> l = this.getAtendentesOnline(estrutura);
		if(l.size()>0) {//Enviar para o primeiro da lista que esta online
			return l.get(0);
		}
		return null;
	}
	
	public List<WhatsAppAtendente> getAtendentesOnline(Estrutura estrutura){
		return getAtendentes(estrutura, null, true, true);
	}
	
	/**
	 * Passing null for recebeAutomatico drops that filter in getAtendentes.
	 */
	public List<WhatsAppAtendente> getAtendentesOnline(Estrutura estrutura, Boolean recebeAutomatico){
		return getAtendentes(estrutura, null, recebeAutomatico, true);
	}
	
	public List<WhatsAppAtendente> getAtendentes(Estrutura estrutura, Boolean recebeAutomatico){
		return whatsAppAtendenteRepository.findByEstruturaUsuarioEstruturaAndRecebeAutomaticoOrderByPrioritarioDesc(estrutura, recebeAutomatico);
	}
	
	/**
	 * recebeAutomatico and setor each narrow the query only when non-null, which gives four query
	 * variants, all ordered by prioritario descending.
	 */
	public List<WhatsAppAtendente> getAtendentes(Estrutura estrutura,WhatsAppSetores setor, Boolean recebeAutomatico, Boolean justOnline){
		List<WhatsAppAtendente> retorno = new ArrayList<>();
		List<WhatsAppAtendente> atendentes = null;
		
		if(recebeAutomatico==null) {
			if(setor==null) {
				atendentes = whatsAppAtendenteRepository.findByEstruturaUsuarioEstruturaOrderByPrioritarioDesc(estrutura);			
			}else {
				atendentes = whatsAppAtendenteRepository.findByEstruturaUsuarioEstruturaAndWhatsappSetoresOrderByPrioritarioDesc(estrutura, setor);							
			}
		}else {
			if(setor==null) {
				atendentes = whatsAppAtendenteRepository.findByEstruturaUsuarioEstruturaAndRecebeAutomaticoOrderByPrioritarioDesc(estrutura, recebeAutomatico);
			}else {
				atendentes = whatsAppAtendenteRepository.findByEstruturaUsuarioEstruturaAndRecebeAutomaticoAndWhatsappSetoresOrderByPrioritarioDesc(estrutura, recebeAutomatico, setor);			
			}
		}
		
		for(WhatsAppAtendente atendente : atendentes) {
			if(atendente.getAtivo() && atendente.getEstruturaUsuario().isAtivo()) {
				// An attendant counts as online when SessionsService reports at least one active
				// session for its user, which costs one session query per candidate.
				if(justOnline) {
					//Verificar se esta online
					List<Sessions> sessoes = sessionsService.getAtivaByEu(atendente.getEstruturaUsuario());
					if(sessoes.size()>0) {
						retorno.add(atendente);
					}
				}else {
					retorno.add(atendente);
				}
			}
		}
		return retorno;
	}
	
	public void deleteByEstrutura(Estrutura e) {
		// Removes every attendant whose user belongs to this estrutura.
		whatsAppAtendenteRepository.deleteByEstruturaUsuarioEstrutura(e);
	}
}
