/*
 * Stores the cedente contact fields of an order item as a JPA entity in table pedido_item_dados;
 * each row points to one PedidoItem, and one item may own several rows.
 */
package br.com.quabedex.app.features.pedido.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Entity
@Table(name = "pedido_item_dados")
public class PedidoItemDados implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by the database identity column on insert, so it stays null on a new instance until the
	 * entity is persisted.
	 */
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
	
	@NotNull
	@ManyToOne
	private PedidoItem pedidoItem;
	
	/**
	 * The cedente strings carry no format or null checks, so phone, email and document values are
	 * stored exactly as given.
	 */
	private String operadoraCedente;
	
	private String nomeCedente;
	
	private String telefoneCedente;
	
	private String emailCedente;
	
	private String cpfCnpjCedente;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public PedidoItem getPedidoItem() {
		return pedidoItem;
	}

	public void setPedidoItem(PedidoItem pedidoItem) {
		this.pedidoItem = pedidoItem;
	}

	public String getOperadoraCedente() {
		return operadoraCedente;
	}

	public void setOperadoraCedente(String operadoraCedente) {
		this.operadoraCedente = operadoraCedente;
	}

	public String getNomeCedente() {
		return nomeCedente;
	}

	public void setNomeCedente(String nomeCedente) {
		this.nomeCedente = nomeCedente;
	}

	public String getTelefoneCedente() {
		return telefoneCedente;
	}

	public void setTelefoneCedente(String telefoneCedente) {
		this.telefoneCedente = telefoneCedente;
	}

	public String getEmailCedente() {
		return emailCedente;
	}

	public void setEmailCedente(String emailCedente) {
		this.emailCedente = emailCedente;
	}

	public String getCpfCnpjCedente() {
		return cpfCnpjCedente;
	}

	public void setCpfCnpjCedente(String cpfCnpjCedente) {
		this.cpfCnpjCedente = cpfCnpjCedente;
	}
	
	
}
