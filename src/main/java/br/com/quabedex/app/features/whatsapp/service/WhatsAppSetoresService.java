/*
 * Manages per-estrutura service sectors and offers the active ones to a contact as a menu through
 * WhatsAppSendService. It then maps the contact's reply back to a sector by name or by position.
 * sendSetor moves both the contact and the atendimento to ESCOLHA_TIPO but does not save them, so
 * the caller must persist both.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppSetoresRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppSetoresService implements Serializable{
	private static final long serialVersionUID = 1L;
	@Autowired
	private WhatsAppSetoresRepository repository;
	@Autowired
	private WhatsAppSendService whatsAppSendService; 
	
	/**
	 * Only active sectors, as the menu of sendSetor offers.
	 */
	public WhatsAppSetores getByEstruturaAndNome(Estrutura e, String nome) {
		return repository.findFirstByEstruturaAndNomeAndAtivo(e, nome, Boolean.TRUE);
	}
	/**
	 * Also limited to active sectors, which matches the numbers shown in the text menu.
	 */
	public WhatsAppSetores getByEstruturaAndPosicao(Estrutura e, Integer posicao) {
		return repository.findFirstByEstruturaAndPosicaoAndAtivo(e, posicao, Boolean.TRUE);
	}
	public List<WhatsAppSetores> getByEstrutura(Estrutura e) {
		return repository.findByEstruturaAndAtivoOrderByPosicao(e, Boolean.TRUE);
	}
	/**
	 * The paged list and the count include inactive sectors, unlike the unpaged list.
	 */
	public List<WhatsAppSetores> getByEstrutura(Estrutura e, Pageable pageable) {
		return repository.findByEstruturaOrderByPosicao(e, pageable);
	}
	public long countByEstrutura(Estrutura e) {
		return repository.countByEstrutura(e);
	}
	
	public WhatsAppSetores save(WhatsAppSetores ws) {
		return repository.save(ws);
	}
	
	public void sendSetor(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master, String titulo) {
		sendSetor(w, wa, master, titulo, "Para qual setor deseja atendimento?\n");
	}
	/**
	 * With more than three sectors, the reply is text: msgInicial followed by lines like "1 -
	 * Vendas". Three or fewer go out as buttons titled titulo. With none, sendButton sends
	 * nothing, yet the etapa still changes.
	 */
	public void sendSetor(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master, String titulo, String msgInicial) {
		List<WhatsAppSetores> setores = getByEstrutura(master.getEstrutura());
		List<String> buttons = new ArrayList<>();
		if(setores.size() > 3) {
			String msg = msgInicial;
			for(WhatsAppSetores ws : setores) {
				msg+= ws.getPosicao()+" - "+ws.getNome()+"\n";
			}
			whatsAppSendService.sendMessageText(wa, master, msg);
		}else {
			for(WhatsAppSetores ws : setores) {
				buttons.add(ws.getNome());
			}
			whatsAppSendService.sendButton(wa, master, titulo , "", buttons);
		}
		w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_TIPO);
		wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_TIPO);
	}
	/**
	 * A name match wins over a number, so a reply "2" first looks for a sector named "2" and then
	 * for position 2. A non-numeric unmatched reply, or any lookup error, gives null.
	 */
	public WhatsAppSetores checkSetor(Estrutura e, String resposta) {
		try {
			WhatsAppSetores setor = getByEstruturaAndNome(e, resposta);
			if(setor != null) {
				return setor;
			}
			setor = getByEstruturaAndPosicao(e, Integer.valueOf(resposta));
			return setor;
		}catch (Exception ex) {
			return null;
		}
	}
	/**
	 * Removes every sector of the estrutura, active or not.
	 */
	public void deleteByEstrutura(Estrutura e) {
		repository.deleteByEstrutura(e);
	}
}
