/*
 * JPA entity for one line of an analysis, stored in analise_fatura_item and pointing to its parent
 * AnaliseFatura. Each line carries a number, a consumption flag, plan and device names with
 * values, a discount, other charges, voice and data amounts split by scope, and a total. Its
 * identity inside the parent's HashSet comes from equals and hashCode, and both use only the
 * parent reference and the number.
 */
package br.com.quabedex.app.features.analisefatura.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "analise_fatura_item")
public class AnaliseFaturaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds the foreign key that AnaliseFatura.itens is mapped by. This field, not membership in
     * the parent's set, decides which analysis the row belongs to in the database.
     */
    @OneToOne
    private AnaliseFatura analiseFatura;

    private String numero;

    /**
     * Primitive, so it reads false until set and can never hold null.
     */
    private boolean temConsumo;

    private String planoNome;

    private BigDecimal planoValor;

    private BigDecimal valorDesconto;

    private String aparelhoNome;

    private BigDecimal aparelhoValor;

    private BigDecimal outrosValor;

    private BigDecimal vozLocal;

    private BigDecimal vozLd;

    private BigDecimal vozInter;

    private BigDecimal dadosLocal;

    private BigDecimal dadosInter;

    /**
     * Stored exactly as given. No method here derives it from the other amounts.
     */
    private BigDecimal valorTotal;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AnaliseFatura getAnaliseFatura() {
        return analiseFatura;
    }

    public void setAnaliseFatura(AnaliseFatura analiseFatura) {
        this.analiseFatura = analiseFatura;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public boolean isTemConsumo() {
        return temConsumo;
    }

    public void setTemConsumo(boolean temConsumo) {
        this.temConsumo = temConsumo;
    }

    public String getPlanoNome() {
        return planoNome;
    }

    public void setPlanoNome(String planoNome) {
        this.planoNome = planoNome;
    }

    public BigDecimal getPlanoValor() {
        return planoValor;
    }

    public void setPlanoValor(BigDecimal planoValor) {
        this.planoValor = planoValor;
    }

    public BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    public void setValorDesconto(BigDecimal valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public String getAparelhoNome() {
        return aparelhoNome;
    }

    public void setAparelhoNome(String aparelhoNome) {
        this.aparelhoNome = aparelhoNome;
    }

    public BigDecimal getAparelhoValor() {
        return aparelhoValor;
    }

    public void setAparelhoValor(BigDecimal aparelhoValor) {
        this.aparelhoValor = aparelhoValor;
    }

    public BigDecimal getOutrosValor() {
        return outrosValor;
    }

    public void setOutrosValor(BigDecimal outrosValor) {
        this.outrosValor = outrosValor;
    }

    public BigDecimal getVozLocal() {
        return vozLocal;
    }

    public void setVozLocal(BigDecimal vozLocal) {
        this.vozLocal = vozLocal;
    }

    public BigDecimal getVozLd() {
        return vozLd;
    }

    public void setVozLd(BigDecimal vozLd) {
        this.vozLd = vozLd;
    }

    public BigDecimal getVozInter() {
        return vozInter;
    }

    public void setVozInter(BigDecimal vozInter) {
        this.vozInter = vozInter;
    }

    public BigDecimal getDadosLocal() {
        return dadosLocal;
    }

    public void setDadosLocal(BigDecimal dadosLocal) {
        this.dadosLocal = dadosLocal;
    }

    public BigDecimal getDadosInter() {
        return dadosInter;
    }

    public void setDadosInter(BigDecimal dadosInter) {
        this.dadosInter = dadosInter;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    /**
     * Combines only analiseFatura and numero, and both are mutable. Changing either while the item
     * sits in a HashSet leaves it in the wrong bucket, so the set can no longer find or remove it.
     * With both fields null, the hash is 83 * 7 = 581, then 83 * 581 = 48223.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // AnaliseFatura does not override hashCode, so this term is the parent's identity hash.
        // Two instances of the same row loaded separately therefore contribute different values.
        hash = 83 * hash + Objects.hashCode(this.analiseFatura);
        hash = 83 * hash + Objects.hashCode(this.numero);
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
        // Requires an exact runtime class match, so an instance of any subclass, Hibernate proxies
        // included, never equals a plain AnaliseFaturaItem.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AnaliseFaturaItem other = (AnaliseFaturaItem) obj;
        // Two items with the same numero under the same parent instance count as one. Adding the
        // second to the parent's HashSet returns false and leaves it out.
        if (!Objects.equals(this.numero, other.numero)) {
            return false;
        }
        // This comparison falls back to Object.equals, so it matches only the same instance. Equal
        // ids on different AnaliseFatura instances do not match.
        if (!Objects.equals(this.analiseFatura, other.analiseFatura)) {
            return false;
        }
        return true;
    }

}
