/*
 * JPA entity in table pedido_etapa_grupo_item that links one required PedidoEtapa to an optional
 * PedidoEtapaGrupo, with equality resting on those two links rather than on id.
 */
package br.com.quabedex.app.features.pedido.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Objects;

@Entity
@Table(name = "pedido_etapa_grupo_item")
public class PedidoEtapaGrupoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * May be null; equals and hashCode treat a null group as a value like any other.
     */
    @OneToOne
    private PedidoEtapaGrupo pedidoEtapaGrupo;

    @NotNull
    @OneToOne
    private PedidoEtapa pedidoEtapa;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PedidoEtapaGrupo getPedidoEtapaGrupo() {
        return pedidoEtapaGrupo;
    }

    public void setPedidoEtapaGrupo(PedidoEtapaGrupo pedidoEtapaGrupo) {
        this.pedidoEtapaGrupo = pedidoEtapaGrupo;
    }

    public PedidoEtapa getPedidoEtapa() {
        return pedidoEtapa;
    }

    public void setPedidoEtapa(PedidoEtapa pedidoEtapa) {
        this.pedidoEtapa = pedidoEtapa;
    }

    /**
     * Seed 7 times 67 per field, with 0 for a null link: both null gives 67 * (67 * 7 + 0) + 0 =
     * 31423; otherwise the result depends on the hashCode of the linked PedidoEtapaGrupo and
     * PedidoEtapa.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.pedidoEtapaGrupo);
        hash = 67 * hash + Objects.hashCode(this.pedidoEtapa);
        return hash;
    }

    /**
     * Ignores id: two rows linking the same PedidoEtapaGrupo and PedidoEtapa compare equal, so a
     * hash-based set keeps only one of them; the check relies on the linked classes' own equals.
     */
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
        final PedidoEtapaGrupoItem other = (PedidoEtapaGrupoItem) obj;
        if (!Objects.equals(this.pedidoEtapaGrupo, other.pedidoEtapaGrupo)) {
            return false;
        }
        return Objects.equals(this.pedidoEtapa, other.pedidoEtapa);
    }
}
