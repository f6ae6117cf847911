/*
 * Persists one batch import of CPF/CNPJ documents as a JPA entity: who imported it, the file name,
 * the processing status, counts, the result file location and the items it owns. Items are saved
 * and deleted through this entity by cascade, and an item removed from its set is deleted as an
 * orphan. Equality and hashing rest on the generated id alone.
 */
package br.com.quabedex.app.features.oportunidade.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "oportunidade_file")
@DynamicUpdate
public class OportunidadeFile implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Serialized to JSON without the user's estrutura and permissoes properties; this user's
     * estrutura decides which estrutura owns the import.
     */
    @NotNull
    @JsonIgnoreProperties({"estrutura", "permissoes"})
    @OneToOne
    private EstruturaUsuario estruturaUsuario;
    @NotNull
    private String nomeArquivo;
    /**
     * Stored as the enum's name. A native count query compares it with the text
     * FINALIZADO_COM_ERRO, so renaming that constant changes what that query excludes.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusProcessoEnum statusProcesso;
    /**
     * OportunidadeService sets this to the size of the raw input list, before invalid entries are
     * dropped, so it can exceed the number of items.
     */
    @NotNull
    private Integer totalRegistros;
    @NotNull
    private LocalDateTime dataHoraImportacao;
    /**
     * Holds the exception or limit message when processing ends in FINALIZADO_COM_ERRO, and is
     * cleared on reprocessing.
     */
    private String observacao;
    /**
     * Empty string at creation, then the location returned by batch processing once it finishes.
     */
    private String urlArquivo;
    private Integer percentual;
    @NotNull
    @OneToMany(
            mappedBy = "oportunidadeFile",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true,
            targetEntity = OportunidadeFileItem.class)
    private Set<OportunidadeFileItem> oportunidadeFileItem = new HashSet<>();
    /**
     * Looked up through findFirstByDataStoneId, which returns a single batch even when several
     * share a value.
     */
    private Integer dataStoneId;
    @Enumerated(EnumType.STRING)
    private TipoProcessoEnum tipoPesquisa;
    private Boolean consultaWhats;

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

    public Integer getPercentual() {
        return percentual;
    }

    public void setPercentual(Integer percentual) {
        this.percentual = percentual;
    }

    public Set<OportunidadeFileItem> getOportunidadeFileItem() {
        return oportunidadeFileItem;
    }

    public void setOportunidadeFileItem(Set<OportunidadeFileItem> oportunidadeFileItem) {
        this.oportunidadeFileItem = oportunidadeFileItem;
    }

    public TipoProcessoEnum getTipoPesquisa() {
        return tipoPesquisa;
    }

    public void setTipoPesquisa(TipoProcessoEnum tipoPesquisa) {
        this.tipoPesquisa = tipoPesquisa;
    }

    public Integer getDataStoneId() {
        return dataStoneId;
    }

    public void setDataStoneId(Integer dataStoneId) {
        this.dataStoneId = dataStoneId;
    }

    public Boolean getConsultaWhats() {
        return consultaWhats;
    }

    public void setConsultaWhats(Boolean consultaWhats) {
        this.consultaWhats = consultaWhats;
    }
    
    /**
     * Worked case: with a null id the hash is 61 * 7 + 0 = 427. Once id 5 is assigned it becomes
     * 427 + 5 = 432, so the value changes when the entity is first saved.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 61 * hash + Objects.hashCode(this.id);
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
        // A subclass instance is never equal to a plain OportunidadeFile, even with the same id;
        // two unsaved instances with null ids compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OportunidadeFile other = (OportunidadeFile) obj;
        return Objects.equals(this.id, other.id);
    }
}
