/*
 * JPA entity for one campaign, stored in table marketing. It ties the campaign to its owning
 * EstruturaUsuario, a channel type and a lifecycle status, the message content (text, subtitle, up
 * to three button labels, image and file references), creation and end times, and the WhatsApp
 * account, template and attendant used. MarketingItem rows point back to it through a many-to-one
 * link, each carrying a contact name and number, and the repositories select campaigns by owner
 * structure, status or attendant.
 */
package br.com.quabedex.app.features.marketing.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "marketing")
public class Marketing implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY lets the database assign the key on insert, so id stays null until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owner of the campaign; MarketingRepository filters on estruturaUsuario.id and
	 * estruturaUsuario.estrutura, so a campaign with a null owner never matches those queries.
	 */
	@OneToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * Stored as the constant name, so renaming a MarketingTipo constant strands existing rows,
	 * while reordering the constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private MarketingTipo tipo;

	/**
	 * Also stored by name; MarketingRepository and MarketingItemRepository both match campaigns on
	 * this value.
	 */
	@Enumerated(EnumType.STRING)
	private MarketingStatus status;

	private String nomeCampanha;
	
	private String hashImagem;

	private String filenameImg;

	private String filename;

	private String mensagem;

	private String subtitle;

	/**
	 * The three button labels are separate nullable columns, so a fourth button would need its own
	 * field and column.
	 */
	private String botao1;

	private String botao2;

	private String botao3;

	private String observacao;

	private LocalDateTime dataHoraCriacao;

	private LocalDateTime dataHoraFim;

	/**
	 * Boxed Integer, so it can be null; nothing in this class fixes its unit or range.
	 */
	private Integer intervalo;

	/**
	 * Many campaigns may share the same account, and likewise the same template.
	 */
	@ManyToOne
	private WhatsAppConta whatsappConta;

	@ManyToOne
	private WhatsAppTemplate whatsappTemplate;

	/**
	 * Attendant linked to the campaign; MarketingRepository.findByAtendente looks campaigns up by
	 * it.
	 */
	@OneToOne
	private WhatsAppAtendente atendente;

	/**
	 * Accessors read and write fields directly with no checks or conversion, so nulls are stored
	 * as given.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public MarketingTipo getTipo() {
		return tipo;
	}

	public void setTipo(MarketingTipo tipo) {
		this.tipo = tipo;
	}

	public MarketingStatus getStatus() {
		return status;
	}

	public void setStatus(MarketingStatus status) {
		this.status = status;
	}

	public String getHashImagem() {
		return hashImagem;
	}

	public void setHashImagem(String hashImagem) {
		this.hashImagem = hashImagem;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public LocalDateTime getDataHoraFim() {
		return dataHoraFim;
	}

	public void setDataHoraFim(LocalDateTime dataHoraFim) {
		this.dataHoraFim = dataHoraFim;
	}

	public String getNomeCampanha() {
		return nomeCampanha;
	}

	public void setNomeCampanha(String nomeCampanha) {
		this.nomeCampanha = nomeCampanha;
	}

	public String getFilenameImg() {
		return filenameImg;
	}

	public void setFilenameImg(String filenameImg) {
		this.filenameImg = filenameImg;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Integer getIntervalo() {
		return intervalo;
	}

	public void setIntervalo(Integer intervalo) {
		this.intervalo = intervalo;
	}

	public WhatsAppAtendente getAtendente() {
		return atendente;
	}

	public void setAtendente(WhatsAppAtendente atendente) {
		this.atendente = atendente;
	}

	public String getBotao1() {
		return botao1;
	}

	public void setBotao1(String botao1) {
		this.botao1 = botao1;
	}

	public String getBotao2() {
		return botao2;
	}

	public void setBotao2(String botao2) {
		this.botao2 = botao2;
	}

	public String getBotao3() {
		return botao3;
	}

	public void setBotao3(String botao3) {
		this.botao3 = botao3;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public WhatsAppTemplate getWhatsappTemplate() {
		return whatsappTemplate;
	}

	public void setWhatsappTemplate(WhatsAppTemplate whatsappTemplate) {
		this.whatsappTemplate = whatsappTemplate;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public WhatsAppConta getWhatsappConta() {
		return whatsappConta;
	}

	public void setWhatsappConta(WhatsAppConta whatsappConta) {
		this.whatsappConta = whatsappConta;
	}

}
