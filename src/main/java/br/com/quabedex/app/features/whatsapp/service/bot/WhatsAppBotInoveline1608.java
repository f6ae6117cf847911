/*
 * Runs a scripted WhatsApp registration and triage flow for business customers, choosing each
 * reply from the stage stored on the conversation. Unknown numbers go through CPF_CNPJ, NOME
 * (skipped when a CPF matches a named client), EMAIL, FUNCAO and CONFIRMACAO_CADASTRO, collecting
 * documents, name, e-mail and role on the WhatsApp record. Registered numbers go to ESCOLHA_CNPJ,
 * where mostrarCnpj offers their documents as buttons, then to RESUMO. Both paths end by assigning
 * an online attendant and setting ATENDENTE. An invalid reply re-prompts, bumps the error counter
 * and returns early; any other turn clears that counter and saves both records.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppBotInoveline1608 implements Serializable {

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
	 * Responde o cliente simulando um humano, conforme a etapa do atendimento
	 * @param wa - o atendimento
	 * @param master - o usuário master
	 * @param resposta - a resposta do cliente
	 */
	public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
		var w = wa.getWhatsapp();
		// master is the current attendant while the bot talks, until an online attendant replaces
		// it on handoff.
		if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
			w.setUltimoAtendente(master);
			wa.setAtendente(master);
			// Only a record with all four registration fields skips the questionnaire; a partly
			// filled one starts again from CPF_CNPJ.
			if (w.getCpfCnpj() != null && w.getEmail() != null && w.getNome() != null && w.getFuncao() != null) {
				mostrarCnpj (w, wa, master);
				w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
			} else {
				sendService.sendMessageText(wa, master, "Olá, seja bem vindo.\nSou o atendente virtual da Acme e vou guia-lo no atendimento.");
				sendService.sendMessageText(wa, master, "Seu telefone ainda não está no nosso cadastro. Vamos fazê-lo agora.\nÉ rapidinho, apenas 4 perguntas.\n\nInforme por favor o CNPJ da sua empresa");
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.ESCOLHA_CNPJ)) {
			w.setUltimoAtendente(master);
			wa.setAtendente(master);
			if (resposta.equals("Inserir Novo")) {
				sendService.sendMessageText(wa, master, "Ok, informe o CNPJ para cadastrar");
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
			} else {
				// Each rejection re-sends the document buttons, stamps today as dataErro and
				// counts the error, treating a null count as zero. It saves only w and returns
				// before the closing reset, so the stage stays ESCOLHA_CNPJ.
				if (!ValidationUtil.isValidCnpjAndCpf(resposta)) {
					mostrarCnpj (w, wa, master);
					w.setDataErro(LocalDate.now());
					w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
					whatsAppService.save(w);
					return;
				}
				// cpfCnpj is a comma-separated list, so the reply is compared with each entry. It
				// is non-null here because this stage is only entered after mostrarCnpj.
				if (!Arrays.asList(w.getCpfCnpj().split(",")).contains(resposta)) {
					mostrarCnpj (w, wa, master);
					w.setDataErro(LocalDate.now());
					w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
					whatsAppService.save(w);
					return;
				}
				// horário de funcionamento
				if (!whatsAppTimeService.noHorario(wa)) {
					whatsAppTimeService.sendOffTime (wa);
					return;
				}
				
				sendService.sendMessageText(wa, master, "Descreva sua solicitação para que possamos encaminhar ao atendente");
				w.setEtapa(WhatsAppEtapaEnum.RESUMO);
				w.setCnpjEscolhido(resposta);
				wa.setCnpj(w.getCnpjEscolhido());
				wa.setEtapa(WhatsAppEtapaEnum.RESUMO);
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CPF_CNPJ)) {
			// Non-digits are stripped before validation, so a formatted CNPJ is accepted; the
			// error text echoes the raw reply.
			var cpfCnpj = StringUtil.numbersOnly(resposta);
			if (!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
				sendService.sendMessageText(wa, master, "Este CNPJ (" + resposta + ") parece estar inválido, vamos tentar novamente?\nInforme seu Cnpj");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
				whatsAppService.save(w);
				return;
			}
			// New documents are appended, so the field becomes a comma-separated list.
			if (w.getCpfCnpj() == null || w.getCpfCnpj().isEmpty()) {
				w.setCpfCnpj(cpfCnpj);
			} else {
				w.setCpfCnpj(w.getCpfCnpj() + "," + cpfCnpj);
			}
			
			sendService.sendMessageText(wa, master, "Só um minuto, vou pesquisar no nosso banco de dados");
			// Looks up or creates the client for this document; a non-empty client name is shown
			// back to the customer.
			var cliente = clienteService.getAndCreateCliente(master, cpfCnpj);
			if (cliente.getNome() != null && !cliente.getNome().isEmpty()) {
				sendService.sendMessageText(wa, master, "Já achei aqui, " + cliente.getNome());
			}
			// One entry has at most 14 digits, so a length above 20 means at least two documents,
			// e.g. 14 + 1 + 14 = 29. A returning customer adding a document with the other data
			// known goes straight to an attendant.
			if (w.getCpfCnpj().length() > 20 && w.getNome() != null && w.getEmail() != null && w.getFuncao() != null) {
				enviarAtendente(w, wa, master);				
			} else if (cpfCnpj.length() == 11 && cliente.getNome() != null && !cliente.getNome().isEmpty()) {
				w.setEtapa(WhatsAppEtapaEnum.EMAIL);
				wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
				w.setNome(cliente.getNome());
				sendService.sendMessageText(wa, master, "Agora informe seu e-mail");		
			} else {
				w.setEtapa(WhatsAppEtapaEnum.NOME);
				wa.setEtapa(WhatsAppEtapaEnum.NOME);
				sendService.sendMessageText(wa, master, "Agora informe seu nome completo");				
			}
			// Set in every branch, so the newest document becomes the chosen one, and EMAIL stores
			// its contact under it.
			w.setCnpjEscolhido(cpfCnpj);
			wa.setCnpj(w.getCnpjEscolhido());
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.NOME)) {
			// Splits on single spaces: "Ana" gives one word and is rejected, "Ana Souza" gives two
			// and is accepted.
			String[] palavras = resposta.split(" ");
			if (palavras.length < 2) {
				sendService.sendMessageText(wa, master, "Informação inválida, informe seu nome completo, com NOME e SOBRENOME");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
				whatsAppService.save(w);
				return;
			}
			w.setEtapa(WhatsAppEtapaEnum.EMAIL);
			w.setNome(resposta);
			sendService.sendMessageText(wa, master, "Agora informe seu E-mail");
			wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.EMAIL)) {
			// valida e grava o e-mail como contato do cliente
			if (!ValidationUtil.isValidEmail(resposta)) {
				sendService.sendMessageText(wa, master, "Este E-mail(" + resposta + ") parece estar inválido, vamos tentar novamente?\nInforme seu E-mail");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
				whatsAppService.save(w);
				return;
			}
			// A failure while attaching the e-mail to the client is only printed; the flow still
			// moves to FUNCAO and keeps the e-mail on w.
			try {
				var cc = new ClienteContato(TipoContatoEnum.EMAIL, resposta, ClienteContatoVerficadoEnum.VALIDO);
				clienteService.getAndCreateCliente(master, w.getCnpjEscolhido(), cc );
			}catch (Exception e) {
				System.out.println("Erro whatsapp ao gravar email no cliente " + e.getMessage());
			}
			
			w.setEtapa(WhatsAppEtapaEnum.FUNCAO);
			w.setEmail(resposta);
			var buttons = new ArrayList<String>();
			buttons.add("Sócio");
			buttons.add("Colaborador");
			buttons.add("Outros");
			sendService.sendButton(wa, master, "Qual sua função na empresa?", "", buttons);
			wa.setEtapa(WhatsAppEtapaEnum.FUNCAO);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.FUNCAO)) {
			// Only the three exact button labels pass; a null reply is rejected here too.
			if (resposta == null || resposta.isEmpty() || (!resposta.equals("Sócio") && !resposta.equals("Colaborador") && !resposta.equals("Outros"))) {
				var buttons = new ArrayList<String>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
				whatsAppService.save(w);
				return;
			}
			// The label must also map to a WhatsAppFuncaoEnum value; a null result re-prompts the
			// same way.
			var fn = WhatsAppFuncaoEnum.getByResposta(resposta);
			if (fn == null) {
				var buttons = new ArrayList<String>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				sendService.sendButton(wa, master, "Informação inválida selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
				whatsAppService.save(w);
				return;
			}	
			w.setFuncao(fn);
			
			w.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			wa.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			var buttons = new ArrayList<String>();
			buttons.add("Tudo Ok");
			buttons.add("Iniciar Novamente");
			// The summary shows cnpjEscolhido, the last document entered, not the whole list in
			// cpfCnpj.
			sendService.sendButton(wa, master, "Ok, por favor confira seus dados:\nCNPJ(s) " + w.getCnpjEscolhido() + "\nNome: " + w.getNome() + "\nEmail: " + w.getEmail() + "\nFunção: " + w.getFuncao().name(), "Selecione a opção", buttons);

		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO)) {
			// Any reply other than the two exact labels, including an empty one, re-prompts and
			// counts as an error.
			if (resposta.isEmpty() || (!resposta.equals("Tudo Ok") && !resposta.equals("Iniciar Novamente"))) {
				var buttons = new ArrayList<String>();
				buttons.add("Tudo Ok");
				buttons.add("Iniciar Novamente");
				sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : (w.getErros() + 1));
				whatsAppService.save(w);
				return;
			}
			if (resposta.equals("Tudo Ok")) {
				// The handoff runs first; then the client for the chosen document is marked as
				// registered through WhatsApp and saved.
				enviarAtendente(w, wa, master);
				var cliente = clienteService.getAndCreateCliente(master, wa.getCnpj());
				cliente.setCadastroWhatsapp(true);
				clienteService.salvar(cliente, master);
			} else if (resposta.equals("Iniciar Novamente")) {
				// Clearing these fields stops INICIAL from treating the record as registered and
				// makes CPF_CNPJ start a fresh list; cnpjEscolhido keeps its value.
				w.setNome(null);
				w.setEmail(null);
				w.setCpfCnpj(null);
				w.setFuncao(null);
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				sendService.sendMessageText(wa, master, "Ok, vamos iniciar o cadastro novamente.\nInforme seu CNPJ");
			} 
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.RESUMO)) {
			// Same handoff as enviarAtendente with a longer waiting message. It runs on the turn
			// after the customer describes the request, and that description is not read here.
			var eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
			WhatsAppMensagem m;
			if (whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta())) {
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
		// Reached by every turn that did not return early, including stages no branch handles.
		w.setDataErro(null);
		w.setErros(0);
		whatsAppService.save(w);
		whatsAppAtendimentoService.save(wa);
	}
	
	/**
	 * Needs a non-null cpfCnpj, since it is split directly. Duplicates are dropped in first-seen
	 * order: "111,222,111" gives buttons 111 and 222. "Inserir Novo" goes in a second button
	 * message.
	 */
	private void mostrarCnpj(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		var buttons = new ArrayList<String>();
		var cnpjs = w.getCpfCnpj().split(",");
		for (var cnpj : cnpjs) {
			if (!buttons.contains(cnpj)) {
				buttons.add(cnpj);
			}
		}
		sendService.sendButton(wa, master, "Olá " + w.getNome()+ " tudo bem?", "Selecione o CNPJ", buttons);
		buttons.clear();
		buttons.add("Inserir Novo");
		sendService.sendButton(wa, master, "Clique abaixo para inserir um novo", "", buttons);
	}

	/**
	 * Picks an online attendant and sends the lunch message or a confirmation. It then moves both
	 * objects to ATENDENTE with the transfer time and an open conversation, and records the sent
	 * message. Saving is left to botDefault.
	 */
	private void enviarAtendente(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		var eu = whatsAppAtendenteService.getAtendenteOnline(w, master);
		WhatsAppMensagem m;
		if (whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta())) {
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
