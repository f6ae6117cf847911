/*
 * Holds one flat row of export data as a JPA entity keyed by a String id, with identifiers, names,
 * counts, amounts, dates and flags side by side and no relationships to other entities. Every
 * field is a wrapper or reference type, so a missing value is held as null rather than zero or
 * false. The accessors only read and write the fields, with no validation, defaults or derived
 * values, so any rule linking these values is kept by the code that fills the row.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * No constructor is declared, so JPA instantiates rows through the implicit public no-argument
 * constructor; adding a constructor with parameters means a no-argument one must also be declared.
 * With no equals or hashCode override, two instances with the same id are equal only when they are
 * the same object.
 */
@Entity
public class ProducaoExportacaoDTO implements Serializable {

    /**
     * Fixed at 1, so adding a field keeps older serialized instances readable and the new field
     * comes back null; changing a field's type still fails on read.
     */
    private static final long serialVersionUID = 1L;
    
    @Id
    private String id;
    
    /**
     * Identifiers use Long rather than long, so a missing value stays null instead of becoming 0.
     */
    private Long pedidoId;
    private Long linhaId;
    private Long colunaId;
    private String nomeLinha;
    private String nomeColuna;
    /**
     * Integer, not int: arithmetic or comparison that unboxes a null value throws
     * NullPointerException, so callers need a null check first.
     */
    private Integer quantidade;
    /**
     * BigDecimal keeps exact decimal values and their scale, so 10.5 and 10.50 are unequal under
     * equals but equal under compareTo.
     */
    private BigDecimal valor;
    private BigDecimal valorUnitario;
    private BigDecimal valorDesconto;
    private BigDecimal valorBaseAtual;
    private BigDecimal valorAgregado;
    /**
     * Number-like values such as this are text, so leading zeros survive and sorting is lexical,
     * e.g. "10" sorts before "9".
     */
    private String numeroPedido;
    private String numeroPedidoOrigem;
    private String numeroPedidoVinculado;
    private String tipoNegociacao;
    private Long clienteId;
    private String nomeCliente;
    private String cpfCnpj;
    private String cidade;
    private String estado;
    private String ddd;
    private Long estruturaUsuarioId;
    private String nomeUsuario;
    private String loginUsuario;
    private String nomeUsuarioAdm;
    private Long equipeId;
    private String nomeEquipe;
    private String nomeEtapa;
    private String nomeEtapaItem;
    /**
     * LocalDate holds a calendar date with no time or zone. dataHoraAtualizacao below is a
     * LocalDateTime with a time but still no zone, so neither fixes an instant on its own.
     */
    private LocalDate dataCadastro;
    private LocalDateTime dataHoraAtualizacao;
    private LocalDate dataPortabilidade;
    private String nomeOrigem;
    private String item;
    private Long itemId;
    /**
     * These Long ids carry no join mapping, so loading a row never fetches what they refer to;
     * each is only a number.
     */
    private Long pedidoItemSolicitacaoId;
    private Long produtoId;
    private Long produtoCategoriaId;
    private String nomeProduto;
    private String nomeCategoria;
    private String numeroTelefoneItem;
    private LocalDate dataReferencia;
    private String nomeConsultorOperadora;
    /**
     * Plural-named fields such as this, atividades, tags and usuarioTags are single Strings, not
     * collections, so the entity has no child rows for them.
     */
    private String notasFiscais;
    private String revisao;
    private String loginOperadora;
    private String atividades;
    private String tags;
    private String usuarioTags;
    /**
     * Percentages are Integer, so a value like 12.5 cannot be held; it must be rounded or
     * truncated before it is set.
     */
    private Integer percentualDesconto;
    private Integer percentualTroca;
    private String cep;
    private String clusterOrigem;
    private Long solicitacaoId;
    private String nomeSolicitacao;
    /**
     * Boolean wrappers have three states: true, false and null. Using one directly in an if
     * unboxes it and throws when it is null.
     */
    private Boolean somaQuantidade;
    private LocalDate dataInstalacao;
    private String periodo;
    private String rpon;
    private String instancia;
    private String cidadeInstalacao;
    private String estadoInstalacao;
    private String numeroProvisorio;
    private String codigoPortabilidade;
    private String cotacao;
    private Boolean aparelhoCartaoCredito;
    private String categoriaAtividade;
    private String subCategoriaAtividade;
    private String numeroSimulacao;
    private String operadoraCedente;
    private String nomeCedente;
    private String telefoneCedente;
    /**
     * Contact fields are plain Strings with no declared format or length constraint, so only the
     * column definition limits what is stored.
     */
    private String emailCedente;
    private String cpfCnpjCedente;

