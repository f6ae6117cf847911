/*
 * Identifies a WhatsApp contact as an existing system user and closes the bot conversation with a
 * pointer to the support number. botDefault runs once per reply: at INICIAL it looks the user up
 * by the stored login or by the normalized phone number, otherwise asks for a login and moves to
 * LOGIN_ACESSO, where the typed login is looked up. A found user goes through acharLogin, which
 * copies the user's data onto the contact and closes the atendimento, and a failure goes through
 * problemaLogin, which reopens it at LOGIN_ACESSO and logs a note. Both records are saved with the
 * error counter reset after every call.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

import br.com.quabedex.app.features.cobranca.model.ProprietarioEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.suportnumber.SuportNumberService;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.commons.TelefoneUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppBotNeoCrm1512 implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppService whatsAppService;

	@Autowired
	private WhatsAppSendService sendService;

	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;

	@Autowired
	private WhatsAppMensagemService whatsAppMensagemService;

	@Autowired
	private UsuarioService usuarioService;

	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	@Autowired
	private SuportNumberService suportNumber;

	public void botDefault(WhatsAppAtendimento wa, EstruturaUsuario master, String resposta) {
		WhatsApp w = wa.getWhatsapp();
		// The master user is set as attendant on every reply, before any branch, so the saved
		// records carry it even when the stage is not handled.
		w.setUltimoAtendente(master);
		wa.setAtendente(master);

		if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
			sendService.sendMessageText(wa, master,
					"Olá, seja bem vindo.\nSou o atendente virtual da VENDAPRO e vou guia-lo no atendimento.");
			try {
				// Primeira vez, esta aqui?
				if (w.getLogin() != null && !w.getLogin().isEmpty()) {
					// Já sei quem é
					Usuario u = usuarioService.getByLogin(w.getLogin());
					if (u != null) {
						EstruturaUsuario eu = eus.getFirstByUsuario(u);
						acharLogin(eu, w, wa, master);
					} else {
						solicitarLogin(w, wa, master);
					}
				} else {
					// Vamos ver se tem este número na base (lista geral)
					List<Usuario> lu = usuarioService.getByCelular(TelefoneUtil.normalize(w.getNumero()));
					// Only a single match by phone is accepted; zero or several users fall back to
					// asking for the login.
					if (lu.size() == 1) {
						EstruturaUsuario eu = eus.getFirstByUsuario(lu.get(0));
						acharLogin(eu, w, wa, master);
					} else {
						solicitarLogin(w, wa, master);
					}
				}
			} catch (Exception e) {
				// Lookup failures become a note and a message to the contact through problemaLogin
				// instead of propagating.
				problemaLogin(w, wa, master, "Erro " + e.getMessage());
			}
		} else if (wa.getEtapa().equals(WhatsAppEtapaEnum.LOGIN_ACESSO)) {
			// The reply is trimmed before lookup and storage; this call sits outside any try, so a
			// null reply throws here.
			Usuario u = usuarioService.getByLogin(resposta.trim());
			if (u == null) {
				problemaLogin(w, wa, master,
						"Login não encontrado, por favor informe seu login de acesso, o mesmo que você usa para se logar no VENDAPRO ex: usuario@estrutura SEM o .com.br");
			} else {
				w.setLogin(resposta.trim());
				EstruturaUsuario eu = eus.getFirstByUsuario(u);
				acharLogin(eu, w, wa, master);
			}
		}

		// Runs for every stage, including ones not handled above, so the error state is cleared
		// and both records persisted each time.
		w.setDataErro(null);
		w.setErros(0);
		whatsAppService.save(w);
		whatsAppAtendimentoService.save(wa);
	}

	private void solicitarLogin(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		sendService.sendMessageText(wa, master, "Seu telefone ainda não está no nosso cadastro.");
		sendService.sendMessageText(wa, master,
				"*Para ser atendido, por favor informe seu login de acesso ex: usuario@estrutura SEM o .com.br*");
		// The stage moves to LOGIN_ACESSO so the next reply is read as a login.
		w.setEtapa(WhatsAppEtapaEnum.LOGIN_ACESSO);
		wa.setEtapa(WhatsAppEtapaEnum.LOGIN_ACESSO);
	}

	/**
	 * Fills the contact from the user's structure and account, closes the atendimento (FECHADO,
	 * fechado true) and sends a summary with the order id as ticket number, then a link to the
	 * support number chosen by the structure's subscription owner.
	 */
	private void acharLogin(EstruturaUsuario eu, WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		try {
			w.setCnpjEscolhido(eu.getEstrutura().getCpfCnpj());
			w.setCpfCnpj(w.getCnpjEscolhido());
			w.setEmail(eu.getUsuario().getEmail());
			w.setNome(eu.getUsuario().getNome());
			w.setLogin(eu.getUsuario().getLogin());
			wa.setCnpj(w.getCnpjEscolhido());
			w.setEtapa(WhatsAppEtapaEnum.FECHADO);
			w.setUltimoAtendente(master);
			wa.setAtendente(master);
			wa.setDataHoraTransferencia(LocalDateTime.now());
			wa.setFechado(true);
			wa.setEtapa(WhatsAppEtapaEnum.FECHADO);
			sendService.sendMessageText(wa, master, "Já te achei aqui\nLogin: *" + eu.getUsuario().getLogin()
										+ "*\nNome: *" + eu.getUsuario().getNome() + "*\nPerfil: *" + eu.getUsuario().getPerfil() +"*\nSegue o número do seu chamado #" + wa.getPedido().getId());
			
			// The owner of the structure's billing subscription decides which support number is
			// shown, raw for the link and formatted for display.
			ProprietarioEnum proprietario = estruturaComplementoService.getComplementos(eu.getEstrutura()).getCobrancaAssinatura().getProprietario();
			String telefoneRaw = suportNumber.getForWhats(proprietario);
			String telefoneFormatado = suportNumber.getFormmated(proprietario);
			// Login and profile are joined into the single %s, then URL-encoded as UTF-8, with
			// spaces becoming +, to prefill the WhatsApp chat text.
			String mensagem1 = String.format("Olá, meu login é %s e preciso de suporte.", eu.getUsuario().getLogin() + " Meu perfil é " + eu.getUsuario().getPerfil() + ".");
			String mensagemCodificada = URLEncoder.encode(mensagem1, StandardCharsets.UTF_8);
			String linkWhats = "https://wa.me/" + telefoneRaw + "?text=" + mensagemCodificada;
			String novoWhats = String.format(
					"""
							🚨 Atenção!
							Estamos com um novo número de suporte 📞

							Clique no link abaixo para já iniciar o atendimento com seus dados:
							🔗 %s

							A partir de agora, todo atendimento será feito exclusivamente pelo número:
							📲 %s

							Salve esse novo contato para continuar falando com a gente com rapidez e segurança!
							Se precisar de ajuda, estamos por aqui. 😉
							""",
							linkWhats, telefoneFormatado
			);
			// A failure after the fields above were set leaves them set, but problemaLogin then
			// overrides the stage to LOGIN_ACESSO and reopens the atendimento.
			sendService.sendMessageText(wa, master, novoWhats);
		} catch (Exception e) {
			// Falhas na identificação ou no envio seguem para o tratamento de problema de login
			problemaLogin(w, wa, master, "Erro " + e.getMessage());
		}
	}

	/**
	 * Reopens the atendimento at LOGIN_ACESSO, records the text as an internal note and also sends
	 * the same text to the contact.
	 */
	private void problemaLogin(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master, String anotacao) {
		w.setEtapa(WhatsAppEtapaEnum.LOGIN_ACESSO);
		w.setUltimoAtendente(master);
		wa.setAtendente(master);
		wa.setDataHoraTransferencia(LocalDateTime.now());
		wa.setFechado(false);
		wa.setEtapa(WhatsAppEtapaEnum.LOGIN_ACESSO);
		whatsAppMensagemService.inserirAnotacao(wa, master, anotacao);
		sendService.sendMessageText(wa, master, anotacao);
	}
}
