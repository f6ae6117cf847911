/*
 * Maps the whatsapp_mensagem table. Each row ties the message content, an optional stored file,
 * the button and list fields, the delivery timestamps and an error text to one attendance and,
 * optionally, to a user. WahaSendService reads the attendance, contentTipo, content, title,
 * subtitle, buttons, urlFile and fileName to build the outgoing request. The class holds no logic
 * beyond accessors.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One message of a WhatsApp conversation (sent, received or an internal note) with its delivery status.
 */
@Entity
@Table(name = "whatsapp_mensagem")
@DynamicUpdate
public class WhatsAppMensagem implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This must be set before sending, because WahaSendService.sendMessage goes from it to the
	 * contact and the account with no null checks.
	 */
	@ManyToOne
	private WhatsAppAtendimento whatsappAtendimento;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private WhatsAppMensagemTipoEnum tipo;

	/**
	 * Stored by constant name, so constants can be reordered but not renamed; AUDIO, IMAGEM,
	 * BUTTONS and LISTA choose the WAHA route or the text layout in WahaSendService.
	 */
	@Enumerated(EnumType.STRING)
	private WhatsAppContentTipoEnum contentTipo;

	@Enumerated(EnumType.STRING)
	private WhatsAppStatusEnum status;

	/**
	 * For LISTA messages content holds the comma-separated options; for other kinds without a file
	 * it is sent as the text.
	 */
	@Column(columnDefinition = "TEXT")
	private String content;

	private String messageId;

	/**
	 * A non-empty urlFile is a storage key read through StorageUtil.getObject, and it switches
	 * sending from text to file; fileName, when set, names the file and picks its mimetype.
	 */
	private String urlFile;

	private String fileName;

	private String nomeOriginal;

	@Column(columnDefinition = "TEXT")
	private String observacoes;

	/**
	 * Comma-separated button labels, sent as numbered lines after title and subtitle for BUTTONS
	 * messages.
	 */
	private String buttons;

	private String title;

	private String subtitle;

	/**
	 * A TEXT column, so a long error reply fits.
	 */
	@Column(columnDefinition = "TEXT")
	private String erro;

	private String reacoes;

	/**
	 * The creation, send, receive and read times are LocalDateTime with no zone, and each one is
	 * null until its step is recorded.
	 */
	private LocalDateTime dataHoraCriacao;

	private LocalDateTime dataHoraEnvio;

	private LocalDateTime dataHoraRecebimento;

	private LocalDateTime dataHoraLeitura;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WhatsAppAtendimento getWhatsappAtendimento() {
		return whatsappAtendimento;
	}

	public void setWhatsappAtendimento(WhatsAppAtendimento whatsappAtendimento) {
		this.whatsappAtendimento = whatsappAtendimento;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public WhatsAppMensagemTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(WhatsAppMensagemTipoEnum tipo) {
		this.tipo = tipo;
	}

	public WhatsAppContentTipoEnum getContentTipo() {
		return contentTipo;
	}

	public void setContentTipo(WhatsAppContentTipoEnum contentTipo) {
		this.contentTipo = contentTipo;
	}

	public WhatsAppStatusEnum getStatus() {
		return status;
	}

	public void setStatus(WhatsAppStatusEnum status) {
		this.status = status;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getUrlFile() {
		return urlFile;
	}

	public void setUrlFile(String urlFile) {
		this.urlFile = urlFile;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getNomeOriginal() {
		return nomeOriginal;
	}

	public void setNomeOriginal(String nomeOriginal) {
		this.nomeOriginal = nomeOriginal;
	}

	public String getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

	public String getButtons() {
		return buttons;
	}

	public void setButtons(String buttons) {
		this.buttons = buttons;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

	public String getReacoes() {
		return reacoes;
	}

	public void setReacoes(String reacoes) {
		this.reacoes = reacoes;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public LocalDateTime getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	public void setDataHoraEnvio(LocalDateTime dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	public LocalDateTime getDataHoraRecebimento() {
		return dataHoraRecebimento;
	}

	public void setDataHoraRecebimento(LocalDateTime dataHoraRecebimento) {
		this.dataHoraRecebimento = dataHoraRecebimento;
	}

	public LocalDateTime getDataHoraLeitura() {
		return dataHoraLeitura;
	}

	public void setDataHoraLeitura(LocalDateTime dataHoraLeitura) {
		this.dataHoraLeitura = dataHoraLeitura;
	}
}
