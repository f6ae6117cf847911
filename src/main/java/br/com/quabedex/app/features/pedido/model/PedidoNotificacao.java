/*
 * Entity for table pedido_notificacao: a reminder tied to a Pedido and an EstruturaUsuario and
 * scheduled by a separate date and time. It also holds a TEXT note, two enum choices stored by
 * name and a sent flag. It keeps Object's equals and hashCode.
 */
package br.com.quabedex.app.features.pedido.model;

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
import java.time.LocalDate;
import java.time.LocalTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A scheduled reminder on an activity: when, how (tipo) and to whom (quem); notificada once sent.
 * No id-based equals: unsaved rows all have a null id and are told apart by identity.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_notificacao")
public class PedidoNotificacao implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Pedido pedido;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * Date and time are kept in two columns. A caller that needs one instant must combine them,
	 * e.g. LocalDateTime.of(data, hora), which throws NullPointerException if either value is
	 * null.
	 */
	private LocalDate data;

	private LocalTime hora;

	@Column(columnDefinition = "TEXT")
	private String observacao;

	/**
	 * Both enums are stored as their constant names, so renaming a constant stops older rows from
	 * loading into it.
	 */
	@Enumerated(EnumType.STRING)
	private PedidoNotificacaoEnum tipo;

	@Enumerated(EnumType.STRING)
	private PedidoNotificacaoQuem quem;

	/**
	 * This is a primitive, so a new reminder starts as not sent (false) and the flag can never be
	 * null.
	 */
	private boolean notificada;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Pedido getPedido() {
		return pedido;
	}

	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public LocalDate getData() {
		return data;
	}

	public void setData(LocalDate data) {
		this.data = data;
	}

	public LocalTime getHora() {
		return hora;
	}

	public void setHora(LocalTime hora) {
		this.hora = hora;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public PedidoNotificacaoEnum getTipo() {
		return tipo;
	}

	public void setTipo(PedidoNotificacaoEnum tipo) {
		this.tipo = tipo;
	}

	public PedidoNotificacaoQuem getQuem() {
		return quem;
	}

	public void setQuem(PedidoNotificacaoQuem quem) {
		this.quem = quem;
	}

	public boolean isNotificada() {
		return notificada;
	}

	public void setNotificada(boolean notificada) {
		this.notificada = notificada;
	}
}
