/*
 * Maps a row of cliente_vencimento made of a client, a name, a day number, and a start and an end
 * date. It keeps Object's identity equals and hashCode, so its hash stays fixed while it sits in a
 * set, even as its fields and id are filled in.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A named monthly due day of a client, valid from apartir to ate. Equal only to itself, since it
 * joins a set before its fields are filled.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_vencimento")
public class ClienteVencimento implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Cliente cliente;

	private String nome;

	/**
	 * A boxed Integer, so the day reads as null when unset.
	 */
	private Integer dia;

	/**
	 * apartir and ate are calendar days with no time part, and either may be null.
	 */
	private LocalDate apartir;

	private LocalDate ate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Integer getDia() {
		return dia;
	}

	public void setDia(Integer dia) {
		this.dia = dia;
	}

	public LocalDate getApartir() {
		return apartir;
	}

	public void setApartir(LocalDate apartir) {
		this.apartir = apartir;
	}

	public LocalDate getAte() {
		return ate;
	}

	public void setAte(LocalDate ate) {
		this.ate = ate;
	}
}