    /**
     * Getters return the stored reference. String, BigDecimal and the java.time types are
     * immutable, so a caller cannot change the row through a returned value.
     */
    public String getId() {
        return id;
    }

    /**
     * JPA does not allow changing the primary key of a managed entity, so set the id only on a new
     * or detached instance.
     */
    public void setId(String id) {
        this.id = id;
    }

    public Long getPedidoId() {
        return pedidoId;
    }

    public void setPedidoId(Long pedidoId) {
        this.pedidoId = pedidoId;
    }

    public Long getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Long linhaId) {
        this.linhaId = linhaId;
    }

    public Long getColunaId() {
        return colunaId;
    }

    public void setColunaId(Long colunaId) {
        this.colunaId = colunaId;
    }

    public String getNomeLinha() {
        return nomeLinha;
    }

    public void setNomeLinha(String nomeLinha) {
        this.nomeLinha = nomeLinha;
    }

    public String getNomeColuna() {
        return nomeColuna;
    }

    public void setNomeColuna(String nomeColuna) {
        this.nomeColuna = nomeColuna;
    }

    public Integer getQuantidade() {
        return quantidade;
    }

    /**
     * Accepts any Integer, including negatives and null, with no range check.
     */
    public void setQuantidade(Integer quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getValor() {
        return valor;
    }

    /**
     * Stored as given with no rounding or scale change, so 19.999 is read back as 19.999.
     */
    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getValorDesconto() {
        return valorDesconto;
    }

    /**
     * No relation to valor or percentualDesconto is enforced; setting one leaves the others
     * unchanged.
     */
    public void setValorDesconto(BigDecimal valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public String getNumeroPedido() {
        return numeroPedido;
    }

    public void setNumeroPedido(String numeroPedido) {
        this.numeroPedido = numeroPedido;
    }

    public String getNumeroPedidoOrigem() {
        return numeroPedidoOrigem;
    }

    public void setNumeroPedidoOrigem(String numeroPedidoOrigem) {
        this.numeroPedidoOrigem = numeroPedidoOrigem;
    }

    public String getNumeroPedidoVinculado() {
        return numeroPedidoVinculado;
    }

    public void setNumeroPedidoVinculado(String numeroPedidoVinculado) {
        this.numeroPedidoVinculado = numeroPedidoVinculado;
    }

    public String getTipoNegociacao() {
        return tipoNegociacao;
    }

    public void setTipoNegociacao(String tipoNegociacao) {
        this.tipoNegociacao = tipoNegociacao;
    }

    public Long getClienteId() {
        return clienteId;
    }

    public void setClienteId(Long clienteId) {
        this.clienteId = clienteId;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    /**
     * Stored exactly as passed, so formatted and unformatted forms of the same number are
     * different strings.
     */
    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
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

    public String getDdd() {
        return ddd;
    }

    public void setDdd(String ddd) {
        this.ddd = ddd;
    }

    public Long getEstruturaUsuarioId() {
        return estruturaUsuarioId;
    }

    public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
        this.estruturaUsuarioId = estruturaUsuarioId;
    }

    public String getNomeUsuario() {
        return nomeUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    public String getLoginUsuario() {
        return loginUsuario;
    }

    public void setLoginUsuario(String loginUsuario) {
        this.loginUsuario = loginUsuario;
    }

    public String getNomeUsuarioAdm() {
        return nomeUsuarioAdm;
    }

    public void setNomeUsuarioAdm(String nomeUsuarioAdm) {
        this.nomeUsuarioAdm = nomeUsuarioAdm;
    }

    public Long getEquipeId() {
        return equipeId;
    }

    public void setEquipeId(Long equipeId) {
        this.equipeId = equipeId;
    }

    public String getNomeEquipe() {
        return nomeEquipe;
    }

    public void setNomeEquipe(String nomeEquipe) {
        this.nomeEquipe = nomeEquipe;
    }

    public String getNomeEtapa() {
        return nomeEtapa;
    }

    public void setNomeEtapa(String nomeEtapa) {
        this.nomeEtapa = nomeEtapa;
    }

    public String getNomeEtapaItem() {
        return nomeEtapaItem;
    }

    public void setNomeEtapaItem(String nomeEtapaItem) {
        this.nomeEtapaItem = nomeEtapaItem;
    }

    public LocalDate getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(LocalDate dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public LocalDateTime getDataHoraAtualizacao() {
        return dataHoraAtualizacao;
    }

    /**
     * Keeps the full time down to nanoseconds; how much precision survives storage depends on the
     * column type, not on this setter.
     */
    public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
        this.dataHoraAtualizacao = dataHoraAtualizacao;
    }

    public LocalDate getDataPortabilidade() {
        return dataPortabilidade;
    }

    public void setDataPortabilidade(LocalDate dataPortabilidade) {
        this.dataPortabilidade = dataPortabilidade;
    }

    public String getNomeOrigem() {
        return nomeOrigem;
    }

    public void setNomeOrigem(String nomeOrigem) {
        this.nomeOrigem = nomeOrigem;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    /**
     * item is a String and itemId a Long, set independently; nothing here keeps them consistent.
     */
    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getPedidoItemSolicitacaoId() {
        return pedidoItemSolicitacaoId;
    }

    public void setPedidoItemSolicitacaoId(Long pedidoItemSolicitacaoId) {
        this.pedidoItemSolicitacaoId = pedidoItemSolicitacaoId;
    }

    public Long getProdutoId() {
        return produtoId;
    }

    public void setProdutoId(Long produtoId) {
        this.produtoId = produtoId;
    }

    /**
     * Id and name pairs such as this and nomeCategoria are set separately, so updating one does
     * not update the other.
     */
    public Long getProdutoCategoriaId() {
        return produtoCategoriaId;
    }

    public void setProdutoCategoriaId(Long produtoCategoriaId) {
        this.produtoCategoriaId = produtoCategoriaId;
    }

    public String getNomeProduto() {
        return nomeProduto;
    }

    public void setNomeProduto(String nomeProduto) {
        this.nomeProduto = nomeProduto;
    }

    public String getNomeCategoria() {
        return nomeCategoria;
    }

    public void setNomeCategoria(String nomeCategoria) {
        this.nomeCategoria = nomeCategoria;
    }

    public String getNumeroTelefoneItem() {
        return numeroTelefoneItem;
    }

    public void setNumeroTelefoneItem(String numeroTelefoneItem) {
        this.numeroTelefoneItem = numeroTelefoneItem;
    }

    public LocalDate getDataReferencia() {
        return dataReferencia;
    }

    /**
     * Any LocalDate is accepted; no ordering between this and the other date fields is checked.
     */
    public void setDataReferencia(LocalDate dataReferencia) {
        this.dataReferencia = dataReferencia;
    }

    public String getNomeConsultorOperadora() {
        return nomeConsultorOperadora;
    }

    public void setNomeConsultorOperadora(String nomeConsultorOperadora) {
        this.nomeConsultorOperadora = nomeConsultorOperadora;
    }

    public String getNotasFiscais() {
        return notasFiscais;
    }

    public void setNotasFiscais(String notasFiscais) {
        this.notasFiscais = notasFiscais;
    }

    public String getRevisao() {
        return revisao;
    }

    public void setRevisao(String revisao) {
        this.revisao = revisao;
    }

    public String getLoginOperadora() {
        return loginOperadora;
    }

    public void setLoginOperadora(String loginOperadora) {
        this.loginOperadora = loginOperadora;
    }

    public String getAtividades() {
        return atividades;
    }

    public void setAtividades(String atividades) {
        this.atividades = atividades;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getUsuarioTags() {
        return usuarioTags;
    }

    public void setUsuarioTags(String usuarioTags) {
        this.usuarioTags = usuarioTags;
    }

    /**
     * Returns the whole number as stored: 15 stays 15, and this class never divides by 100.
     */
    public Integer getPercentualDesconto() {
        return percentualDesconto;
    }

    public void setPercentualDesconto(Integer percentualDesconto) {
        this.percentualDesconto = percentualDesconto;
    }

    public Integer getPercentualTroca() {
        return percentualTroca;
    }

    public void setPercentualTroca(Integer percentualTroca) {
        this.percentualTroca = percentualTroca;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getClusterOrigem() {
        return clusterOrigem;
    }

    public void setClusterOrigem(String clusterOrigem) {
        this.clusterOrigem = clusterOrigem;
    }

    public Long getSolicitacaoId() {
        return solicitacaoId;
    }

    public void setSolicitacaoId(Long solicitacaoId) {
        this.solicitacaoId = solicitacaoId;
    }

    public String getNomeSolicitacao() {
        return nomeSolicitacao;
    }

    public void setNomeSolicitacao(String nomeSolicitacao) {
        this.nomeSolicitacao = nomeSolicitacao;
    }

    /**
     * Named getX rather than isX because the type is the Boolean wrapper; JavaBeans tools
     * recognize isX only for primitive boolean.
     */
    public Boolean getSomaQuantidade() {
        return somaQuantidade;
    }

    public void setSomaQuantidade(Boolean somaQuantidade) {
        this.somaQuantidade = somaQuantidade;
    }

    public LocalDate getDataInstalacao() {
        return dataInstalacao;
    }

    public void setDataInstalacao(LocalDate dataInstalacao) {
        this.dataInstalacao = dataInstalacao;
    }

    public String getPeriodo() {
        return periodo;
    }

    /**
     * Held as free text, so period arithmetic requires parsing it first.
     */
    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    public String getRpon() {
        return rpon;
    }

    public void setRpon(String rpon) {
        this.rpon = rpon;
    }

    public String getInstancia() {
        return instancia;
    }

    public void setInstancia(String instancia) {
        this.instancia = instancia;
    }

    public String getCidadeInstalacao() {
        return cidadeInstalacao;
    }

    public void setCidadeInstalacao(String cidadeInstalacao) {
        this.cidadeInstalacao = cidadeInstalacao;
    }

    public String getEstadoInstalacao() {
        return estadoInstalacao;
    }

    public void setEstadoInstalacao(String estadoInstalacao) {
        this.estadoInstalacao = estadoInstalacao;
    }

    public String getNumeroProvisorio() {
        return numeroProvisorio;
    }

    public void setNumeroProvisorio(String numeroProvisorio) {
        this.numeroProvisorio = numeroProvisorio;
    }

    public String getCodigoPortabilidade() {
        return codigoPortabilidade;
    }

    public void setCodigoPortabilidade(String codigoPortabilidade) {
        this.codigoPortabilidade = codigoPortabilidade;
    }

    public String getCotacao() {
        return cotacao;
    }

    public void setCotacao(String cotacao) {
        this.cotacao = cotacao;
    }

    /**
     * Follows the same getX pattern and null case as getSomaQuantidade.
     */
    public Boolean getAparelhoCartaoCredito() {
        return aparelhoCartaoCredito;
    }

    public void setAparelhoCartaoCredito(Boolean aparelhoCartaoCredito) {
        this.aparelhoCartaoCredito = aparelhoCartaoCredito;
    }

    public String getCategoriaAtividade() {
        return categoriaAtividade;
    }

    public void setCategoriaAtividade(String categoriaAtividade) {
        this.categoriaAtividade = categoriaAtividade;
    }

    public String getSubCategoriaAtividade() {
        return subCategoriaAtividade;
    }

    public void setSubCategoriaAtividade(String subCategoriaAtividade) {
        this.subCategoriaAtividade = subCategoriaAtividade;
    }

    public String getNumeroSimulacao() {
        return numeroSimulacao;
    }

    public void setNumeroSimulacao(String numeroSimulacao) {
        this.numeroSimulacao = numeroSimulacao;
    }

    public String getOperadoraCedente() {
        return operadoraCedente;
    }

    public void setOperadoraCedente(String operadoraCedente) {
        this.operadoraCedente = operadoraCedente;
    }

    public String getNomeCedente() {
        return nomeCedente;
    }

    public void setNomeCedente(String nomeCedente) {
        this.nomeCedente = nomeCedente;
    }

    public String getTelefoneCedente() {
        return telefoneCedente;
    }

    public void setTelefoneCedente(String telefoneCedente) {
        this.telefoneCedente = telefoneCedente;
    }

    /**
     * No format check; any string or null is returned as stored.
     */
    public String getEmailCedente() {
        return emailCedente;
    }

    public void setEmailCedente(String emailCedente) {
        this.emailCedente = emailCedente;
    }

    public String getCpfCnpjCedente() {
        return cpfCnpjCedente;
    }

    public void setCpfCnpjCedente(String cpfCnpjCedente) {
        this.cpfCnpjCedente = cpfCnpjCedente;
    }

    /**
     * These accessors sit apart from their fields. Under field access, source position has no
     * effect on mapping, and Java serialization orders fields by name.
     */
    public BigDecimal getValorBaseAtual() {
        return valorBaseAtual;
    }

    public void setValorBaseAtual(BigDecimal valorBaseAtual) {
        this.valorBaseAtual = valorBaseAtual;
    }

    public BigDecimal getValorAgregado() {
        return valorAgregado;
    }

    /**
     * On a managed entity the change reaches the database at flush or commit, not when this setter
     * runs.
     */
    public void setValorAgregado(BigDecimal valorAgregado) {
        this.valorAgregado = valorAgregado;
    }


}
