/*
 * JPA entity for whatsapp_atendimento. Each row ties one WhatsApp record to a required atendente,
 * with its own etapa and an optional Pedido. It also holds start, transfer and end timestamps, two
 * closing flags, and the latest message text with its times. Because of @DynamicUpdate, frequent
 * writes of the message fields update only those columns rather than the whole row.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.Pedido;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp_atendimento")
@DynamicUpdate
public class WhatsAppAtendimento implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Owning side, so the foreign key to whatsapp lives in this table. Nothing cascades, so the
	 * WhatsApp must be persisted first.
	 */
	@OneToOne
	private WhatsApp whatsapp;
	
	/**
	 * Validated as required; a row cannot be saved without an atendente.
	 */
	@NotNull
	@OneToOne
	private EstruturaUsuario atendente;
	
	@OneToOne
	private Pedido pedido;
	
	/**
	 * All three timestamps are nullable. Nothing in this class orders them or checks them against
	 * each other.
	 */
	private LocalDateTime dataHoraInicio;
	
	private LocalDateTime dataHoraTransferencia;
	
	private LocalDateTime dataHoraFim;
	
	/**
	 * Stored by constant name, so WhatsAppEtapaEnum constants must not be renamed while rows use
	 * them.
	 */
	@Enumerated(EnumType.STRING)
	private WhatsAppEtapaEnum etapa;
	
	private String cnpj;
	
	/**
	 * Primitive flags default to false on new instances and can never be null, unlike lida.
	 */
	private boolean fechado;
	
	private boolean fechadoInatividade;
	
	/**
	 * The text and its two timestamps are independent columns set by callers. This class does not
	 * update them together, so keeping them consistent is up to the caller.
	 */
	private String ultimaMensagem;
	
	private LocalDateTime dataHoraUltimaMensagem;
	
	private LocalDateTime dataHoraUltimoEnvio;

	private String atendentesEscolha;
	
	private String comoConheceu;
	
	private String escolhaTipo;
	
	/**
	 * Boxed Boolean, so null is a third state besides true and false. Test it with
	 * Boolean.TRUE.equals(...) rather than unboxing.
	 */
	private Boolean lida;
	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WhatsApp getWhatsapp() {
		return whatsapp;
	}

	public void setWhatsapp(WhatsApp whatsapp) {
		this.whatsapp = whatsapp;
	}

	public EstruturaUsuario getAtendente() {
		return atendente;
	}

	public void setAtendente(EstruturaUsuario atendente) {
		this.atendente = atendente;
	}

	public LocalDateTime getDataHoraInicio() {
		return dataHoraInicio;
	}

	public void setDataHoraInicio(LocalDateTime dataHoraInicio) {
		this.dataHoraInicio = dataHoraInicio;
	}

	public LocalDateTime getDataHoraFim() {
		return dataHoraFim;
	}

	public void setDataHoraFim(LocalDateTime dataHoraFim) {
		this.dataHoraFim = dataHoraFim;
	}

	public boolean isFechado() {
		return fechado;
	}

	public void setFechado(boolean fechado) {
		this.fechado = fechado;
	}

	public LocalDateTime getDataHoraTransferencia() {
		return dataHoraTransferencia;
	}

	public void setDataHoraTransferencia(LocalDateTime dataHoraTransferencia) {
		this.dataHoraTransferencia = dataHoraTransferencia;
	}

	public WhatsAppEtapaEnum getEtapa() {
		return etapa;
	}

	public void setEtapa(WhatsAppEtapaEnum etapa) {
		this.etapa = etapa;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public boolean isFechadoInatividade() {
		return fechadoInatividade;
	}

	public void setFechadoInatividade(boolean fechadoInatividade) {
		this.fechadoInatividade = fechadoInatividade;
	}

	public String getUltimaMensagem() {
		return ultimaMensagem;
	}

	public void setUltimaMensagem(String ultimaMensagem) {
		this.ultimaMensagem = ultimaMensagem;
	}

	public LocalDateTime getDataHoraUltimaMensagem() {
		return dataHoraUltimaMensagem;
	}

	public void setDataHoraUltimaMensagem(LocalDateTime dataHoraUltimaMensagem) {
		this.dataHoraUltimaMensagem = dataHoraUltimaMensagem;
	}

	public String getAtendentesEscolha() {
		return atendentesEscolha;
	}

	public void setAtendentesEscolha(String atendentesEscolha) {
		this.atendentesEscolha = atendentesEscolha;
	}

	public LocalDateTime getDataHoraUltimoEnvio() {
		return dataHoraUltimoEnvio;
	}

	public void setDataHoraUltimoEnvio(LocalDateTime dataHoraUltimoEnvio) {
		this.dataHoraUltimoEnvio = dataHoraUltimoEnvio;
	}

	public Pedido getPedido() {
		return pedido;
	}

	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}

	public String getComoConheceu() {
		return comoConheceu;
	}

	public void setComoConheceu(String comoConheceu) {
		this.comoConheceu = comoConheceu;
	}

	public String getEscolhaTipo() {
		return escolhaTipo;
	}

	public void setEscolhaTipo(String escolhaTipo) {
		this.escolhaTipo = escolhaTipo;
	}

	public Boolean getLida() {
		return lida;
	}

	public void setLida(Boolean lida) {
		this.lida = lida;
	}
	
}
