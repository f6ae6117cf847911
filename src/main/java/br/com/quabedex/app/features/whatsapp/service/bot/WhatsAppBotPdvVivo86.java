/*
 * Runs a WhatsApp conversation as a step machine, one incoming reply per call, branching on the
 * conversation's current step to decide what to check, what to send and which step comes next. The
 * WhatsApp record and the conversation record each hold a step, and successful branches set both
 * together. An invalid reply sends the prompt again, stamps the error date, bumps the error
 * counter, saves only the WhatsApp record and returns without moving on. A contact whose profile
 * is complete picks a stored document; others give document, name, e-mail and role, confirm them,
 * and are handed to an online attendant.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppFuncaoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTimeService;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppBotPdvVivo86 implements Serializable {
	private static final long serialVersionUID = 1L;
	@Autowired
	private ClienteService clienteService;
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
	 * Handles one reply for the conversation wa. The conversation's step and its WhatsApp record
	 * must be non-null. Most steps call methods on resposta without a null check, and only the
	 * FUNCAO step tests it for null. Each branch that does not return falls through to the reset
	 * and save at the end.
	 */
	public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
		WhatsApp w = wa.getWhatsapp();
		if(wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
			if(w.getCpfCnpj()!=null && w.getEmail()!=null && w.getNome()!=null && w.getFuncao()!=null) {
				// The condition above guarantees a non-null document list, which mostrarCnpj
				// splits.
				mostrarCnpj(w, wa, master);
				w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
			}else {
				sendService.sendMessageText(wa, master, "Olá, seja bem vindo.\nSou o atendente virtual da Horizonte Conecta e vou guia-lo no atendimento.");
				sendService.sendMessageText(wa, master, "Seu telefone ainda não está no nosso cadastro. Vamos fazê-lo agora.\nÉ rapidinho, apenas 4 perguntas.\n\nInforme por favor o CNPJ da sua empresa");
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);				
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.ESCOLHA_CNPJ)) {
			// This is the label of the single button sent by mostrarCnpj, so clicking it sends the
			// contact back to document entry, where the new document is appended to the stored
			// list.
			if(resposta.equals("Inserir Novo")) {
				sendService.sendMessageText(wa, master, "Ok, informe o CNPJ para cadastrar");
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
			}else {
				// The reply must be a valid document and appear in the stored list; the check compares
				// it with each entry of the split list.
				if(!ValidationUtil.isValidCnpjAndCpf(resposta)||!Arrays.asList(w.getCpfCnpj().split(",")).contains(resposta)) {
					mostrarCnpj(w, wa, master);
					w.setDataErro(LocalDate.now());
					// When the counter is null the first failure stores 1; after that each failure
					// adds 1.
					w.setErros(w.getErros()==null? 1 : w.getErros()+1);
					whatsAppService.save(w);
					return;
				}else {
					// Outside service hours the off-time message is sent and the method returns
					// before the final save, so the step stays ESCOLHA_CNPJ and the error counter
					// is not reset.
					if(!whatsAppTimeService.noHorario(wa)) {
						whatsAppTimeService.sendOffTime(wa);
						return;
					}
					sendService.sendMessageText(wa, master, "Descreva sua solicitação para que possamos encaminhar ao atendente");
					w.setEtapa(WhatsAppEtapaEnum.RESUMO);
					// The chosen document is copied to the conversation so that later steps, such
					// as confirmation, can find the client by it.
					w.setCnpjEscolhido(resposta);
					wa.setCnpj(w.getCnpjEscolhido());
					wa.setEtapa(WhatsAppEtapaEnum.RESUMO);
				}		
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.CPF_CNPJ)) {
			// Strips formatting, so "123.456.789-09" becomes "12345678909", and that digits-only
			// form is what gets validated and stored.
			String cpfCnpj = StringUtil.numbersOnly(resposta);
			if(!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
				sendService.sendMessageText(wa, master, "Este CNPJ (" + resposta + ") parece estar inválido, vamos tentar novamente?\nInforme seu Cnpj");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros()==null? 1 : w.getErros()+1);
				whatsAppService.save(w);
				return;
			}else {	
				// The stored list is comma-separated: with "A" already stored, entering B gives
				// "A,B".
				if(w.getCpfCnpj()!=null && !w.getCpfCnpj().isEmpty())
					w.setCpfCnpj(w.getCpfCnpj() + "," + cpfCnpj);
				else
					w.setCpfCnpj(cpfCnpj);
				sendService.sendMessageText(wa, master, "Só um minuto, vou pesquisar no nosso banco de dados");
				// Looks up the client by document, creating one if needed. A non-empty name means
				// the client was already known.
				Cliente cliente = clienteService.getAndCreateCliente(master, cpfCnpj);
				if(cliente.getNome() != null && !cliente.getNome().isEmpty())
					sendService.sendMessageText(wa, master, "Já achei aqui, " + cliente.getNome());
				// A single valid document is at most 14 digits, so a length over 20 means at least
				// two entries are stored. With a complete profile the questions are skipped and
				// the contact goes straight to an attendant.
				if(w.getCpfCnpj().length()>20 && w.getNome()!=null && w.getEmail()!=null && w.getFuncao()!=null) {
					enviarAtendente(w, wa, master);
				}else if(cpfCnpj.length() == 11 && (cliente.getNome() != null && !cliente.getNome().isEmpty())) {
					w.setEtapa(WhatsAppEtapaEnum.EMAIL);
					wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
					w.setNome(cliente.getNome());
					sendService.sendMessageText(wa, master, "Agora informe seu e-mail");
				}else { 
					w.setEtapa(WhatsAppEtapaEnum.NOME);
					wa.setEtapa(WhatsAppEtapaEnum.NOME);
					sendService.sendMessageText(wa, master, "Agora informe seu nome completo");
				}
				// The document just typed becomes the chosen one in every branch above, replacing
				// any earlier choice.
				w.setCnpjEscolhido(cpfCnpj);
				wa.setCnpj(w.getCnpjEscolhido());
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.NOME)) {
			// Needs at least two space-separated words: "Maria" is rejected, "Maria Silva" passes.
			if(resposta.split(" ").length<2) {
				sendService.sendMessageText(wa, master, "Informação inválida, informe seu nome completo, com NOME e SOBRENOME");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros()==null? 1 : w.getErros()+1);
				whatsAppService.save(w);
				return;
			}else {
				w.setEtapa(WhatsAppEtapaEnum.EMAIL);
				w.setNome(resposta);
				sendService.sendMessageText(wa, master, "Agora informe seu E-mail");
				wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.EMAIL)) {
			if(!ValidationUtil.isValidEmail(resposta)) {
				sendService.sendMessageText(wa, master, "Este E-mail(" + resposta + ") parece estar inválido, vamos tentar novamente?\nInforme seu E-mail");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros()==null? 1 : w.getErros()+1);
				whatsAppService.save(w);
				return;
			}else {
				w.setEtapa(WhatsAppEtapaEnum.FUNCAO);
				w.setEmail(resposta);
				List<String> buttons = new ArrayList<String>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				sendService.sendButton(wa, master, "Qual sua função na empresa?", "", buttons);
				wa.setEtapa(WhatsAppEtapaEnum.FUNCAO);
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.FUNCAO)) {
			// Only the three button labels are accepted. Any other text is treated as an error
			// without calling the enum lookup.
			if(resposta==null || resposta.isEmpty()	|| (!resposta.equals("Sócio") && !resposta.equals("Colaborador") && !resposta.equals("Outros"))) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros()==null? 1 : w.getErros()+1);
				whatsAppService.save(w);
				return;
			}else {
				WhatsAppFuncaoEnum fn = WhatsAppFuncaoEnum.getByResposta(resposta);
				// A label that the enum cannot map is handled exactly like an invalid reply.
				if(fn==null) {
					List<String> buttons = new ArrayList<String>();
					buttons.add("Sócio");
					buttons.add("Colaborador");
					buttons.add("Outros");
					sendService.sendButton(wa, master, "Informação inválida selecione", "", buttons);
					w.setDataErro(LocalDate.now());
					w.setErros(w.getErros()==null? 1 : w.getErros()+1);
					whatsAppService.save(w);
					return;
				}else {
					w.setFuncao(fn);
					w.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
					wa.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
					List<String> buttons = new ArrayList<String>();
					buttons.add("Tudo Ok");
					buttons.add("Iniciar Novamente");
					// The summary shows cnpjEscolhido, the last document chosen or entered, rather
					// than the whole stored list.
					sendService.sendButton(wa, master, "Ok, por favor confira seus dados:\nCNPJ(s) " + w.getCnpjEscolhido() + "\nNome: " + w.getNome()+"\nEmail: "+w.getEmail()+"\nFunção: " + w.getFuncao().name(),"Selecione a opção", buttons);
				}					
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO)) {
			// Only the two confirmation labels are accepted. resposta must be non-null here.
			if(resposta.isEmpty()||(!resposta.equals("Tudo Ok") && !resposta.equals("Iniciar Novamente"))) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Tudo Ok");
				buttons.add("Iniciar Novamente");
				sendService.sendButton(wa, master, "Informação inválida Selecione","", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros()==null? 1 : w.getErros()+1);
				whatsAppService.save(w);
				return;
			}else {
				if(resposta.equals("Tudo Ok")) {
					// Hands the conversation to an attendant first, then marks the client for wa's
					// document as registered through WhatsApp and saves it.
					enviarAtendente(w, wa, master);
					Cliente cliente = clienteService.getAndCreateCliente(master, wa.getCnpj());
					cliente.setCadastroWhatsapp(true);
					clienteService.salvar(cliente, master);
				}else if(resposta.equals("Iniciar Novamente")) {
					// Clears the profile, including the stored document list, so the next document
					// entry starts a new list. cnpjEscolhido is left as is but is overwritten once
					// a new document is accepted.
					w.setNome(null);
					w.setEmail(null);
					w.setCpfCnpj(null);
					w.setFuncao(null);
					w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
					wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
					sendService.sendMessageText(wa, master, "Ok, vamos iniciar o cadastro novamente.\nInforme seu CNPJ");
				}
			}
		}else if(wa.getEtapa().equals(WhatsAppEtapaEnum.RESUMO)){  
			// Any reply at this step is taken as the request description and moves the
			// conversation to an attendant. The text itself is not stored by this branch.
			EstruturaUsuario eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
			//TODO: CHECAR SE PERMITE MENSAGEM VIA CRON, CASO NÃO POSSA ENVIAR "SEU ATENDIMENTO ENTRARÁ NA FILA E LOGO TE CHAMAREMOS. 
			WhatsAppMensagem m;
			// During the account's lunch period the lunch notice replaces the thank-you text, and
			// that notice is the message recorded below.
			if(whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta()))
				m = whatsAppTimeService.sendAlmoco(wa);
			else	
				m = sendService.sendMessageText(wa, master, "Muito obrigado. Sua solicitação já foi direcionada. Pode ser que seu atendimento leve um tempinho, mas não se preocupe que logo um de nossos atendentes te chamará e dará continuidade ao atendimento por aqui mesmo");
			w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			w.setUltimoAtendente(eu);
			wa.setAtendente(eu);
			// Stamps the transfer time and reopens the conversation so the attendant side sees it
			// as open.
			wa.setDataHoraTransferencia(LocalDateTime.now());
			wa.setFechado(false);
			wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			// Records the message just sent, with its status, through the control service.
			whatsAppControleService.gravarNova(m, m.getStatus());
		}	
		// Reached by every branch that did not return, including a step that matches none of the
		// branches. It clears the error state and persists both records.
		w.setDataErro(null);
		w.setErros(0);
		whatsAppService.save(w);
		whatsAppAtendimentoService.save(wa);
	}

	/**
	 * Sends two button messages. The first has one button per stored document, so a click returns
	 * that exact text, which the document-choice step looks up in the stored list. The second has
	 * only the "Inserir Novo" button. The document list must be non-null.
	 */
	private void mostrarCnpj(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		List<String> buttons = new ArrayList<String>();
		String cnpjs[] = w.getCpfCnpj().split(",");
		for(String cnpj: cnpjs)
			buttons.add(cnpj);			
		sendService.sendButton(wa, master, "Olá " + w.getNome() + " tudo bem?","Selecione o CNPJ", buttons);
		buttons.clear();
		buttons.add("Inserir Novo");					
		sendService.sendButton(wa, master, "Clique abaixo para inserir um novo", "", buttons);
	}
	
	/**
	 * Assigns an online attendant, sends either the lunch notice or a thank-you, and moves both
	 * records to ATENDENTE. It does not save them, so callers rely on the save at the end of
	 * botDefault.
	 */
	private void enviarAtendente(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		EstruturaUsuario eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
		//TODO: CHECAR SE PERMITE MENSAGEM VIA CRON, CASO NÃO POSSA ENVIAR "SEU ATENDIMENTO ENTRARÁ NA FILA E LOGO TE CHAMAREMOS. 
		WhatsAppMensagem m;
		// The lunch check uses the account linked to the conversation's WhatsApp record, and
		// whichever message is sent is the one passed to gravarNova.
		if(whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta()))
			m = whatsAppTimeService.sendAlmoco(wa);
		else	
			m = sendService.sendMessageText(wa, master, "Muito obrigado. Sua solicitação já foi direcionada para um atendente e logo ele irá interagir aqui mesmo.");
		w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		w.setUltimoAtendente(eu);
		wa.setAtendente(eu);
		wa.setDataHoraTransferencia(LocalDateTime.now());
		wa.setFechado(false);
		wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		whatsAppControleService.gravarNova(m, m.getStatus());		
	}

}
