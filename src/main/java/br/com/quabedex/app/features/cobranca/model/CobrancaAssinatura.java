/*
 * Maps a row of cobranca_assinatura: contact and address strings, an enum type and owner, status
 * flags, money amounts, billing dates and numeric limits. With @DynamicUpdate, Hibernate writes
 * only the changed columns on update. Beyond getters and setters, it offers a combo-box label, a
 * snapshot clone and id-based equality, with the instance standing in while the row is unsaved.
 */
package br.com.quabedex.app.features.cobranca.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A customer's subscription: billing data, monthly value, billing period and contracted limits.
 * Faturas (cobranca_fatura) and estrutura complements point to it through cobranca_assinatura_id.
 */
@Entity
@DynamicUpdate
@Table(name = "cobranca_assinatura")
public class CobrancaAssinatura implements IEntity, Serializable, Cloneable {

    /**
     * Fixed at 1, so older serialized forms stay readable after compatible field changes unless
     * this value is changed by hand.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY, the database assigns the id on insert, so it is null until then, and equals
     * and hashCode change behaviour at that point.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * Printed first in the combo-box label.
     */
    private String cpfCnpj;

    /**
     * Comma-separated e-mail addresses.
     */
    private String listaEmail;

    private String celular;

    private String celular2;

    private String cep;

    private String logradouro;

    private String numero;

    private String compl;

    private String bairro;

    private String cidade;

    private String estado;

    private String vendedor;

    /**
     * Client id returned by eNotas; notas fiscais are issued for it.
     */
    private String enotasClienteId;

    /**
     * Stored as the constant's name, so renaming a CobrancaTipoEnum constant breaks existing rows,
     * while reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private CobrancaTipoEnum tipo;

    /**
     * Also stored by name, so the same renaming rule applies to ProprietarioEnum.
     */
    @Enumerated(EnumType.STRING)
    private ProprietarioEnum proprietario;

    /**
     * Boxed, so it can be null. The label treats null like false and shows (INATIVO).
     */
    private Boolean ativo;

    /**
     * Primitive flags start as false on a new object, unlike ativo, which starts as null.
     */
    private boolean bloqueado;

    private boolean inadimplente;

    private boolean divergente;

    /**
     * Exact decimal amounts. Compare them with compareTo, because BigDecimal.equals also weighs
     * scale.
     */
    private BigDecimal valorMensal;

    private BigDecimal valorDesconto;

    /**
     * A calendar day with no time part, stored next to valorDesconto. This class applies neither
     * of them.
     */
    private LocalDate descontoAte;

    private LocalDate proximoVencimento;

    private LocalDate primeiroPagamento;

    private LocalDate dataCriacao;

    /**
     * Months between two faturas; proximoVencimento advances by this much.
     */
    private Integer periodoCobrancaMeses;

    /**
     * The limits are boxed Integers, so each one may be null.
     */
    private Integer nroUsuarios;

    private Integer nroLoginsOperadora;

    private Integer nroWhatsapp;

    private Integer nroRamais;

    private Integer nroLeads;

    @Override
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

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getListaEmail() {
        return listaEmail;
    }

