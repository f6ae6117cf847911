/*
 * Runs a WhatsApp bot conversation as a state machine: botDefault is called once per reply and
 * branches on the atendimento's stage, sending the next prompt or buttons and moving the stage,
 * which is kept in step on both the contact (WhatsApp) and the atendimento. A contact missing data
 * is registered through document, name, e-mail, role and confirmation, while a known one picks one
 * of its stored documents and then describes the request. Either path can end in handing the chat
 * to an online attendant. Rejected replies bump an error counter, save only the contact and
 * return, and completed steps reset the counter and save both records.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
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
public class WhatsAppBotMaxplanet325 implements Serializable {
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
	 * resposta is used without a null check in most branches, and only FUNCAO checks it; a stage
	 * not listed here skips straight to the final save.
	 */
	public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
		WhatsApp w = wa.getWhatsapp();

		// Any missing field among document, e-mail, name or role starts full registration;
		// otherwise the stored documents are offered as buttons.
		if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
			// Primeira vez
			// Eu preciso do todos os dados do cliente ou validar os dados
			if (w.getCpfCnpj() == null || w.getEmail() == null || w.getNome() == null || w.getFuncao() == null) {
				// Faltou dados, vamos inserir
				sendService.sendMessageText(wa, master, "Olá, seja bem vindo.\nSou o atendente virtual da ASTRALUX e vou guia-lo no atendimento.");
				sendService.sendMessageText(wa, master, "Seu telefone ainda não está no nosso cadastro. Vamos fazê-lo agora.\nÉ rapidinho, apenas 4 perguntas.\n\nInforme por favor o CNPJ da sua empresa");
				// Both records get the stage so the next reply is read as a document.
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
			} else {
				// Apenas perguntar se quer usar um dos CNPJ ou inserir novo
				mostrarCnpj(w, wa, master);
				w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.ESCOLHA_CNPJ)) {
			// Matches the labels sent by mostrarCnpj: "Inserir Novo" restarts document entry, and
			// any other reply must be a valid document already present in the comma-separated
			// list.
			if (resposta.equals("Inserir Novo")) {
				sendService.sendMessageText(wa, master, "Ok, informe o CNPJ para cadastrar");
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
			} else {
				// Confirmou o CNPJ
				if (!ValidationUtil.isValidCnpjAndCpf(resposta) || !Arrays.asList(w.getCpfCnpj().split(",")).contains(resposta)) {
					// CNPJ invalido ou opção inválida
					mostrarCnpj(w, wa, master);
					// On a rejected choice the buttons are re-sent, the error date and counter are
					// bumped and only the contact is saved, so the stage stays ESCOLHA_CNPJ for
					// the next reply.
					w.setDataErro(LocalDate.now());
					w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
					whatsAppService.save(w);
					return;
				}
				
				// Outside business hours the off-time message is sent and the method returns
				// before the final save, so both records stay at ESCOLHA_CNPJ.
				if (!whatsAppTimeService.noHorario(wa)) {
					// Off Time - Nâo encaminhar o atendente agora
					whatsAppTimeService.sendOffTime(wa);
					return;
				} else {
					// On Time - Ok encaminhar o atendente agora
					sendService.sendMessageText(wa, master, "Descreva sua solicitação para que possamos encaminhar ao atendente");
					// The next reply, the request description, is handled by the RESUMO branch.
					w.setEtapa(WhatsAppEtapaEnum.RESUMO);
					w.setCnpjEscolhido(resposta);
					wa.setCnpj(w.getCnpjEscolhido());
					wa.setEtapa(WhatsAppEtapaEnum.RESUMO);
				}
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CPF_CNPJ)) {
			// Formatting is stripped before validation and storage, but the error message echoes
			// the raw reply.
			String cpfCnpj = StringUtil.numbersOnly(resposta);
			if (!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
				sendService.sendMessageText(wa, master, "Este CNPJ ("+resposta+") parece estar inválido, vamos tentar novamente?\nInforme seu Cnpj");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
				whatsAppService.save(w);
				return;
			}
			// Documents accumulate as a comma-separated list on the contact; a document entered
			// twice is appended again.
			if (w.getCpfCnpj() != null && !w.getCpfCnpj().isEmpty()) {
				w.setCpfCnpj(w.getCpfCnpj()+","+cpfCnpj);
			} else {
				w.setCpfCnpj(cpfCnpj);				
			}
			sendService.sendMessageText(wa, master, "Só um minuto, vou pesquisar no nosso banco de dados");
			// Pesquisar se existe para trazer email e nome
			Cliente cliente = clienteService.getAndCreateCliente(master, cpfCnpj);
			if (cliente.getNome() != null && !cliente.getNome().isEmpty()) {
				sendService.sendMessageText(wa, master, "Já achei aqui, "+cliente.getNome());
			}
			// A length above 20 means at least two documents are stored (a lone CNPJ is 14 digits,
			// two CPFs joined are 11+1+11 = 23); with name, e-mail and role also known,
			// registration is skipped and the chat goes straight to an attendant.
			if (w.getCpfCnpj().length() > 20 && w.getNome() != null && w.getEmail() != null && w.getFuncao() != null) {
				// Já sabe tudo, pois já deve ter ido pelo menos em uma conversa
				enviarAtendente(w, wa, master);
			} else if (cpfCnpj.length() == 11) {
				// For an 11-digit CPF a known customer name is taken as the contact's name, so
				// only the e-mail is asked.
				if (cliente.getNome() != null && !cliente.getNome().isEmpty()) {
					// CPF e conheço pelo nome sei o resto
					w.setEtapa(WhatsAppEtapaEnum.EMAIL);
					wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
					w.setNome(cliente.getNome());
					sendService.sendMessageText(wa, master, "Agora informe seu e-mail");
				} else {
					// CPF e NÃO conheço pelo nome
					w.setEtapa(WhatsAppEtapaEnum.NOME);
					wa.setEtapa(WhatsAppEtapaEnum.NOME);
					sendService.sendMessageText(wa, master, "Agora informe seu nome completo");
				}
			} else {
				// CNPJ não sabe de nada
				w.setEtapa(WhatsAppEtapaEnum.NOME);
				wa.setEtapa(WhatsAppEtapaEnum.NOME);
				sendService.sendMessageText(wa, master, "Agora informe seu nome completo");
			}
			// The document just entered becomes the chosen one, used later for the e-mail contact,
			// the summary and the customer flag.
			w.setCnpjEscolhido(cpfCnpj);
			wa.setCnpj(w.getCnpjEscolhido());
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.NOME)) {
			// At least two space-separated parts are required; a single word is rejected and the
			// stage stays NOME.
			if (resposta.split(" ").length < 2) {
				sendService.sendMessageText(wa, master, "Informação inválida, informe seu nome completo, com NOME e SOBRENOME");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
				whatsAppService.save(w);
				return;
			}
			
			w.setEtapa(WhatsAppEtapaEnum.EMAIL);
			w.setNome(resposta);
			sendService.sendMessageText(wa, master, "Agora informe seu E-mail");
			wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.EMAIL)) {
			if (!ValidationUtil.isValidEmail(resposta)) {
				sendService.sendMessageText(wa, master, "Este E-mail("+resposta+") parece estar inválido, vamos tentar novamente?\nInforme seu E-mail");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
				whatsAppService.save(w);
				return;
			}
			// Salvar o email no CNPJ
			try {
				// The e-mail is attached to the chosen document's customer as a valid contact; a
				// failure is only printed and the flow still moves on to the role question.
				ClienteContato cc = new ClienteContato(TipoContatoEnum.EMAIL, resposta, ClienteContatoVerficadoEnum.VALIDO);
				clienteService.getAndCreateCliente(master, w.getCnpjEscolhido(), cc);
			} catch (Exception e) {
				System.out.println("Erro whatsapp ao gravar email no cliente "+e.getMessage());
			}
			w.setEtapa(WhatsAppEtapaEnum.FUNCAO);
			w.setEmail(resposta);
			List<String> buttons = new ArrayList<>();
			buttons.add("Sócio");
			buttons.add("Colaborador");
			buttons.add("Outros");
			sendService.sendButton(wa, master, "Qual sua função na empresa?", "", buttons);
			wa.setEtapa(WhatsAppEtapaEnum.FUNCAO);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.FUNCAO)) {
			// Only the three button labels pass; null or empty replies are caught here before
			// getByResposta.
			if (resposta == null || resposta.isEmpty() || (!resposta.equals("Sócio") && !resposta.equals("Colaborador") && !resposta.equals("Outros"))) {
				List<String> buttons = new ArrayList<>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
				whatsAppService.save(w);
				return;
			}
			// A label without a matching role re-sends the same buttons and keeps the stage.
			WhatsAppFuncaoEnum fn = WhatsAppFuncaoEnum.getByResposta(resposta);
			if (fn == null) {
				List<String> buttons = new ArrayList<>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				sendService.sendButton(wa, master, "Informação inválida selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
				whatsAppService.save(w);
				return;
			}
			w.setFuncao(fn);
			w.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			wa.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			List<String> buttons = new ArrayList<>();
			buttons.add("Tudo Ok");
			buttons.add("Iniciar Novamente");
			sendService.sendButton(wa, master, "Ok, por favor confira seus dados:\nCNPJ(s) "+w.getCnpjEscolhido()+"\nNome: "+w.getNome()+"\nEmail: "+w.getEmail()+"\nFunção: "+w.getFuncao().name(), "Selecione a opção", buttons);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO)) {
			// Any reply other than the two labels, an empty one included, re-sends the buttons and
			// keeps the stage.
			if (resposta.isEmpty() || (!resposta.equals("Tudo Ok") && !resposta.equals("Iniciar Novamente"))) {
				List<String> buttons = new ArrayList<>();
				buttons.add("Tudo Ok");
				buttons.add("Iniciar Novamente");
				sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() + 1);
				whatsAppService.save(w);
				return;
			}
			if (resposta.equals("Tudo Ok")) {
				// Achar um atendente
				enviarAtendente(w, wa, master);
				// Gravar o cadastro como whatsapp para não perguntar de novo
				Cliente cliente = clienteService.getAndCreateCliente(master,wa.getCnpj());
				// The customer is looked up by the document copied onto the atendimento, not by
				// the contact's document list.
				cliente.setCadastroWhatsapp(true);
				clienteService.salvar(cliente, master);
			} else if (resposta.equals("Iniciar Novamente")) {
				// Zerar os dados do usuário e começar de novo
				// Pedir CPF/CNPJ
				w.setNome(null);
				// Name, e-mail, document list and role are cleared, so a later INICIAL would see
				// the contact as unregistered; the chosen document stays until a new one is
				// entered.
				w.setEmail(null);
				w.setCpfCnpj(null);
				w.setFuncao(null);
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				sendService.sendMessageText(wa, master, "Ok, vamos iniciar o cadastro novamente.\nInforme seu CNPJ");
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.RESUMO)) {
			// Same handoff as enviarAtendente with a longer thank-you: the attendant is found
			// first, and the sent message, lunch-break or thank-you, is registered with
			// gravarNova.
			EstruturaUsuario eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
			WhatsAppMensagem m;
			if (whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta())) {
				// Off Time bloquear enviar processo para o atendente
				m = whatsAppTimeService.sendAlmoco(wa);
			} else {
				m = sendService.sendMessageText(wa, master, "Muito obrigado. Sua solicitação já foi direcionada. Pode ser que seu atendimento leve um tempinho, mas não se preocupe que logo um de nossos atendentes te chamará e dará continuidade ao atendimento por aqui mesmo");	
			}
			
			w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			w.setUltimoAtendente(eu);
			wa.setAtendente(eu);
			wa.setDataHoraTransferencia(LocalDateTime.now());
			wa.setFechado(false);
			wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			whatsAppControleService.gravarNova(m, m.getStatus());
		} 

		// Reached only by steps that did not return early: the error state is cleared and both
		// records are saved, which persists the stage changes above.
		w.setDataErro(null);
		w.setErros(0);
		whatsAppService.save(w);
		whatsAppAtendimentoService.save(wa);
	}

	/**
	 * Sends one button per stored document under a greeting with the contact's name, then a second
	 * message with the single "Inserir Novo" button; the list is reused after clear.
	 */
	private void mostrarCnpj(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		// Apenas perguntar se quer usar um dos CNPJ ou inserir novo
		List<String> buttons = new ArrayList<>();
		String[] cnpjs = w.getCpfCnpj().split(",");
		for (String cnpj : cnpjs) {
			buttons.add(cnpj);
		}
		sendService.sendButton(wa, master, "Olá "+w.getNome()+" tudo bem?", "Selecione o CNPJ", buttons);
		buttons.clear();
		buttons.add("Inserir Novo");
		sendService.sendButton(wa, master, "Clique abaixo para inserir um novo", "", buttons);
	}
	
	/**
	 * Looks up an online attendant, sends the lunch-break message when the account is at lunch or
	 * a thank-you otherwise, marks both records ATENDENTE with the atendimento open and the
	 * transfer time set, and registers the sent message with its status. Saving is left to the
	 * caller.
	 */
	private void enviarAtendente(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		// Achar um atendente
		EstruturaUsuario eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
		WhatsAppMensagem m;
		if (whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta())) {
			// Off Time BLOQUEAR enviar para o atendente
			m = whatsAppTimeService.sendAlmoco(wa);
		} else {
			m = sendService.sendMessageText(wa, master, "Muito obrigado. Sua solicitação já foi direcionada para um atendente e logo ele irá interagir aqui mesmo.");
		}
		w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		w.setUltimoAtendente(eu);
		wa.setAtendente(eu);
		wa.setDataHoraTransferencia(LocalDateTime.now());
		wa.setFechado(false);
		wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		whatsAppControleService.gravarNova(m, m.getStatus());
	}
}
