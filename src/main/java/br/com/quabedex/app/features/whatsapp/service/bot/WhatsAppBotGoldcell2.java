/*
 * Runs a WhatsApp chat bot that registers a contact's CNPJ or CPF, name, e-mail and role, then
 * hands the conversation to a human attendant according to a menu choice. Each incoming reply goes
 * to botDefault, which reads the attendance's current stage, checks the reply, sends the next
 * prompt and moves both the WhatsApp contact and the attendance to the same new stage. notBot
 * skips the bot and assigns an attendant directly. The option menu is kept in listaTipo, which
 * getMensagemTipo fills and getOpcao reads. A failed check raises the contact's error counter, and
 * a successful step resets it and saves both records.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.sessions.model.Sessions;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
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
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppBotGoldcell2 implements Serializable {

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

	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	
	@Autowired
	private SessionsService sessionsService;

	/**
	 * Menu options keyed 1 to 7. The map is filled lazily by getMensagemTipo and may be refilled
	 * on every menu send; each refill puts the same keys again, so it stays at seven entries. It
	 * is a concurrent map because this singleton service is shared across requests.
	 */
	private final Map<Integer, MensagemTipo> listaTipo = new ConcurrentHashMap<>();

	/**
	 * Bypasses the bot: picks an attendant, puts the conversation straight into the ATENDENTE
	 * stage and records the triggering message through the control service.
	 */
	public void notBot(WhatsAppMensagem wm, EstruturaUsuario master) {
		
		WhatsAppAtendimento wa = wm.getWhatsappAtendimento();
		WhatsApp w = wa.getWhatsapp();
		List<WhatsAppAtendente> atendentes = this.whatsAppAtendenteService.getByConta(wm.getWhatsappAtendimento().getWhatsapp().getWhatsappConta());
		// With no attendants configured for the account, the master user takes the conversation.
		// Otherwise one is picked at random from the account's list.
		if(atendentes.size() <=0) {
			w.setUltimoAtendente(master);
			wa.setAtendente(master);			
		} else {
			EstruturaUsuario eu = atendentes.get(RandomUtil.getRandom(atendentes.size() -1)).getEstruturaUsuario();
			w.setUltimoAtendente(eu);
			wa.setAtendente(eu);
		}		
		w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);	
		wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		// Clears the error state so that earlier failed bot steps do not carry over into the human
		// phase.
		w.setDataErro(null);
		w.setErros(0);	
		this.whatsAppService.save(w);
		this.whatsAppAtendimentoService.save(wa);
		whatsAppControleService.gravarNova(wm, wm.getStatus());
	}	

	/**
	 * One step of the registration and routing flow. The branch is chosen by the attendance's
	 * stage and receives the user's reply. Validation failures save only the contact with a raised
	 * error counter and return early. Steps that pass fall through to the shared reset and save at
	 * the end. The contact and the attendance always get the same stage, so that the next message
	 * resumes at the right branch.
	 */
	public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
		
		WhatsApp w = wa.getWhatsapp();

		if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
			w.setUltimoAtendente(master);
			wa.setAtendente(master);
			// A contact that already has every registration field goes straight to choosing one of
			// its stored CNPJs. Any missing field restarts the questionnaire at CPF_CNPJ.
			if (w.getCpfCnpj() != null && w.getEmail() != null && w.getNome() != null && w.getFuncao() != null) {
				this.mostrarCnpj(w, wa, master, false);
				w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
			} else {
				this.sendService.sendMessageText(wa, master, "Olá, tudo bem? Sou o Robinho, o assistente virtual da Atlas Negócios e eu vou ajuda-lo até você ser transferido para um atendente.");
				this.sendService.sendMessageText(wa, master, "Seu telefone ainda não está no nosso cadastro. Vamos fazê-lo agora.\nÉ rapidinho, apenas 4 perguntas.\n\nInforme por favor o CNPJ da sua empresa");
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.ESCOLHA_CNPJ)) {
			// The reply is matched against the button label shown by mostrarCnpj, so the text must
			// match exactly.
			if (resposta.equals("Inserir Novo")) {
				String[] cnpjs = w.getCpfCnpj().split(",");
				// The stored value is a comma-separated list. For example, "a,b,c" splits into 3,
				// which blocks a fourth entry and shows the list again without the add button.
				if (cnpjs.length >= 3) {
					w.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
					wa.setEtapa(WhatsAppEtapaEnum.ESCOLHA_CNPJ);
					this.sendService.sendMessageText(wa, master, "Este número não pode ser usado pois já tem três cadastros ativos.");
					this.mostrarCnpj(w, wa, master, true);
				} else {
					this.sendService.sendMessageText(wa, master, "Ok, Poderia me informar o CNPJ para cadastro?");
					w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
					wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				}
			} else if (!ValidationUtil.isValidCnpjAndCpf(resposta) || !Arrays.asList(w.getCpfCnpj().split(",")).contains(resposta)) {
				this.mostrarCnpj(w, wa, master, false);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			} else {
				// Outside service hours the reply is not consumed. The stage stays ESCOLHA_CNPJ
				// and nothing is saved, so the user can pick again later.
				if (!this.whatsAppTimeService.noHorario(wa)) {
					this.whatsAppTimeService.sendOffTime(wa);
					return;
				}				
				this.sendService.sendMessageText(wa, master, "Legal, encontramos seu cadastro em nosso sistema. Agora para facilitar o atendimento, digite uma das opções abaixo");
				// Sending the menu text also refills listaTipo, which getOpcao needs in the OPCOES
				// stage.
				this.sendService.sendMessageText(wa, master, this.getMensagemTipo());
				w.setEtapa(WhatsAppEtapaEnum.OPCOES);
				w.setCnpjEscolhido(resposta);
				wa.setCnpj(w.getCnpjEscolhido());
				wa.setEtapa(WhatsAppEtapaEnum.OPCOES);
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CPF_CNPJ)) {
			// The check and the storage both use the digits-only form, so formatted input such as
			// dots and slashes is accepted.
			String cpfCnpj = StringUtil.numbersOnly(resposta);
			if (!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
				this.sendService.sendMessageText(wa, master,
						"Ops! Este CNPJ (" + resposta + ") parece estar inválido, vamos tentar novamente?\nInforme seu Cnpj");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			}
			// Each new document is appended to the comma-separated list, so this stage keeps
			// adding entries until "Corrigir" clears it.
			if (w.getCpfCnpj() != null && !w.getCpfCnpj().isEmpty()) {
				w.setCpfCnpj(w.getCpfCnpj() + "," + cpfCnpj);
			} else {
				w.setCpfCnpj(cpfCnpj);
			}
			this.sendService.sendMessageText(wa, master, "Vou procurar em nosso banco de dados");
			Cliente cliente = this.clienteService.getAndCreateCliente(master, cpfCnpj);
			if (cliente.getNome() != null && !cliente.getNome().isEmpty()) {
				this.sendService.sendMessageText(wa, master, "Encontrei, " + cliente.getNome());
			}
			// Example: one 14-digit CNPJ is length 14, but two joined with a comma give 29.
			// Exceeding 20 therefore means a second entry was just added. If the profile is
			// already complete, this was only an extra CNPJ, so the attendance is closed. This
			// path returns before the shared save at the end.
			if (w.getCpfCnpj().length() > 20 && w.getNome() != null && w.getEmail() != null && w.getFuncao() != null) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Nova solicitação");
				this.sendService.sendButton(wa, master,
						"Obrigado. CNPJ inserido com sucesso em seu cadastro.\nCaso você tenha alguma solicitação, clique no botão que direcionamos o seu atendimento para nosso pós-venda. Se você queria apenas cadastrar o CNPJ, fique tranquilo, ele já foi cadastrado.",
						"", buttons);
				this.whatsAppAtendimentoService.fechar(wa, master, true);
				return;
			} else if (cpfCnpj.length() == 11 && cliente.getNome() != null && !cliente.getNome().isEmpty()) {
				w.setEtapa(WhatsAppEtapaEnum.EMAIL);
				wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
				w.setNome(cliente.getNome());
				this.sendService.sendMessageText(wa, master, "Certo. Agora gostaria de saber seu e-mail");
			} else {
				w.setEtapa(WhatsAppEtapaEnum.NOME);
				wa.setEtapa(WhatsAppEtapaEnum.NOME);
				this.sendService.sendMessageText(wa, master, "Agora informe seu nome completo");
			}
			// The document just typed becomes the active one, and the EMAIL stage later attaches
			// the contact to it.
			w.setCnpjEscolhido(cpfCnpj);
			wa.setCnpj(w.getCnpjEscolhido());
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.NOME)) {
			// Requires at least two space-separated words. "Ana" fails, while "Ana Souza" passes.
			if (resposta.split(" ").length < 2) {
				this.sendService.sendMessageText(wa, master,
						"Informação inválida, informe seu nome completo, com NOME e SOBRENOME");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			}
			w.setEtapa(WhatsAppEtapaEnum.EMAIL);
			w.setNome(resposta);
			this.sendService.sendMessageText(wa, master, "Certo. Agora gostaria de saber seu e-mail");
			wa.setEtapa(WhatsAppEtapaEnum.EMAIL);
		}
		else if (wa.getEtapa().equals(WhatsAppEtapaEnum.EMAIL)) {
			String email = resposta.trim();
			if (!ValidationUtil.isValidEmail(email)) {
				this.sendService.sendMessageText(wa, master,
						"Este E-mail(" + email + ") parece estar inválido, vamos tentar novamente?\nInforme seu E-mail");
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			}
			// Attaching the e-mail to the client is best effort. A failure is printed and the flow
			// still moves on to FUNCAO.
			try {
				ClienteContato cc = new ClienteContato(TipoContatoEnum.EMAIL, email, ClienteContatoVerficadoEnum.VALIDO);
				this.clienteService.getAndCreateCliente(master, w.getCnpjEscolhido(), cc);
			} catch (Exception e) {
				System.out.println("Erro whatsapp ao gravar email no cliente " + e.getMessage());
			}
			w.setEtapa(WhatsAppEtapaEnum.FUNCAO);
			w.setEmail(email);
			List<String> buttons = new ArrayList<String>();
			buttons.add("Sócio");
			buttons.add("Colaborador");
			buttons.add("Outros");
			this.sendService.sendButton(wa, master, "Qual sua função na empresa?", "", buttons);
			wa.setEtapa(WhatsAppEtapaEnum.FUNCAO);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.FUNCAO)) {
			// Only the three button labels are accepted. getByResposta is still checked for null
			// below, in case the enum maps a label to nothing.
			if (resposta == null || resposta.isEmpty() || !(resposta.equals("Sócio") || resposta.equals("Colaborador") || resposta.equals("Outros"))) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				this.sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			}
			WhatsAppFuncaoEnum fn = WhatsAppFuncaoEnum.getByResposta(resposta);
			if (fn == null) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Sócio");
				buttons.add("Colaborador");
				buttons.add("Outros");
				this.sendService.sendButton(wa, master, "Informação inválida selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			}
			w.setFuncao(fn);
			w.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			wa.setEtapa(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO);
			List<String> buttons = new ArrayList<String>();
			buttons.add("Está correto");
			buttons.add("Corrigir");
			// The summary shows only the active document from cnpjEscolhido, not the full stored
			// list.
			this.sendService.sendButton(wa, master, "Ok, por favor confira seus dados:\nCNPJ(s) " + w.getCnpjEscolhido() + "\nNome: " + w.getNome()
					+ "\nEmail: " + w.getEmail() + "\nFunção: " + w.getFuncao().name(), "Selecione a opção",
					buttons);
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.CONFIRMACAO_CADASTRO)) {
			if (resposta.isEmpty() || !(resposta.equals("Está correto") || resposta.equals("Corrigir"))) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Está correto");
				buttons.add("Corrigir");
				this.sendService.sendButton(wa, master, "Informação inválida Selecione", "", buttons);
				w.setDataErro(LocalDate.now());
				w.setErros(w.getErros() == null ? 1 : w.getErros() +1);
				this.whatsAppService.save(w);
				return;
			} 
			// On confirmation the client is flagged as registered through WhatsApp and the
			// attendance is closed. This return also skips the shared save at the end.
			if (resposta.equals("Está correto")) {
				List<String> buttons = new ArrayList<String>();
				buttons.add("Abrir Atendimento");
				this.sendService.sendButton(wa, master, "Obrigado. Seu cadastro foi concluido com sucesso",
						"Quer falar com um atendente? Clique abaixo!", buttons);
				Cliente cliente = this.clienteService.getAndCreateCliente(master, wa.getCnpj());
				cliente.setCadastroWhatsapp(true);
				this.clienteService.salvar(cliente, master);
				this.whatsAppAtendimentoService.fechar(wa, master, true);
				return;
			} else if (resposta.equals("Corrigir")) {
				w.setNome(null);
				w.setEmail(null);
				w.setCpfCnpj(null);
				w.setFuncao(null);
				w.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				wa.setEtapa(WhatsAppEtapaEnum.CPF_CNPJ);
				this.sendService.sendMessageText(wa, master, "Ok, vamos iniciar o cadastro novamente.\nInforme seu CNPJ");
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.OPCOES)) {
			// getOpcao accepts a digit, the option text or the option's numeral word. Anything
			// else gives null and a re-prompt, and it does not count as an error.
			Integer opcao = this.getOpcao(resposta);
			if (opcao == null) {
				this.sendService.sendMessageText(wa, master, "Opção Inválida. Escolha uma opção de 1 a 7.");
				return;
			}
			// The stored choice is the padded menu text from listaTipo, not the number.
			wa.setEscolhaTipo(this.listaTipo.get(opcao).getTexto());
			EstruturaUsuario eu = this.getAtendente(w, master, opcao);
			w.setUltimoAtendente(eu);			
			wa.setAtendente(eu);
			WhatsAppMensagem m = this.sendService.sendMessageText(wa, master, "Certo! Por favor descreva sua solicitação para que possamos encaminhar para atendimento de forma mais eficiente.");
			w.setEtapa(WhatsAppEtapaEnum.RESUMO);
			wa.setEtapa(WhatsAppEtapaEnum.RESUMO);
			// Records the bot's prompt through the control service so that the attendance is
			// tracked from this point on.
			whatsAppControleService.gravarNova(m, m.getStatus());
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.RESUMO)) {
			WhatsAppMensagem m;
			// During the account's lunch period the lunch notice replaces the usual confirmation.
			// Either way the conversation is handed over.
			if (this.whatsAppTimeService.isAlmoco(wa.getWhatsapp().getWhatsappConta())) {
				m = this.whatsAppTimeService.sendAlmoco(wa);				
			} else {
				m = this.sendService.sendMessageText(wa, master, "Ok! Obrigado \nSua solicitação já foi direcionada. Por gentileza, aguarde um momento e nossos atendentes já irão lhe atender");
			}
			// Stamps the moment the conversation passed to a human and reopens the attendance,
			// which an earlier step may have closed.
			wa.setDataHoraTransferencia(LocalDateTime.now());
			wa.setFechado(false);
			w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			whatsAppControleService.gravarNova(m, m.getStatus());
		}
		
		// Reached only by steps that did not return early, so a step that passes wipes the error
		// count built up by earlier failed attempts.
		w.setDataErro(null);
		w.setErros(0);		
		this.whatsAppService.save(w);
		this.whatsAppAtendimentoService.save(wa);
	}
	
	// Option 4 goes to a fixed user while that user has an active session
	public EstruturaUsuario getAtendente(WhatsApp w, EstruturaUsuario master, Integer opcao) {
		// The account is loaded for every option, but it only matters for option 4.
		EstruturaUsuario eu = this.estruturaUsuarioService.getById(45017l);
		if (opcao.equals(4)) {
			List<Sessions> sessoes = this.sessionsService.getAtivaByEu(eu);
			if (!sessoes.isEmpty()) {
				return eu;
			}
		}
		// Otherwise, or when the session list is empty, the attendant service makes the choice,
		// with null as its third argument.
		return this.whatsAppAtendenteService.getAtendente(w, master, null);
	}

	/**
	 * Sends the stored documents as buttons, with duplicates removed in first-seen order. With
	 * mais3 false it also sends the greeting and a separate "Inserir Novo" button. With mais3 true
	 * it sends only the list, because the limit of three was already reached.
	 */
	private void mostrarCnpj(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master, boolean mais3) {
		List<String> buttons = new ArrayList<String>();
		String[] cnpjs = w.getCpfCnpj().split(",");
		for (String cnpj : cnpjs) {
			if (!buttons.contains(cnpj)) {
				buttons.add(cnpj);
			}
		}
		if (!mais3) {
			this.sendService.sendMessageText(wa, master, "Olá " + w.getNome()
					+ ", Tudo bem? Sou o Robinho, o assistente virtual da Atlas Negócios e eu vou ajuda-lo até você ser transferido para um atendente.");
			this.sendService.sendButton(wa, master,
					"Para transferir seu atendimento, preciso que você selecione o CNPJ para qual deseja atendimento:", "",
					buttons);
		} else {
			this.sendService.sendButton(wa, master, "Para qual CNPJ será o atendimento", "", buttons);
		}
		// The same list is reused for the second button message, so it must be emptied first.
		buttons.clear();
		if (!mais3) {
			buttons.add("Inserir Novo");
			this.sendService.sendButton(wa, master,
					"Caso não tenha encontrado o CNPJ que deseja atendimento, clique em \"Inserir Novo\"", "", buttons);
		}
	}

	/**
	 * Turns a reply into a menu key from 1 to listaTipo.size(), or null.
	 */
	private Integer getOpcao(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		// Fills the menu when it is empty, for example after a restart while a conversation is
		// already in OPCOES.
		if (listaTipo.isEmpty()) {
			this.getMensagemTipo();
		}
		// Takes the numeric path only when numbersOnly leaves the reply's length unchanged. "4"
		// returns 4 and "9" returns null, since there are seven options. A digit string too long
		// for an int throws NumberFormatException and also gives null.
		if (StringUtil.numbersOnly(name).length() == name.length()) {
			try {
				if (Integer.valueOf(name) < 1 || Integer.valueOf(name) > listaTipo.size()) {
					return null;
				}
				return Integer.valueOf(name);
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			for (Map.Entry<Integer, MensagemTipo> entry : listaTipo.entrySet()) {
				// Both sides are trimmed, so the space padding in the stored texts does not stop
				// an exact match.
				if (entry.getValue().getTexto().trim().equals(name.trim())) {
					return entry.getKey();
				}
				// The numeral field may list several spellings separated by commas. For example,
				// "tres" and "três" both give 3.
				if (Arrays.asList(entry.getValue().getNumeralString().split(",")).contains(name.trim())) {
					return entry.getKey();
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the bot with new, outside Spring, which works here because only the menu methods run
	 * and they use no injected service. It prints the menu, then the padded text for option 7.
	 */
	public static void main(String[] args) {
		WhatsAppBotGoldcell2 bot = new WhatsAppBotGoldcell2();
		System.out.println(bot.getMensagemTipo());
		
		Map<Integer, MensagemTipo> lista = bot.getListaTipo();		
		System.out.println(lista.get(7).getTexto());
	}
	
	/**
	 * Returns the live map, not a copy, so changes made by a caller affect what getOpcao matches.
	 */
	public Map<Integer, MensagemTipo> getListaTipo() {
		
		return listaTipo;
	}
	
	/**
	 * Refills listaTipo and returns the display text. Each entry holds a prefix, a text padded to
	 * a fixed width and a comma-separated list of numeral words. The returned text is built
	 * separately and is not derived from the map.
	 */
	public String getMensagemTipo() {
		listaTipo.put(1, new MensagemTipo("1\uFE0F\u20E3","Contratar um novo serviço Vivo              ", "um"));
		listaTipo.put(2, new MensagemTipo("2\uFE0F\u20E3","Ativar eSIM ou trocar chip                  ", "dois"));
		listaTipo.put(3, new MensagemTipo("3\uFE0F\u20E3","Problemas com Portabilidade, linha ou serviç", "tres,três"));
		listaTipo.put(4, new MensagemTipo("4\uFE0F\u20E3","Segunda via de fatura                       ", "quatro"));
		listaTipo.put(5, new MensagemTipo("5\uFE0F\u20E3","Contestar valor da fatura                   ", "cinco"));
		listaTipo.put(6, new MensagemTipo("6\uFE0F\u20E3","Acompanhar status do pedido                 ", "seis"));
		listaTipo.put(7, new MensagemTipo("7\uFE0F\u20E3","Outros assuntos                             ", "sete"));
		
		
		return "1\uFE0F\u20E3 Contratar um novo serviço Vivo\n"
				+ "2\uFE0F\u20E3 Ativar eSIM ou trocar chip\n"
				+ "3\uFE0F\u20E3 Problemas com Portabilidade, linha ou serviço\n"
				+ "4\uFE0F\u20E3 Segunda via de fatura\n"
				+ "5\uFE0F\u20E3 Contestar valor da fatura\n"
				+ "6\uFE0F\u20E3 Acompanhar status do pedido\n"
				+ "7\uFE0F\u20E3 Outros assuntos";
	}	
}