    public void setListaEmail(String listaEmail) {
        this.listaEmail = listaEmail;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getCelular2() {
        return celular2;
    }

    public void setCelular2(String celular2) {
        this.celular2 = celular2;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getCompl() {
        return compl;
    }

    public void setCompl(String compl) {
        this.compl = compl;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getVendedor() {
        return vendedor;
    }

    public void setVendedor(String vendedor) {
        this.vendedor = vendedor;
    }

    public String getEnotasClienteId() {
        return enotasClienteId;
    }

    public void setEnotasClienteId(String enotasClienteId) {
        this.enotasClienteId = enotasClienteId;
    }

    public CobrancaTipoEnum getTipo() {
        return tipo;
    }

    public void setTipo(CobrancaTipoEnum tipo) {
        this.tipo = tipo;
    }

    public ProprietarioEnum getProprietario() {
        return proprietario;
    }

    public void setProprietario(ProprietarioEnum proprietario) {
        this.proprietario = proprietario;
    }

    /**
     * Returns the boxed value, which may be null, so test it with Boolean.TRUE.equals as the label
     * does.
     */
    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    /**
     * The boolean properties use is-prefixed getters, which JavaBeans-based frameworks read as
     * bloqueado, inadimplente and divergente.
     */
    public boolean isBloqueado() {
        return bloqueado;
    }

    public void setBloqueado(boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    public boolean isInadimplente() {
        return inadimplente;
    }

    public void setInadimplente(boolean inadimplente) {
        this.inadimplente = inadimplente;
    }

    public boolean isDivergente() {
        return divergente;
    }

    public void setDivergente(boolean divergente) {
        this.divergente = divergente;
    }

    public BigDecimal getValorMensal() {
        return valorMensal;
    }

    public void setValorMensal(BigDecimal valorMensal) {
        this.valorMensal = valorMensal;
    }

    public BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    public void setValorDesconto(BigDecimal valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public LocalDate getDescontoAte() {
        return descontoAte;
    }

    public void setDescontoAte(LocalDate descontoAte) {
        this.descontoAte = descontoAte;
    }

    public LocalDate getProximoVencimento() {
        return proximoVencimento;
    }

    public void setProximoVencimento(LocalDate proximoVencimento) {
        this.proximoVencimento = proximoVencimento;
    }

    public LocalDate getPrimeiroPagamento() {
        return primeiroPagamento;
    }

    public void setPrimeiroPagamento(LocalDate primeiroPagamento) {
        this.primeiroPagamento = primeiroPagamento;
    }

    public LocalDate getDataCriacao() {
        return dataCriacao;
    }

    public void setDataCriacao(LocalDate dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public Integer getPeriodoCobrancaMeses() {
        return periodoCobrancaMeses;
    }

    public void setPeriodoCobrancaMeses(Integer periodoCobrancaMeses) {
        this.periodoCobrancaMeses = periodoCobrancaMeses;
    }

    public Integer getNroUsuarios() {
        return nroUsuarios;
    }

    public void setNroUsuarios(Integer nroUsuarios) {
        this.nroUsuarios = nroUsuarios;
    }

    public Integer getNroLoginsOperadora() {
        return nroLoginsOperadora;
    }

    public void setNroLoginsOperadora(Integer nroLoginsOperadora) {
        this.nroLoginsOperadora = nroLoginsOperadora;
    }

    public Integer getNroWhatsapp() {
        return nroWhatsapp;
    }

    public void setNroWhatsapp(Integer nroWhatsapp) {
        this.nroWhatsapp = nroWhatsapp;
    }

    public Integer getNroRamais() {
        return nroRamais;
    }

    public void setNroRamais(Integer nroRamais) {
        this.nroRamais = nroRamais;
    }

    public Integer getNroLeads() {
        return nroLeads;
    }

    public void setNroLeads(Integer nroLeads) {
        this.nroLeads = nroLeads;
    }

    /**
     * Label for combo boxes: document, name and whether the subscription is active.
     */
    public String getCpfCnpjAndNomeAndAtivo() {
        // cpfCnpj X, nome Y and ativo true give "X - Y (ATIVO)". ativo false or null gives "X - Y
        // (INATIVO)", and a null string prints as null.
        return cpfCnpj + " - " + nome + (Boolean.TRUE.equals(ativo) ? " (ATIVO)" : " (INATIVO)");
    }

    /**
     * Shallow copy used as a snapshot of the stored values before a form edits this object.
     */
    @Override
    public CobrancaAssinatura clone() {
        // Object.clone copies each field's value or reference, and every setter here replaces a
        // reference instead of mutating what it points to. Setter calls on the edited object
        // therefore leave the snapshot unchanged. The copy keeps the id, so it equals the original
        // whenever the id is set.
        try {
            return (CobrancaAssinatura) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable. The exception is wrapped as
            // unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // instanceof also accepts subclasses, and the other side's id is read through getId.
        if (!(o instanceof CobrancaAssinatura))
            return false;
        CobrancaAssinatura other = (CobrancaAssinatura) o;
        // A null id makes even a field-for-field copy unequal, so unsaved objects are equal only
        // to themselves.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while unsaved and Objects.hash(id) once an id exists, which keeps
        // equal objects on equal hashes. The hash changes at the moment the id is assigned.
        return id == null ? System.identityHashCode(this) : Objects.hash(id);
    }
}
