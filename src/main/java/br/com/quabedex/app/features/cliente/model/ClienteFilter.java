/*
 * Plain serializable holder for client search criteria: text fields, sets of values or entities,
 * and start/end pairs for quantity, value, dates and average time. It has no logic. Every field
 * starts null, and each setter stores the given reference as is. Getters return that same
 * instance, so a caller that changes a set it passed in also changes the filter.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Set;

public class ClienteFilter implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Stored exactly as given, with no trimming or case change.
   */
  private String nome;

  /**
   * A single state value held as text, unlike cidadeFilters, which holds locality entities.
   */
  private String estado;

  /**
   * Held as sets, so duplicate entries collapse according to the element type's equals.
   */
  private Set<String> docsFilters;

  private Set<String> ddds;

  /**
   * Holds CepLocalidade entities rather than names. Membership and duplicate detection therefore
   * follow that class's equals.
   */
  private Set<CepLocalidade> cidadeFilters;

  private Set<String> cepFilters;

  private Set<String> bairroFilters;

  /**
   * Elements are HierarquiaDTO projections. Whether two of them collapse in this set depends on
   * that type's equals.
   */
  private Set<HierarquiaDTO> responsaveis;

  private Set<Equipe> equipes;

  private Set<ClienteTag> tags;

  /**
   * A single count. Null means no value was set.
   */
  private Integer diasSemContato;

  private Set<ClienteFornecedor> fornecedor;

  private Set<ClienteProdutoCadastro> produtos;

  /**
   * qtdInicial and qtdFinal form a range. Nothing here checks that start is not greater than end,
   * and either end may be null.
   */
  private Integer qtdInicial;

  private Integer qtdFinal;

  /**
   * BigDecimal equals also compares scale, so 2.0 and 2.00 are unequal. Use compareTo when
   * comparing these bounds.
   */
  private BigDecimal valorInicial;

  private BigDecimal valorFinal;

  /**
   * ativacaoInicial and ativacaoFinal are date-only bounds with no time part and no order check.
   */
  private LocalDate ativacaoInicial;

  private LocalDate ativacaoFinal;

  /**
   * fidelidadeInicial and fidelidadeFinal follow the same pattern as the activation pair:
   * unchecked date-only bounds.
   */
  private LocalDate fidelidadeInicial;

  private LocalDate fidelidadeFinal;

  private Set<ClienteClassificacao> classificacao;

  /**
   * Pairs with tempoMedioFinal as a range. Note the differing suffixes, Inicio here and Final
   * there.
   */
  private Integer tempoMedioInicio;

  private Integer tempoMedioFinal;

  /**
   * Text here, whereas ClienteContato stores temWhats as a Boolean, so the two are not
   * interchangeable without conversion.
   */
  private String temWhats;
  
  private TagOptionEnum tagOptionEnum;

  public String getNome() {
    return nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public String getEstado() {
    return estado;
  }

  public void setEstado(String estado) {
    this.estado = estado;
  }

  public Set<String> getDocsFilters() {
    return docsFilters;
  }

  /**
   * Keeps the caller's set instance instead of a copy. The same holds for every set setter below.
   */
  public void setDocsFilters(Set<String> docsFilters) {
    this.docsFilters = docsFilters;
  }

  public Set<CepLocalidade> getCidadeFilters() {
    return cidadeFilters;
  }

  public void setCidadeFilters(Set<CepLocalidade> cidadeFilters) {
    this.cidadeFilters = cidadeFilters;
  }

  public Set<String> getCepFilters() {
    return cepFilters;
  }

  public void setCepFilters(Set<String> cepFilters) {
    this.cepFilters = cepFilters;
  }

  public Set<String> getBairroFilters() {
    return bairroFilters;
  }

  public void setBairroFilters(Set<String> bairroFilters) {
    this.bairroFilters = bairroFilters;
  }

  public Set<HierarquiaDTO> getResponsaveis() {
    return responsaveis;
  }

  public void setResponsaveis(Set<HierarquiaDTO> responsaveis) {
    this.responsaveis = responsaveis;
  }

  public Set<ClienteTag> getTags() {
    return tags;
  }

  public void setTags(Set<ClienteTag> tags) {
    this.tags = tags;
  }

  public Integer getDiasSemContato() {
    return diasSemContato;
  }

  public void setDiasSemContato(Integer diasSemContato) {
    this.diasSemContato = diasSemContato;
  }

  public Set<ClienteFornecedor> getFornecedor() {
    return fornecedor;
  }

  public void setFornecedor(Set<ClienteFornecedor> fornecedor) {
    this.fornecedor = fornecedor;
  }

  public Set<ClienteProdutoCadastro> getProdutos() {
    return produtos;
  }

  public void setProdutos(Set<ClienteProdutoCadastro> produtos) {
    this.produtos = produtos;
  }

  public Integer getQtdInicial() {
    return qtdInicial;
  }

  public void setQtdInicial(Integer qtdInicial) {
    this.qtdInicial = qtdInicial;
  }

  public Integer getQtdFinal() {
    return qtdFinal;
  }

  public void setQtdFinal(Integer qtdFinal) {
    this.qtdFinal = qtdFinal;
  }

  public BigDecimal getValorInicial() {
    return valorInicial;
  }

  public void setValorInicial(BigDecimal valorInicial) {
    this.valorInicial = valorInicial;
  }

  public BigDecimal getValorFinal() {
    return valorFinal;
  }

  public void setValorFinal(BigDecimal valorFinal) {
    this.valorFinal = valorFinal;
  }

  public LocalDate getAtivacaoInicial() {
    return ativacaoInicial;
  }

  public void setAtivacaoInicial(LocalDate ativacaoInicial) {
    this.ativacaoInicial = ativacaoInicial;
  }

  public LocalDate getAtivacaoFinal() {
    return ativacaoFinal;
  }

  public void setAtivacaoFinal(LocalDate ativacaoFinal) {
    this.ativacaoFinal = ativacaoFinal;
  }

  public LocalDate getFidelidadeInicial() {
    return fidelidadeInicial;
  }

  public void setFidelidadeInicial(LocalDate fidelidadeInicial) {
    this.fidelidadeInicial = fidelidadeInicial;
  }

  public LocalDate getFidelidadeFinal() {
    return fidelidadeFinal;
  }

  public void setFidelidadeFinal(LocalDate fidelidadeFinal) {
    this.fidelidadeFinal = fidelidadeFinal;
  }

  public Set<ClienteClassificacao> getClassificacao() {
    return classificacao;
  }

  public void setClassificacao(Set<ClienteClassificacao> classificacao) {
    this.classificacao = classificacao;
  }

  public Integer getTempoMedioInicio() {
    return tempoMedioInicio;
  }

  public void setTempoMedioInicio(Integer tempoMedioInicio) {
    this.tempoMedioInicio = tempoMedioInicio;
  }

  public Integer getTempoMedioFinal() {
    return tempoMedioFinal;
  }

  public void setTempoMedioFinal(Integer tempoMedioFinal) {
    this.tempoMedioFinal = tempoMedioFinal;
  }

  public Set<Equipe> getEquipes() {
    return equipes;
  }

  public void setEquipes(Set<Equipe> equipes) {
    this.equipes = equipes;
  }

  public String getTemWhats() {
    return temWhats;
  }

  public void setTemWhats(String temWhats) {
    this.temWhats = temWhats;
  }

  public Set<String> getDdds() {
    return ddds;
  }

  public void setDdds(Set<String> ddds) {
    this.ddds = ddds;
  }

  public TagOptionEnum getTagOptionEnum() {
    return tagOptionEnum;
  }

  public void setTagOptionEnum(TagOptionEnum tagOptionEnum) {
    this.tagOptionEnum = tagOptionEnum;
  }
}
