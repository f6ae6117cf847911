/*
 * JPA entity, mapped to the default table named after the class, that holds the latest
 * credit-query state for one user and one client. The provider's raw answer is kept as JSON text
 * in a LONGTEXT column, and temRestricao summarizes it. The serasaLog list is the inverse side of
 * SerasaLog.serasa: because of mappedBy, the foreign key lives on SerasaLog, so adding a log to
 * this list without setting its serasa field leaves that column null. CascadeType.ALL carries
 * persist, merge and remove over to the logs, so deleting a Serasa also deletes its history.
 */
package br.com.quabedex.app.features.serasa.model;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Latest credit query (SPC/Serasa) of one user for one client; every query made is kept in serasaLog.
 */
@Entity
@DynamicUpdate
public class Serasa implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	@ManyToOne
	private Cliente cliente;

	private LocalDateTime dataHora;

	@Column(columnDefinition = "LONGTEXT")
	private String jsonResult;

	/**
	 * Primitive boolean, so a row that never had this set reads false, meaning no restriction.
	 */
	private boolean temRestricao;

	/**
	 * Initialized so that a new instance returns an empty list rather than null; calling
	 * setSerasaLog(null) would undo that.
	 */
	@OneToMany(mappedBy = "serasa", cascade = CascadeType.ALL)
	private List<SerasaLog> serasaLog = new ArrayList<>();

	@Override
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

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(String jsonResult) {
		this.jsonResult = jsonResult;
	}

	public boolean isTemRestricao() {
		return temRestricao;
	}

	public void setTemRestricao(boolean temRestricao) {
		this.temRestricao = temRestricao;
	}

	public List<SerasaLog> getSerasaLog() {
		return serasaLog;
	}

	public void setSerasaLog(List<SerasaLog> serasaLog) {
		this.serasaLog = serasaLog;
	}
}
