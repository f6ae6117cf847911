/*
 * Holds one row of the call-log listing that TrescxLogRepositoryImpl builds with a native query,
 * not a table of its own. The query's column aliases (login_usuario, inicio, fim, cpf_cnpj,
 * pedido_id, hash_gravacao and so on) are the snake_case forms of the field names, and that match
 * is how each column lands in its field. Renaming a field means changing the alias in that query
 * too.
 */
package br.com.quabedex.app.features.trescx.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.LocalTime;

@Entity
public class TrescxLogDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private String id;

	@NotNull
	private String loginUsuario;
	@NotNull
	private String ramal;
	@NotNull
	private String destino;
	@NotNull
	private String status;
	/**
	 * Taken from trescx_log.data_hora_inicio, the column the date range filters on and the listing
	 * sorts by, newest first.
	 */
	private LocalDateTime inicio;
	private LocalDateTime fim;
	@NotNull
	private LocalTime talking;
	private LocalTime ring;
	private LocalTime total;

	/**
	 * Both this and pedidoId come from the left-joined trescx_chamada, so they are null for logs
	 * with no matching chamada row.
	 */
	private String cpfCnpj;
	private Long pedidoId;

	private String hashGravacao;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

	public String getRamal() {
		return ramal;
	}

	public void setRamal(String ramal) {
		this.ramal = ramal;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public LocalDateTime getInicio() {
		return inicio;
	}

	public void setInicio(LocalDateTime inicio) {
		this.inicio = inicio;
	}

	public LocalDateTime getFim() {
		return fim;
	}

	public void setFim(LocalDateTime fim) {
		this.fim = fim;
	}

	public LocalTime getTalking() {
		return talking;
	}

	public void setTalking(LocalTime talking) {
		this.talking = talking;
	}

	public LocalTime getRing() {
		return ring;
	}

	public void setRing(LocalTime ring) {
		this.ring = ring;
	}

	public LocalTime getTotal() {
		return total;
	}

	public void setTotal(LocalTime total) {
		this.total = total;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public Long getPedidoId() {
		return pedidoId;
	}

	public void setPedidoId(Long pedidoId) {
		this.pedidoId = pedidoId;
	}

	public String getHashGravacao() {
		return hashGravacao;
	}

	public void setHashGravacao(String hashGravacao) {
		this.hashGravacao = hashGravacao;
	}

}
