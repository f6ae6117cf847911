/*
 * JPA entity for one locality, linked to its CepUf, with area code, IBGE code, general CEP and
 * coordinates. Its equals and hashCode use the generated id once it exists and object identity
 * before that. Set and map lookups therefore behave differently before and after the first save.
 */
package br.com.quabedex.app.features.cep.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A locality (municipality, district or village) of the postal-code base. cepGeral is the single
 * CEP of a locality without street CEPs. The type is stored by ordinal (1 = MUNICIPIO). Equal by id.
 */
@Entity
@DynamicUpdate
@Table(name = "cep_localidade")
public class CepLocalidade implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nome;

	@ManyToOne
	private CepUf cepUf;

	/**
	 * Stored by ordinal, so inserting or reordering CepTipoLocalidadeEnum constants silently
	 * changes what existing rows mean; new constants may only be appended at the end.
	 */
	@Enumerated(EnumType.ORDINAL)
	private CepTipoLocalidadeEnum cepTipoLocalidade;

	private String ddd;

	private String codigoIbge;

	private String cepGeral;

	/**
	 * The boxed coordinates may be null, and no range check is made here.
	 */
	private Double latitude;

	private Double longitude;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Example: two unsaved instances with the same nome are not equal, but once both carry id
		// 7 they are. An instance without an id equals only itself.
		return obj instanceof CepLocalidade other && id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// The hash switches from identity to the id's hash when the id is assigned. A hash set
		// that took the instance while it was unsaved will not find it afterwards.
		return id == null ? System.identityHashCode(this) : Objects.hashCode(id);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public CepUf getCepUf() {
		return cepUf;
	}

	public void setCepUf(CepUf cepUf) {
		this.cepUf = cepUf;
	}

	public CepTipoLocalidadeEnum getCepTipoLocalidade() {
		return cepTipoLocalidade;
	}

	public void setCepTipoLocalidade(CepTipoLocalidadeEnum cepTipoLocalidade) {
		this.cepTipoLocalidade = cepTipoLocalidade;
	}

	public String getDdd() {
		return ddd;
	}

	public void setDdd(String ddd) {
		this.ddd = ddd;
	}

	public String getCodigoIbge() {
		return codigoIbge;
	}

	public void setCodigoIbge(String codigoIbge) {
		this.codigoIbge = codigoIbge;
	}

	public String getCepGeral() {
		return cepGeral;
	}

	public void setCepGeral(String cepGeral) {
		this.cepGeral = cepGeral;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
