/*
 * JPA child row of DataStone in table data_stone_socios. Contact data is stored in fixed columns
 * rather than a collection, so a partner holds at most two phones and two e-mails; whats1 pairs
 * with telefone1 and whats2 with telefone2. The dataStone field stores the link to the parent and
 * must be set for the row to attach to it.
 */
package br.com.quabedex.app.features.datastone.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A partner of a company's enrichment record, with up to two phones (and whether each has WhatsApp)
 * and two e-mails.
 */
@Entity
@DynamicUpdate
@Table(name = "data_stone_socios")
public class DataStoneSocios implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This field, not the parent's socios set, writes the foreign key.
	 */
	@ManyToOne
	private DataStone dataStone;

	/**
	 * Plain text; no format or check digit is validated here.
	 */
	private String cpf;

	private String nomeSocio;

	private String telefone1;

	private String telefone2;

	/**
	 * Boolean wrapper, so null stays distinct from false and readers must handle all three states.
	 */
	private Boolean whats1;

	private Boolean whats2;

	private String email1;

	private String email2;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DataStone getDataStone() {
		return dataStone;
	}

	public void setDataStone(DataStone dataStone) {
		this.dataStone = dataStone;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getNomeSocio() {
		return nomeSocio;
	}

	public void setNomeSocio(String nomeSocio) {
		this.nomeSocio = nomeSocio;
	}

	public String getTelefone1() {
		return telefone1;
	}

	public void setTelefone1(String telefone1) {
		this.telefone1 = telefone1;
	}

	public String getTelefone2() {
		return telefone2;
	}

	public void setTelefone2(String telefone2) {
		this.telefone2 = telefone2;
	}

	public Boolean getWhats1() {
		return whats1;
	}

	public void setWhats1(Boolean whats1) {
		this.whats1 = whats1;
	}

	public Boolean getWhats2() {
		return whats2;
	}

	public void setWhats2(Boolean whats2) {
		this.whats2 = whats2;
	}

	public String getEmail1() {
		return email1;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	public String getEmail2() {
		return email2;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}
}
