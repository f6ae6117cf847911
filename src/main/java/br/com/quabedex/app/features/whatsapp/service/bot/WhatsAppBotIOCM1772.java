/*
 * Runs a two-stage scripted WhatsApp conversation that greets a customer and hands them to a human
 * attendant. botDefault reads the stage stored on the conversation. At INICIAL it sends the
 * welcome texts and the option menu through sendOptions, which moves the conversation to OPCOES.
 * At OPCOES a recognised option calls enviarAtendente, which assigns an online attendant and moves
 * to ATENDENTE. Every call ends by clearing the error counters and saving both records.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTimeService;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppBotIOCM1772 implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private WhatsAppService whatsAppService;
	
	@Autowired
	private WhatsAppSendService sendService;

	@Autowired
	private WhatsAppAtendenteService whatsAppAtendenteService;
	
	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;
	
	@Autowired
	private WhatsAppControleService whatsAppControleService;
	
	@Autowired
	private WhatsAppTimeService whatsAppTimeService;
	
	/**
	 * Responde o cliente simulando um humano, conforme a etapa do atendimento
	 * @param wa - o atendimento
	 * @param master - o usuário master
	 * @param resposta - a resposta do cliente
	 */
	public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
		// w is the WhatsApp record of this conversation; each stage change is set on both w and wa
		// so they stay in step.
		var w = wa.getWhatsapp();
		if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL) ) {
			sendService.sendMessageText(wa, master, "Seja bem-vindo(a). Sou a assistente virtual e vou facilitar seu atendimento.\ud83d\ude03\nPor favor anote seu protocolo: #"+wa.getPedido().getNumero());
			sendService.sendMessageText(wa, master, "Sobre seus dados pessoais:\nAo prosseguir com o atendimento, manifesta livre, e de forma inequívoca, que concorda com o tratamento de seus dados pessoais pelo CLÍNICA VISÃO EXEMPLAR (CVE)\nTermo de consentimento de Tratamento de Dados Pessoais, em conformidade com a Lei Geral de Proteção de Dados Pessoais - LGPD. Consoante ao artigo 5º inciso XII da Lei 13.709.");
			sendService.sendMessageText(wa, master, "Certo, vamos prosseguir com o seu atendimento \ud83d\ude09");
			sendOptions(w, wa, master, "Escolha a opção que você deseja atendimento");
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.OPCOES)) {
			// Matching uses contains, so any reply holding one of the four labels counts,
			// including the third label sent with a trailing escape character. resposta must be
			// non-null here, or contains throws.
			if(resposta.contains("Consultas/Exames") || resposta.contains("Dúvidas/Cirurgias") || resposta.contains("Lentes de Contato") || resposta.contains("Outros Assuntos")) {
				enviarAtendente(w, wa, master);
			}else {
				sendOptions(w, wa, master, "Opção Inválida.Escolha a opção que você deseja atendimento");
			}
		}
		// Reached after every stage, including ones no branch handles, which only get this reset
		// and the saves.
		w.setDataErro(null);
		w.setErros(0);
		whatsAppService.save(w);
		whatsAppAtendimentoService.save(wa);
	}
	

	/**
	 * Sends three options, then a separate button message for the fourth, and only then sets
	 * OPCOES. Saving is left to botDefault.
	 */
	private void sendOptions(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master, String texto) {
		var buttons = new ArrayList<String>();
		buttons.add("Consultas/Exames");
		buttons.add("Dúvidas/Cirurgias");
		buttons.add("Lentes de Contato\ufe0f");
		
		sendService.sendButton(wa, master, texto, "", buttons);
		buttons.clear();
		
		buttons.add("Outros Assuntos");
		sendService.sendButton(wa, master, "Clique abaixo para outros assuntos", "", buttons);
		w.setEtapa(WhatsAppEtapaEnum.OPCOES);
		wa.setEtapa(WhatsAppEtapaEnum.OPCOES);
	}
	
	private void enviarAtendente(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		var eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
		WhatsAppMensagem m;
		// During lunch the time service sends its own message and returns it, so m is always the
		// message actually delivered.
		if (whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta())) {
			m = whatsAppTimeService.sendAlmoco(wa);
		}else {
			m = sendService.sendMessageText(wa, master, "Muito obrigado. Sua solicitação já foi direcionada para um atendente e logo ele irá interagir aqui mesmo.");
		}
		
		w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		w.setUltimoAtendente(eu);
		wa.setAtendente(eu);
		wa.setDataHoraTransferencia(LocalDateTime.now());
		wa.setFechado(false);
		wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		// Records the sent message with its status. The new attendant, stage and transfer time are
		// saved by the caller.
		whatsAppControleService.gravarNova(m, m.getStatus());
	}

}
