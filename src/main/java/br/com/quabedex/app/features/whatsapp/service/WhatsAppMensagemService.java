/*
 * Reads, creates and deletes the messages of a WhatsApp atendimento. Every insert goes through
 * saveMessage. When no user is set, saveMessage fills in the atendimento's attendant, and it
 * stores text content with emoji converted to HTML entities. inserirAnotacao and
 * createTemplateMessage only build the entity before handing it to saveMessage.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppMensagemRepository;

import com.vdurmont.emoji.EmojiParser;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppMensagemService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppMensagemRepository whatsAppMensagemRepository;
	
	@Autowired
	private TranscricaoAudioService transcricaoAudioService;

	public WhatsAppMensagem getByMessageId(String messageId) {
		// Returns the newest row when the same message id was stored more than once.
		return this.whatsAppMensagemRepository.findFirstByMessageIdOrderByIdDesc(messageId);
	}

	public List<WhatsAppMensagem> getByAtendimento(WhatsAppAtendimento wa) {
		return this.whatsAppMensagemRepository.findByWhatsappAtendimentoOrderByIdDesc(wa);
	}

	public List<WhatsAppMensagem> getByAtendimento(WhatsAppAtendimento wa, Pageable pageable) {
		return this.whatsAppMensagemRepository.findByWhatsappAtendimentoOrderByIdDesc(wa, pageable);
		
	}

	/**
	 * Same messages as getByAtendimento, in whatever order the repository returns them.
	 */
	public List<WhatsAppMensagem> getByAtendimentoNoOrder(WhatsAppAtendimento wa) {

		return this.whatsAppMensagemRepository.findByWhatsappAtendimento(wa);
	}

	/**
	 * The stored file is removed first, and if that throws the row stays. For audio, the
	 * transcription keyed by the same file value is then deleted, with any failure ignored.
	 */
	public void deleteMensage(WhatsAppMensagem m) throws Exception {

		if (m.getUrlFile() != null) {
			StorageUtil.deleteObject(m.getUrlFile());
		}
		
		if(m.getContentTipo().equals(WhatsAppContentTipoEnum.AUDIO)) {
			try {
				this.transcricaoAudioService.deleteByHash(m.getUrlFile());
			}catch (Exception e) {

			}
		}

		this.whatsAppMensagemRepository.delete(m);
	}

	/**
	 * Notes are internal: stored as already-read (LIDA) text with tipo ANOTACAO.
	 */
	public WhatsAppMensagem inserirAnotacao(WhatsAppAtendimento wa, EstruturaUsuario eu, String anotacao) {
		WhatsAppMensagem m = new WhatsAppMensagem();
		m.setContent(anotacao);
		m.setContentTipo(WhatsAppContentTipoEnum.TEXTO);
		m.setDataHoraCriacao(LocalDateTime.now());
		m.setEstruturaUsuario(eu);
		m.setStatus(WhatsAppStatusEnum.LIDA);
		m.setTipo(WhatsAppMensagemTipoEnum.ANOTACAO);
		m.setWhatsappAtendimento(wa);
		return this.saveMessage(m);
		
	}

	public WhatsAppMensagem saveMessage(WhatsAppMensagem wm) {

		// This fallback needs the atendimento to be set whenever no user is given.
		if (wm.getEstruturaUsuario() == null) {
			wm.setEstruturaUsuario(wm.getWhatsappAtendimento().getAtendente());
		}

		// Only non-empty text goes through the emoji conversion. With no text, a message with
		// buttons gets a "Botões " label followed by the buttons' string form, left unconverted.
		if (wm.getContent() != null && !wm.getContent().isEmpty()) {
			// Emoji become HTML decimal entities, for example 😀 becomes "&#128512;". The converted
			// form is what gets persisted.
			wm.setContent(EmojiParser.parseToHtmlDecimal(wm.getContent()));
		} else if (wm.getButtons() != null && !wm.getButtons().isEmpty()) {
			wm.setContent("Botões " + wm.getButtons());
		}

		return this.whatsAppMensagemRepository.save(wm);
	}

	public WhatsAppMensagem geMessagetById(Long id) {

		Optional<WhatsAppMensagem> opt = this.whatsAppMensagemRepository.findById(id);

		if (!opt.isPresent()) {
			// Null, not an exception, when the id is unknown.
			return null;
		}

		return opt.get();
	}

	/**
	 * Records a template that was already sent: the send time and ENVIADA status are set at
	 * creation. The provider's message id is stored so that getByMessageId can find the message
	 * later.
	 */
	public WhatsAppMensagem createTemplateMessage(EstruturaUsuario eu, WhatsAppAtendimento wa, String bodyText,
			String metaMessageId) {

		WhatsAppMensagem wm = new WhatsAppMensagem();
		wm.setContent(bodyText);
		wm.setContentTipo(WhatsAppContentTipoEnum.TEMPLATE);
		wm.setDataHoraCriacao(LocalDateTime.now());
		wm.setDataHoraEnvio(LocalDateTime.now());
		wm.setEstruturaUsuario(eu);
		wm.setMessageId(metaMessageId);
		wm.setStatus(WhatsAppStatusEnum.ENVIADA);
		wm.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
		wm.setWhatsappAtendimento(wa);
		return this.saveMessage(wm);
	}
}
