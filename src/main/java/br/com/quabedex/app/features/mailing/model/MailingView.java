/*
 * JPA entity for table mailing_view that records an EstruturaUsuario viewing a Mailing at
 * dataView. Unlike the other mailing entities here, equality and hashing rely on the generated id
 * alone.
 */
package br.com.quabedex.app.features.mailing.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "mailing_view")
public class MailingView implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @OneToOne
    private EstruturaUsuario estruturaUsuario;

    @OneToOne
    private Mailing mailing;

    /**
     * Written to and read from JSON as year/month/day with slashes, followed by a 24-hour time.
     */
    @JsonFormat(pattern = "yyyy/MM/dd HH:mm:ss")
    private LocalDateTime dataView;

    public MailingView(Long id, EstruturaUsuario estruturaUsuario, Mailing mailing, LocalDateTime dataView) {
        this.id = id;
        this.estruturaUsuario = estruturaUsuario;
        this.mailing = mailing;
        this.dataView = dataView;
    }

    /**
     * No-argument constructor that JPA needs to create instances when loading rows.
     */
    public MailingView() {
    }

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

    public Mailing getMailing() {
        return mailing;
    }

    public void setMailing(Mailing mailing) {
        this.mailing = mailing;
    }

    public LocalDateTime getDataView() {
        return dataView;
    }

    public void setDataView(LocalDateTime dataView) {
        this.dataView = dataView;
    }

    /**
     * With a null id the hash is 5*11 = 55, and with id 3 it is 58. A view's hash therefore
     * changes once it is saved and gets an id.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.id);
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
        // Two unsaved views, both with a null id, compare equal because Objects.equals treats two
        // nulls as equal.
        final MailingView other = (MailingView) obj;
        return Objects.equals(this.id, other.id);
    }

}
