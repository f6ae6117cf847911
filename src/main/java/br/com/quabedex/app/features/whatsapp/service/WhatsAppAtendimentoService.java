package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFiltroEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppControle;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppAtendimentoRepository;
import br.com.quabedex.commons.TelefoneUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WhatsAppAtendimentoService implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private ConfigurationsService configurationsService;
	@Autowired
	private WhatsAppAtendimentoRepository repository;
	@Autowired
	private WhatsAppHaveService whatsAppHaveService;
	@Autowired
	private ClienteService clienteService;	
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private WhatsAppService whatsAppService;
	@Autowired
	private WhatsAppControleService controleService;
	@Autowired
	private WhatsAppAtendenteService whatsAppAtendenteService;
	@Autowired
	private WhatsAppMensagemService whatsAppMensagemService;
	@Autowired
	private EstruturaUsuarioService eus;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private UsuarioService usuarioService;
	
	
	/**
	 * Fecha o atendimento do Whatsapp
	 * @param wa
	 * @param eu
	 * @param notificar
	 */
	public void fechar(WhatsAppAtendimento wa, EstruturaUsuario eu, boolean notificar) {
		// Closing sets the atendimento and its WhatsApp to FECHADO. save(wa) also re-saves the
		// linked pedido before it is moved to the final etapa below.
		wa.setEtapa(WhatsAppEtapaEnum.FECHADO);
		wa.setDataHoraFim(LocalDateTime.now());
		wa.setFechado(true);
		save(wa);
		WhatsApp w = wa.getWhatsapp();
		w.setEtapa(WhatsAppEtapaEnum.FECHADO);
		whatsAppService.save(w);
		Pedido pedido = wa.getPedido();
		if (pedido != null) {
			// The final etapa is looked up for the account's estrutura and the pedido's own type,
			// so each pedido type can end in a different etapa.
			pedido.setPedidoEtapa(pedidoEtapaService.getEtapaFinal(w.getWhatsappConta().getEstrutura(), pedido.getPedidoTipo()));
			pedidoService.salvar(pedido, "Atendimento fechado", eu, notificar);
		}
	}	
	
	/**
	 * Fecha os atendimentos por atividade
	 * @param lista
	 * @param eu
	 */
	@Async("asyncDefault")
	public void closeByAtividadeNumber(Set<String> lista, EstruturaUsuario eu) {
		// Each entry is a pedido id. A non-numeric entry throws NumberFormatException, which stops
		// the remaining closes and skips the notification.
		for (String s: lista) {
			WhatsAppAtendimento wa = getByPedido(Long.valueOf(s));
			if (wa != null) {
				// Only atendimentos whose account belongs to the caller's estrutura are closed.
				// Others and unknown ids are skipped silently.
				if (wa.getWhatsapp().getWhatsappConta().getEstrutura().getId().equals(eu.getEstrutura().getId())) {
					fechar(wa, eu, false);
				}
			}
		}
		// Sent once after the loop, whether or not anything was closed.
		notificacoesService.notify(eu, "Fechamento de atendimentos", "Seus atendimentos foram fechados com sucesso!");
	}
	
	/**
	 * Fecha os atendimentos por id
	 * @param lista
	 * @param eu
	 */
	@Async("asyncDefault")
	public void closeByAtividadeId(Set<String> lista, EstruturaUsuario eu) {
		// Same as closeByAtividadeNumber, but entries are atendimento ids rather than pedido ids.
		for (String id: lista) {
			WhatsAppAtendimento wa = getById(Long.valueOf(id));
			if (wa != null) {
				if (wa.getWhatsapp().getWhatsappConta().getEstrutura().getId().equals(eu.getEstrutura().getId())) {
					fechar(wa, eu, false);
				}
			}
		}
		notificacoesService.notify(eu, "Fechamento de atendimentos", "Seus atendimentos foram fechados com sucesso!");
	}	
	
	/**
	 * Transfere um atendimento para outro usuário
	 * @param wa
	 * @param euTransf
	 */
	public void transferir(WhatsAppAtendimento wa, EstruturaUsuario euTransf) {
		wa.setAtendente(euTransf);
		// save(wa) also makes the new atendente the owner of the linked pedido.
		save(wa);
		WhatsApp w = wa.getWhatsapp();
		w.setUltimoAtendente(euTransf);
		whatsAppService.save(w);
	}
	
	/**
	 * Verifica se o usuário tem atendimentos no pool a serem aceitos
	 * @param eu
	 */
	@Async("asyncDefault")
	public void checkPool(EstruturaUsuario eu) {
		
		// Users who are not registered as atendentes never take items from the pool.
		WhatsAppAtendente atendente = whatsAppAtendenteService.getAtendente(eu);
		if (atendente==null) return;
		
		EstruturaUsuario master = eus.getMasterEstrutura(eu.getEstrutura());
		// The pool is the atendimentos held by the estrutura's master user in the ATENDENTE etapa.
		List<WhatsAppAtendimento> lista = getByAtendente(master);
		for (WhatsAppAtendimento wa: lista) {
			WhatsApp w = wa.getWhatsapp();
			EstruturaUsuario euAtendente;
			// Without setores, the online atendente chosen for each conversation decides who takes
			// it. With setores, this user takes every item.
			if (atendente.getWhatsappSetores()==null) {
				euAtendente = whatsAppAtendenteService.getAtendenteOnline(w, master);
			}else{
				euAtendente = eu;
			}
			// Only items assigned to this user are moved, so each call claims work for eu alone.
			if (euAtendente!=null && euAtendente.getId().equals(eu.getId())) {
				w.setUltimoAtendente(euAtendente);
				whatsAppService.save(w);
				wa.setAtendente(euAtendente);
				save(wa);
				WhatsAppMensagem wm = whatsAppMensagemService.inserirAnotacao(wa, euAtendente, "Transferido do master");
				// The note is recorded as already read (LIDA).
				controleService.gravarNova(wm, WhatsAppStatusEnum.LIDA);
			}
		}
	}
	
	/**
	 * Reabre um atendimento fechado 
	 * @param w
	 * @param wa
	 * @param euTransf
	 */
	public void reabrir(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario euTransf) {
		w.setUltimoAtendente(euTransf);
		w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		// The returned instance is the one linked to the atendimento, so the atendimento
		// references the saved WhatsApp.
		w = whatsAppService.save(w);
		wa.setWhatsapp(w);
		wa.setAtendente(euTransf);
		wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		wa.setFechado(false);
		// Clearing fechadoInatividade as well keeps a reopened atendimento from still counting as
		// closed for inactivity.
		wa.setFechadoInatividade(false);
		save(wa);
	}		
	
	/**
	 * Retorna o objeto atendimento de acordo com o id
	 * @param id
	 * @return
	 */
	public WhatsAppAtendimento getById(Long id) {
		return repository.findById(id).orElse(null);
	}
	
	/**
	 * Retorna o atendimento de acordo com o número do pedido
	 * @param pedidoId
	 * @return
	 */
	public WhatsAppAtendimento getByPedido(Long pedidoId) {
		return repository.findFirstByPedidoId(pedidoId);
	}
	
	/**
	 * Retorna a lista de atendimento por etapa
	 * @param w
	 * @param etapa
	 * @return
	 */
	public List<WhatsAppAtendimento> getByWhatsappAndEtapa(WhatsApp w, WhatsAppEtapaEnum etapa) {
		return repository.findByWhatsappAndEtapa(w, etapa);
	}	

	/**
	 * Retorna a lista de acordo com o usuário
	 * @param eu
	 * @return
	 */
	public List<WhatsAppAtendimento> getByAtendente(EstruturaUsuario eu) {
		return repository.findByAtendenteAndEtapa(eu, WhatsAppEtapaEnum.ATENDENTE);
	}		
	
	/**
	 * Retorna a lista de acordo com a hierarquia informada
	 * @param hierarquia
	 * @return
	 */
	public List<WhatsAppAtendimento> getByHierarquia(Set<Long> hierarquia, Pageable pageable) {
		return repository.findByAtendenteIdInAndEtapaOrderByIdDesc(hierarquia, WhatsAppEtapaEnum.ATENDENTE, pageable);
	}	
	
	/**
	 * Retorna a lista de acordo com a hierarquia informada
	 * @param hierarquia
	 * @return
	 */
	public List<WhatsAppAtendimento> getByHierarquiaAndNumero(Set<Long> hierarquia, String numero, Pageable pageable) {
		return repository.findByAtendenteIdInAndEtapaAndWhatsappNumeroOrderByIdDesc(hierarquia, WhatsAppEtapaEnum.ATENDENTE, numero, pageable);
	}		
	
	/**
	 * Retorna a lista de atendimentos abertos pela estrutura e cnpj
	 * @param e
	 * @return
	 */
	public List<WhatsAppAtendimento> getAbertosByCnpj(Estrutura e, String cnpj) {
		return repository.findByWhatsappWhatsappContaEstruturaAndFechadoAndCnpj(e, false, cnpj);
	}	
	
	/**
	 * Retorna a lista de atendimento de acordo com o whats e o cnpj
	 * @param w
	 * @param cnpj
	 * @return
	 */
	public List<WhatsAppAtendimento> getByWhatsapp(WhatsApp w, String cnpj){
		return repository.findByWhatsappAndCnpjOrderByIdDesc(w, cnpj);
	}
	
	/**
	 * Retorna o atendimento mais recente do whatsApp
	 * @param w
	 * @return
	 */
	public WhatsAppAtendimento getFirst(WhatsApp w) {
		return repository.findFirstByWhatsappOrderByIdDesc(w);
	}	
	
	/**
	 * Retorna a lista de atendimentos abertos de acordo com o whatsApp
	 * @param w
	 * @return
	 */
	public List<WhatsAppAtendimento> getAbertos(WhatsApp w){
		return repository.findByWhatsappAndFechadoOrderByIdDesc(w, false);
	}
	
	/**
	 * Retorna todos os atendimentos do whatsApp informado
	 * @param w
	 * @return
	 */
	public List<WhatsAppAtendimento> getAtendimentos(WhatsApp w){
		return repository.findByWhatsapp(w);
	}	
	
	/**
	 * Retorna os atendimentos do período de acordo com o filtro
	 * @param estrutura
	 * @return
	 */
	public List<WhatsAppAtendimentoDTO> getCadastros(Estrutura estrutura, LocalDate dIni, LocalDate dFim, WhatsAppFiltroEnum filtro, Set<String> cnpjs, Set<String> numeros){
		// The range covers both days in full, e.g. the same date for both gives 00:00 to
		// 23:59:59.999999999 of that day.
		return repository.findAtendimento(dIni.atStartOfDay(), dFim.atTime(LocalTime.MAX), estrutura, null, null, filtro, cnpjs, numeros);
	}	
	
	/**
	 * Retorna todos os atendimentos de pendentes de atendimento
	 * @param estrutura
	 * @return
	 */
	public List<WhatsAppAtendimentoDTO> getMais10Minutos(Estrutura estrutura) {
		return repository.findAtendimento(null, null, estrutura, null, WhatsAppEtapaEnum.ATENDENTE, WhatsAppFiltroEnum.MAIS_10MINUTOS, null, null);
	}			
	
	/**
	 * Retorna o atendimento de acordo com parâmetros abaixo
	 * @param estrutura
	 * @param eu
	 * @param dIni
	 * @param dFim
	 * @param etapa
	 * @param cnpjs
	 * @param numeros
	 * @return
	 */
	public List<WhatsAppAtendimentoDTO> getAtendimento(Estrutura estrutura, EstruturaUsuario eu, LocalDate dIni, LocalDate dFim, 
			WhatsAppEtapaEnum etapa, Set<String> cnpjs, Set<String> numeros){
		return getAtendimento(estrutura, eu, dIni, dFim, etapa, cnpjs, numeros, WhatsAppFiltroEnum.TODOS);
	}	
	
	/**
	 * Retorna o atendimento de acordo com parâmetros abaixo
	 * @param estrutura
	 * @param eu
	 * @param dIni
	 * @param dFim
	 * @param etapa
	 * @param cnpjs
	 * @param numeros
	 * @param filtroEnum
	 * @return
	 */
	public List<WhatsAppAtendimentoDTO> getAtendimento(Estrutura estrutura, EstruturaUsuario eu, LocalDate dIni, LocalDate dFim, 
			WhatsAppEtapaEnum etapa, Set<String> cnpjs, Set<String> numeros, WhatsAppFiltroEnum filtroEnum){
		// Typed numbers are replaced by their WhatsApp numbers. Numbers with no have record, or
		// whose have is false, are dropped.
		Set<String> whatsNum = new HashSet<>();
		for (String numero: numeros) {
			WhatsAppHave have = whatsAppHaveService.getHave(numero);
			if (have != null) {
				if (have.getHave()) {
					whatsNum.add(have.getNumeroWhats());
				}
			}
			have = null;
		}
		numeros = null;
		// A null date is passed on as null instead of a bound.
		return repository.findAtendimento(dIni != null ? dIni.atStartOfDay() : null, dFim != null ? dFim.atTime(LocalTime.MAX) : null, estrutura, eu, etapa, filtroEnum, cnpjs, whatsNum);
	}		
	
	/**
	 * Salva o atendimento
	 * @param wa
	 */
	public WhatsAppAtendimento save(WhatsAppAtendimento wa) {
		return save(wa, null);
	}
	
	
	/**
	 * Salva o atendimento e altera a etapa do pedido que está ligado ao atendimento
	 * @param wa
	 * @param etapaAtividade
	 */
	public WhatsAppAtendimento save(WhatsAppAtendimento wa, PedidoEtapa etapaAtividade) {		
		Pedido p = wa.getPedido();
		if (p != null) {
			//Caso a pessoa alterar o cnpj durante o atendimento
			if (wa.getCnpj() != null && !wa.getCnpj().isEmpty() &&  !wa.getCnpj().equals(wa.getPedido().getCliente().getCpfCnpj())) {
				p.setCliente(clienteService.getAndCreateCliente(wa.getAtendente(), wa.getCnpj(), new ClienteContato(TipoContatoEnum.TELEFONE, TelefoneUtil.normalize(wa.getWhatsapp().getNumero()))));
			}
			if (etapaAtividade != null) {
				p.setPedidoEtapa(etapaAtividade);
			}
			// Every save makes the current atendente the owner of the pedido and refreshes its
			// update time.
			p.setEstruturaUsuario(wa.getAtendente());
			p.setDataHoraAtualizacao(LocalDateTime.now());
			pedidoService.salvar(p);
		}
		// Lida defaults to true only when unset. An explicit false is kept.
		if (wa.getLida()==null) {
			wa.setLida(Boolean.TRUE);
		}
		return repository.save(wa);
	}
	
	/**
	 * Marcar o atendimento como visualizado
	 * @param wa
	 */
	public void setRead(WhatsAppAtendimento wa) {
		wa.setLida(Boolean.TRUE);
		if (wa.getLida()==null) {
			wa.setLida(Boolean.TRUE);
		}
		repository.save(wa);
	}
	
	/**
	 * Pega os dados e caso não haja atendimento sendo feito, cria um novo
	 * @param w
	 * @return
	 */
	public WhatsAppAtendimento getAndCreate(WhatsApp w, Pedido pedido) {
		return getAndCreate(w, pedido, null);
	}
	
	/**
	 * Pega os dados e caso não haja atendimento sendo feito, cria um novo
	 * @param w
	 * @param etapa
	 * @return
	 */
	public WhatsAppAtendimento getAndCreate(WhatsApp w, Pedido pedido, WhatsAppEtapaEnum etapa) {
	    List<WhatsAppAtendimento> abertos = getAbertos(w);
	    // From the 4th error dated today, no atendimento is returned. The newest open one, if any,
	    // is closed first with the given etapa, or FECHADO when none is given.
	    if (w.getErros()!=null && w.getErros()>=4 && w.getDataErro().equals(LocalDate.now())) {
	        if (!abertos.isEmpty()) {
	        	if (etapa==null) {
	        		etapa = WhatsAppEtapaEnum.FECHADO;
	        	}
	            // Open ones are ordered by id descending, so index 0 is the newest.
	            WhatsAppAtendimento wa = abertos.get(0);
	            wa.setFechado(true);
	            wa.setEtapa(etapa);
	            wa.setDataHoraFim(LocalDateTime.now());
	            wa.setLida(true);
	            repository.save(wa);
	        }
	        return null;
	    }
	    // A new atendimento is created only when none is open. Otherwise the newest open one is
	    // returned unchanged and etapa is ignored.
	    if (abertos.size()<=0) {
	        WhatsAppAtendimento wa = new WhatsAppAtendimento();
	        wa.setAtendente(w.getUltimoAtendente());
	        wa.setDataHoraInicio(LocalDateTime.now());
	        wa.setFechado(false);
	        wa.setEtapa(etapa==null?WhatsAppEtapaEnum.INICIAL:etapa);
	        wa.setWhatsapp(w);
	        wa.setCnpj(w.getCnpjEscolhido());
	        String cnpj;
	        // The atendimento keeps the chosen cnpj, possibly empty. Only the new pedido's client
	        // falls back to the estrutura's own cpf/cnpj.
	        if (wa.getCnpj()!=null && !wa.getCnpj().isEmpty()) {
	        	cnpj = wa.getCnpj();
	        }else{
	        	cnpj = w.getWhatsappConta().getEstrutura().getCpfCnpj();
	        }
            // A pedido is created only when the caller gives none. It starts in the estrutura's
            // initial WHATSAPP etapa.
            if (pedido==null) {
                pedido = new Pedido();
                pedido.setCliente(clienteService.getAndCreateCliente(w.getUltimoAtendente(), cnpj));
                pedido.setDataCadastro(LocalDate.now());
                pedido.setDataHoraAtualizacao(LocalDateTime.now());
                pedido.setDataHoraUltimaMov(LocalDateTime.now());
                pedido.setEstruturaUsuario(w.getUltimoAtendente());
                pedido.setPedidoTipo(PedidoTipoEnum.WHATSAPP);
                pedido.setPedidoEtapa(pedidoEtapaService.getEtapaInicial(w.getWhatsappConta().getEstrutura(), PedidoTipoEnum.WHATSAPP));
                pedido = pedidoService.salvar(pedido);
            }
	        wa.setLida(true);
            wa.setPedido(pedido);
	        wa = repository.save(wa);
	        //Conta que recebe uma anotação com os dados do usuário
	        if (w.getWhatsappConta().getId().equals(161L)) {
	        	Usuario u = null;
	        	// Lookup is by stored login first. Otherwise it uses the normalized phone number
	        	// and accepts only a single match; zero or several matches count as not found.
	        	if (wa.getWhatsapp().getLogin()!=null && !wa.getWhatsapp().getLogin().isEmpty()) {
	        		u = usuarioService.getByLogin(wa.getWhatsapp().getLogin());
	        	}else {	        		
		        	List<Usuario> lu = usuarioService.getByCelular(TelefoneUtil.normalize(w.getNumero()));
		        	if (lu.size()==1) {
		        		u = lu.get(0);
		        	}
	        	}
	        	StringBuilder anotacao = new StringBuilder();
	        	if (u==null) {
	        		anotacao.append("Usuário não encontrado");
	        	}else {
	        		anotacao.append("Login: ").append(u.getLogin()).append("<BR>");
	        		anotacao.append("Perfil: ").append(u.getPerfil()).append("<BR>");
	        		anotacao.append("Nome: ").append(u.getNome()).append("<BR>");
	        		anotacao.append("Celular: ").append(u.getCelular()==null?"":u.getCelular()).append("<BR>");
	        		w.setEmail(u.getEmail());
	        		w.setLogin(u.getLogin());
	        		w.setNome(u.getNome());
	        		w = whatsAppService.save(w);
	        	}
	        	whatsAppMensagemService.inserirAnotacao(wa, wa.getAtendente(), anotacao.toString());
	        }
	        return wa;
	    }else{
	        return abertos.get(0);
	    }
	}

	/**
	 * Retorna uma lista de atendimentos a serem finalizados de acordo com o tempo configurado
	 * @return
	 */
	public List<Long> getInativos() {
		// The cutoff is now minus the configured minutes, e.g. 30 minutes at 14:00 gives 13:30.
		return repository.findInativos(LocalDateTime.now().minusMinutes(configurationsService.get(ConfigurationEnum.TEMPO_FECHAMENTO_ATENDIMENTO_INATIVO).getIntValue()));
	}	
	
	/**
	 * Exclui os atendimentos de acordo com o whats
	 * @param whatsAppId
	 */
	@Transactional
	public void deleteByWhatsApp(Long whatsAppId) throws Exception {
		WhatsApp w = whatsAppService.getById(whatsAppId);
		if (w==null) return;
		List<WhatsAppAtendimento> listaDel = getAtendimentos(w);
		// Controles and mensagens of each atendimento are removed before the atendimento itself,
		// and every atendimento before the WhatsApp.
		for (WhatsAppAtendimento waDel : listaDel) {
			List<WhatsAppControle> lc = controleService.getAll(waDel);
			for (WhatsAppControle wc: lc) {
				controleService.delete(wc);
			}
			List<WhatsAppMensagem> lm = whatsAppMensagemService.getByAtendimento(waDel);
			for (WhatsAppMensagem wm: lm) {
				whatsAppMensagemService.deleteMensage(wm);
			}
			if (waDel.getPedido() != null) {
				pedidoService.delete(waDel.getPedido());
			}
			repository.delete(waDel);
		}
		whatsAppService.delete(w);
	}
}
