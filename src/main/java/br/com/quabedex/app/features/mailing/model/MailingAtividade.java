/*
 * JPA entity for table mailing_atividade that ties one Mailing to one Cnae, with a required
 * principal flag. DynamicUpdate writes only changed columns on update. Identity comes from the
 * mailing and cnae pair rather than from id.
 */
package br.com.quabedex.app.features.mailing.model;

import br.com.quabedex.app.features.cnae.model.Cnae;
import br.com.quabedex.app.features.shared.model.IEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "mailing_atividade")
public class MailingAtividade implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Excluded from JSON, so serializing an activity does not pull in its Mailing.
     */
    @OneToOne
    @JsonIgnore
    private Mailing mailing;

    @NotNull
    private Boolean principal;

    /**
     * Joined through the codigo column; bean validation rejects a null before persisting.
     */
    @NotNull
    @OneToOne
    @JoinColumn(name = "codigo")
    private Cnae cnae;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Mailing getMailing() {
        return mailing;
    }

    public void setMailing(Mailing mailing) {
        this.mailing = mailing;
    }

    public Boolean getPrincipal() {
        return principal;
    }

    public void setPrincipal(Boolean principal) {
        this.principal = principal;
    }

    public Cnae getCnae() {
        return cnae;
    }

    public void setCnae(Cnae cnae) {
        this.cnae = cnae;
    }

    /**
     * The hash starts at 7 and folds in mailing, then cnae, with factor 37. Because id is left
     * out, the value stays the same before and after the row is saved.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.mailing);
        hash = 37 * hash + Objects.hashCode(this.cnae);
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two activities with the same mailing and cnae are equal even when their ids or principal
        // flags differ.
        final MailingAtividade other = (MailingAtividade) obj;
        if (!Objects.equals(this.mailing, other.mailing)) {
            return false;
        }
        if (!Objects.equals(this.cnae, other.cnae)) {
            return false;
        }
        return true;
    }

}
