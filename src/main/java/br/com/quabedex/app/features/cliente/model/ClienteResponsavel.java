/*
 * Maps a row of cliente_responsavel joining a client, an estrutura usuário and a free-text role.
 * Equality ignores the row's own id and the role. It compares the two linked entities by their
 * ids, or by the entities themselves while an id is null, so a hash set keeps one link per pair of
 * saved client and user.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Links a client to one estrutura usuário responsible for it. Two links are equal when they join
 * the same client and user.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_responsavel")
public class ClienteResponsavel implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Cliente cliente;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String funcao;

	/**
	 * No-argument constructor that JPA needs in order to instantiate loaded rows.
	 */
	public ClienteResponsavel() {
	}

	public ClienteResponsavel(Cliente cliente, EstruturaUsuario estruturaUsuario) {
		this.cliente = cliente;
		this.estruturaUsuario = estruturaUsuario;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ClienteResponsavel other)) {
			return false;
		}
		// For example, two links for client id 5 and user id 7 are equal even when their own ids
		// differ.
		return Objects.equals(chave(cliente), chave(other.cliente))
				&& Objects.equals(chave(estruturaUsuario), chave(other.estruturaUsuario));
	}

	@Override
	public int hashCode() {
		// Hashes the two linked ids, using null where one is absent, so equal links on saved
		// entities hash alike. The example above hashes as Objects.hash(5L, 7L).
		return Objects.hash(cliente == null ? null : cliente.getId(), estruturaUsuario == null ? null : estruturaUsuario.getId());
	}

	private static Object chave(Cliente c) {
		// Falls back to the entity itself when it or its id is null, which leaves the comparison
		// to that entity's own equals.
		return c == null || c.getId() == null ? c : c.getId();
	}

	private static Object chave(EstruturaUsuario eu) {
		return eu == null || eu.getId() == null ? eu : eu.getId();
	}

	public Long getId() {
		return id;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getFuncao() {
		return funcao;
	}

	public void setFuncao(String funcao) {
		this.funcao = funcao;
	}
}
