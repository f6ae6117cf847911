/*
 * Builds outgoing WhatsApp messages of several content kinds (text, template, buttons, list, file
 * or image, audio, video), each marked ENVIADA and tied to an atendimento. All of them pass
 * through the private sendMensagem. It fills defaults, sends through the account's provider
 * (MOORSE via the Moorse API, NEO via the Waha service) and stores the provider's message id. It
 * then saves the message and stamps the atendimento's last send time, or saves it as ERRO and
 * throws BusinessException. The @Async variants run on the "asyncDefault" executor and hand the
 * saved message to an optional listener. sendNeoMessage bypasses all of this and sends plain
 * system text from the service account.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.waha.service.WahaSendService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppSendService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private WhatsAppMensagemService whatsAppMensagemService;
	@Autowired
	private EstruturaUsuarioService eus;
	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService; 
	@Autowired
	private WhatsAppMoorseApi api; 
	@Autowired
	private WhatsAppHaveService whatsAppHaveService;
	@Autowired
	private WahaSendService wahaSendService;
	
	public WhatsAppSendService() {
	}
	

	/**
	 * Runs on the asyncDefault executor when called through the Spring proxy, so a
	 * BusinessException from sendNeoMessage stays on that thread and never reaches the caller.
	 */
	@Async("asyncDefault")
	public void sendAutenticacao(String numero, String codigo) {
		sendNeoMessage(numero, codigo);
	}
	/**
	 * Sends a text of the system (such as an authentication code) from the service account to a
	 * number that has WhatsApp.
	 */
	public void sendNeoMessage(String numero, String mesage) {
		
		// A number whose lookup is null or reports no WhatsApp is skipped silently, with no
		// exception and no saved message.
		WhatsAppHave have = whatsAppHaveService.getHave(numero);
		if(have == null || !have.getHave()) {
			return;
		}
		try {
			// The shared service account is used here, not an atendimento's account. MOORSE goes
			// to the Moorse API and every other provider goes to Waha, both with the account's
			// getMooseId.
			WhatsAppConta conta = whatsAppHaveService.getContaServico();
			if (WhatsAppFornecedorEnum.MOORSE.equals(conta.getFornecedor())) {
				api.sendText(have.getNumeroWhats(), mesage, conta.getMooseId());
			} else {
				wahaSendService.sendText(have.getNumeroWhats(), mesage, conta.getMooseId());
			}
		} catch (Exception e) {
			// Any failure, including a null service account, is rethrown as BusinessException
			// carrying only the cause's message.
			throw new BusinessException("Erro ao enviar "+e.getMessage());
		}
	}
	/**
	 * A null or empty button list returns null without sending or saving anything. Labels are
	 * stored comma-joined, so ["Sim","Não"] becomes "Sim,Não".
	 */
	public WhatsAppMensagem sendButton(WhatsAppAtendimento wa, EstruturaUsuario eu, String title, String subtitle, List<String> buttons) {
		if(buttons != null && !buttons.isEmpty()) {
				WhatsAppMensagem m = new WhatsAppMensagem();
				m.setContentTipo(WhatsAppContentTipoEnum.BUTTONS);
				m.setEstruturaUsuario(eu);
				m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
				m.setWhatsappAtendimento(wa);
				m.setTitle(title);
				m.setSubtitle(subtitle);
				m.setButtons(StringUtils.join(buttons, ","));
				m = sendMensagem(wa, m);
				return m;
		}
		return null;
	}

	/**
	 * The listener only runs after a successful send. If sendMensagem throws, it is never called.
	 */
	@Async("asyncDefault")
	public void sendTemplate(WhatsAppAtendimento wa, EstruturaUsuario eu, String message, Consumer<WhatsAppMensagem> listener) {
		Thread.currentThread().setName("asyncDefault-whatsapp-send-message-template");
		WhatsAppMensagem m = sendTemplate(wa, eu, message); 
		if(listener != null) {
			listener.accept(m);
		}
	}
	/**
	 * Unlike sendMessageText, an empty or null template text is not rejected here and is sent as
	 * is.
	 */
	public WhatsAppMensagem sendTemplate(WhatsAppAtendimento wa, EstruturaUsuario eu, String message) {
		WhatsAppMensagem m = new WhatsAppMensagem();
		m.setContentTipo(WhatsAppContentTipoEnum.TEMPLATE);
		m.setContent(message);
		m.setEstruturaUsuario(eu);
		m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
		m.setWhatsappAtendimento(wa);
		m = sendMensagem(wa, m);
		return m;
	}
	@Async("asyncDefault")
	public void sendMessageText(WhatsAppAtendimento wa, EstruturaUsuario eu, String mensagem, Consumer<WhatsAppMensagem> listener) {
		Thread.currentThread().setName("asyncDefault-whatsapp-send-message-text");
		WhatsAppMensagem m = sendMessageText(wa, eu, mensagem);
		if(listener != null) {
			listener.accept(m);
		}
	}
	/**
	 * Null or empty text returns null before anything is built, sent or saved.
	 */
	public WhatsAppMensagem sendMessageText(WhatsAppAtendimento wa, EstruturaUsuario eu, String mensagem) {
		if(mensagem != null && !mensagem.isEmpty()) {
			WhatsAppMensagem m = new WhatsAppMensagem();
			m.setContent(mensagem);
			m.setContentTipo(WhatsAppContentTipoEnum.TEXTO);
			m.setEstruturaUsuario(eu);
			m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
			m.setWhatsappAtendimento(wa);
			m = sendMensagem(wa, m);
			return m;
		}
		return null;
	}
	
	/**
	 * The items are stored comma-joined as the content of a LISTA message, so ["A","B"] becomes
	 * "A,B".
	 */
	public WhatsAppMensagem sendListMenu(WhatsAppAtendimento wa, EstruturaUsuario eu, List<String> lista) {
		if(lista != null && !lista.isEmpty()) {
				WhatsAppMensagem m = new WhatsAppMensagem();
				m.setContent(StringUtils.join(lista, ","));
				m.setContentTipo(WhatsAppContentTipoEnum.LISTA);
				m.setEstruturaUsuario(eu);
				m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
				m.setWhatsappAtendimento(wa);
				m = sendMensagem(wa, m);
				return m;
		}
		return null;
	}	

	/**
	 * Null bytes return quietly. Otherwise the bytes are uploaded under a random UUID plus the
	 * original extension, and the returned URL goes into urlFile while the original name is kept
	 * as fileName.
	 */
	@Async("asyncDefault")
	public void sendMessageFile(WhatsAppAtendimento wa, EstruturaUsuario eu, byte[] bytes, String nomeArquivo, Consumer<WhatsAppMensagem> listener ) {
		if(bytes == null)return;
		Thread.currentThread().setName("asyncDefault-whatsapp-send-message-file");
		try {
			String extensao = FileUtil.getExtension(nomeArquivo);
			String fileName = HashUtil.getUUI()+extensao;
			String url = StorageUtil.uploadObjectByteArray(fileName, bytes);

			WhatsAppMensagem m = new WhatsAppMensagem();
			m.setContent("");
			m.setUrlFile(url);
			m.setFileName(nomeArquivo);

			String tipos = ".PNG,.JPG,.JPEG";
			// Both sides are wrapped in commas so only a whole entry matches. For example, .jpeg
			// upper-cases to ,.JPEG, and is found, giving IMAGEM, while any unlisted extension
			// becomes ARQUIVO.
			if(("," + tipos + ",").contains("," + extensao.toUpperCase() + ",")) {
				m.setContentTipo(WhatsAppContentTipoEnum.IMAGEM);
			}else {
				m.setContentTipo(WhatsAppContentTipoEnum.ARQUIVO);
			}
			m.setEstruturaUsuario(eu);
			m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
			m.setWhatsappAtendimento(wa);
			m = sendMensagem(wa, m);
			if(listener != null) {
				listener.accept(m);
			}
		} catch (Exception e) {
			// Upload and send failures alike surface as one BusinessException, raised on the async
			// thread.
			throw new BusinessException("Erro ao enviar arquivo "+e.getMessage());
		} 
		
	}
	@Async("asyncDefault")
	public void sendMessageAudio(WhatsAppAtendimento wa, EstruturaUsuario eu, String hash, Consumer<WhatsAppMensagem> listener) {
		Thread.currentThread().setName("asyncDefault-whatsapp-send-message-audio");
		try {
			if(hash == null || hash.isEmpty()) return;
			WhatsAppMensagem m = new WhatsAppMensagem();
			m.setContent("");
			// The hash is stored as urlFile as given. Because urlFile is non-null, a MOORSE
			// account sends this through sendFile.
			m.setUrlFile(hash);
			m.setFileName("audio.mp3");
			m.setContentTipo(WhatsAppContentTipoEnum.AUDIO);
			m.setEstruturaUsuario(eu);
			m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
			m.setWhatsappAtendimento(wa);
			m = sendMensagem(wa, m);
			if(listener != null) {
				listener.accept(m);
			}
		} catch (Exception e) {
			throw new BusinessException("Erro ao enviar arquivo "+e.getMessage());
		}
	}
	@Async("asyncDefault")
	public void sendMessageVideo(WhatsAppAtendimento wa, EstruturaUsuario eu, String hash, String fileName, Consumer<WhatsAppMensagem> listener) {
		Thread.currentThread().setName("asyncDefault-whatsapp-send-message-video");
		try {
			// An empty hash returns before any message exists, so nothing is saved and the
			// listener is not called.
			if(hash == null || hash.isEmpty()) return;
			WhatsAppMensagem m = new WhatsAppMensagem();
			m.setContent("");
			m.setUrlFile(hash);
			m.setFileName(fileName);
			m.setContentTipo(WhatsAppContentTipoEnum.VIDEO);
			m.setEstruturaUsuario(eu);
			m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
			m.setWhatsappAtendimento(wa);
			m = sendMensagem(wa, m);
			if(listener != null) {
				listener.accept(m);
			}
		} catch (Exception e) {
			throw new BusinessException("Erro ao enviar arquivo "+e.getMessage());
		}
	}


	/**
	 * The steps run in a fixed order: the configuration check first, then the defaults, then the
	 * provider call, and only after that the save and the atendimento update. A failure anywhere
	 * still reaches the catch, so the message is recorded as ERRO.
	 */
	private WhatsAppMensagem sendMensagem(WhatsAppAtendimento wa, WhatsAppMensagem m) {
		
		JSONObject jsonReturn = null;
		try {
			WhatsApp w = m.getWhatsappAtendimento().getWhatsapp();
			if(w==null ||  w.getWhatsappConta() == null || w.getWhatsappConta().getMooseId() == null) {
				throw new BusinessException("Erro nas configuracoes");
			}
			if(m.getStatus() == null) {
				m.setStatus(WhatsAppStatusEnum.PENDENTE);
			}
			// Only unset fields are filled, so a caller's own status, creation time or author are
			// kept.
			if(m.getDataHoraCriacao() == null) {
				m.setDataHoraCriacao(LocalDateTime.now());
			}
			if(m.getEstruturaUsuario() == null) {
				// With no author given, the message is credited to the master user of the
				// account's estrutura.
				m.setEstruturaUsuario(eus.getMasterEstrutura(w.getWhatsappConta().getEstrutura()));
			}
			
			// The provider is read from wa, while the configuration check above reads from the
			// message's own atendimento. Every caller in this class sets the message's atendimento
			// to wa, so both checks see the same account.
			switch(wa.getWhatsapp().getWhatsappConta().getFornecedor()) {
				case MOORSE:
					// Text, template, button and list messages have no urlFile and use send. Any
					// message with a stored file URL uses sendFile.
					if(m.getUrlFile() == null) {
						jsonReturn = api.send(m);
					}else {
						jsonReturn = api.sendFile(m, m.getUrlFile());
					}
					// The Moorse reply must contain a data object with a control string. Otherwise
					// the JSON error lands in the catch and the raw reply is appended to the
					// exception text.
					m.setMessageId(jsonReturn.getJSONObject("data").getString("control"));
					break;
				case NEO:
					m.setMessageId(wahaSendService.sendMessage(m));
					break;
				default:
					throw new Exception("Fornecedor nao encontrado");
			}
			m.setContent(m.getContent());
			// The instance returned by saveMessage replaces m, so callers and listeners receive
			// the saved copy.
			m = whatsAppMensagemService.saveMessage(m);
			
			// The last send time moves only on success. A failed send leaves the atendimento
			// untouched.
			wa.setDataHoraUltimoEnvio(LocalDateTime.now());
			whatsAppAtendimentoService.save(wa);
			return m;
		} catch (Exception e) {
			// The error text is stored on the message itself, so a failed send stays visible as an
			// ERRO record.
			m.setObservacoes(e.getMessage());
			m.setStatus(WhatsAppStatusEnum.ERRO);
			whatsAppMensagemService.saveMessage(m);
			throw new BusinessException("Erro ao enviar "+e.getMessage()+(jsonReturn == null ? "" : jsonReturn.toString()));
		}
	}

	/**
	 * The contact's comma-separated cpfCnpj must be non-null. With four or more entries, a
	 * numbered text is sent: "a,b,c,d" gives "Digite 1 para CNPJ a ou" through "Digite 4 …", then
	 * "Digite 0 para cadastrar um novo CNPJ".
	 */
	public void mostraCnpj(WhatsApp w, WhatsAppAtendimento wa, EstruturaUsuario master) {
		List<String> buttons = new ArrayList<>();
		String[] cnpjs = w.getCpfCnpj().split(",");
		if(cnpjs.length > 3) {
			String msg = "Para qual CNPJ você quer atendimento?\n";
			int i = 1;
			for(String cnpj : cnpjs) {
				msg+="\nDigite "+i+" para CNPJ "+cnpj+" ou";
				i++;
			}
			msg+="\nDigite 0 para cadastrar um novo CNPJ";
			sendMessageText(wa, master, msg);
		}else {
			for(String cnpj : cnpjs) {
				// Duplicates are dropped only in this button path. The numbered text above lists
				// every entry, repeats included.
				if(!buttons.contains(cnpj)) {
					buttons.add(cnpj);
				}
			}
			sendButton(wa, master, "Para qual cnpj deseja atendimento?", "", buttons);
			// The list is reused, so clearing it makes the second button message carry only
			// "Inserir Novo".
			buttons.clear();
			buttons.add("Inserir Novo");
			sendButton(wa, master, "Clique abaixo para inserir um novo", "", buttons);
		}
	}
	


}
