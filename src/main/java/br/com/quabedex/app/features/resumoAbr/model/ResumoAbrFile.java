/*
 * JPA entity holding one batch phone-lookup job: who submitted it, the file name, its processing
 * status, how many numbers came in, a timestamp, an optional note and the storage key of the
 * result spreadsheet. Rows go to table resumo_abr_file with database-generated identity ids.
 * Because of @DynamicUpdate, Hibernate writes only the changed columns when an existing row is
 * updated. Equality and hash code depend only on the id, so two unsaved instances, both with a
 * null id, compare equal.
 */
package br.com.quabedex.app.features.resumoAbr.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "resumo_abr_file")
public class ResumoAbrFile implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Required link to the submitting user; when this entity is serialized to JSON, that user's
	 * estrutura property is left out.
	 */
	@NotNull
	@JsonIgnoreProperties("estrutura")
	@OneToOne
	private EstruturaUsuario estruturaUsuario;	

	@NotNull
	private String nomeArquivo;
	
	@NotNull
	@Enumerated(EnumType.STRING)
	private StatusProcessoEnum statusProcesso;

	/**
	 * The service fills this with the size of the submitted set, including numbers later skipped
	 * for a bad length or a missing lookup.
	 */
	@NotNull
	private Integer totalRegistros;
	
	/**
	 * Set when the job is created and overwritten with the finish time on success.
	 */
	@NotNull
	private LocalDateTime dataHoraImportacao;
	
	private String observacao;
	
	/**
	 * Null until the spreadsheet upload succeeds, then holds the key returned by storage.
	 */
	private String urlArquivo;
	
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

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public StatusProcessoEnum getStatusProcesso() {
		return statusProcesso;
	}

	public void setStatusProcesso(StatusProcessoEnum statusProcesso) {
		this.statusProcesso = statusProcesso;
	}

	public Integer getTotalRegistros() {
		return totalRegistros;
	}

	public void setTotalRegistros(Integer totalRegistros) {
		this.totalRegistros = totalRegistros;
	}

	public LocalDateTime getDataHoraImportacao() {
		return dataHoraImportacao;
	}

	public void setDataHoraImportacao(LocalDateTime dataHoraImportacao) {
		this.dataHoraImportacao = dataHoraImportacao;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getUrlArquivo() {
        return urlArquivo;
    }
	
	public void setUrlArquivo(String urlArquivo) {
        this.urlArquivo = urlArquivo;
    }

	@Override
	public int hashCode() {
		// Only the id feeds the hash: a null id gives 89 * 7 + 0 = 623, so the value changes once
		// save assigns an id. An unsaved instance placed in a hash set is not found there after it
		// is saved.
		int hash = 7;
		hash = 89 * hash + Objects.hashCode(this.id);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass never equals a ResumoAbrFile.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ResumoAbrFile other = (ResumoAbrFile) obj;
		return Objects.equals(this.id, other.id);
	}

}
