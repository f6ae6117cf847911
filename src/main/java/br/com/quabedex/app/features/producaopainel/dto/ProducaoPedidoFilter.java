/*
 * Holds the filter criteria for pedidos as a mutable, serializable bean: an Estrutura, sets of ids
 * and strings, date ranges, Boolean flags and enum choices. Callers build it through one of three
 * constructors, which fill different subsets of fields, and then adjust it with setters. Fields
 * that no constructor sets stay at their Java defaults unless a setter fills them. A few getters
 * return an empty string or a fresh empty set in place of null, and the rest return the stored
 * value as is.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.dto.PedidoSlaENUM;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;
import br.com.quabedex.app.features.pedido.model.PedidoCategoria;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.model.PedidoSubCategoria;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.shared.model.CnpjCpfEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

public class ProducaoPedidoFilter implements Serializable {

	/**
	 * Fixed serialization version, so serialized instances still load after fields are added or
	 * removed, with missing fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Primitive, so it starts false rather than null, unlike the Boolean flags below; no
	 * constructor sets it, only setKanban.
	 */
	private boolean kanban;

	//DADOS DO FILTRO
	private Estrutura estrutura;
	/**
	 * Only the long and short multi-argument constructors set this; the Estrutura-only constructor
	 * leaves it null.
	 */
	private Set<Long> hierarquia;
	private String filterNomeCliente;
	private Set<String> filterNumeroPedido;
	private Set<String> filterNumeroVinculado;
	private Set<String> filterCotacao;
	private Set<String> filterSimulacao;
	private Set<String> filterCnpj;
	private Set<Long> filterPedidoEtapa;
	private Set<Long> filterEquipes;
	private Set<Long> filterSenhas;
	private PedidoOrigem pedidoOrigem;
	private LocalDate dataInicialCadastro;
	/**
	 * End of the cadastro range that pairs with dataInicialCadastro; nothing here checks that the
	 * start comes before the end.
	 */
	private LocalDate dataFinalCadatro;
	private LocalDate dataInicialAtualizacao;
	private LocalDate dataFinalAtualizacao;
	private Set<PedidoTags> tags;
	private Set<UsuarioTag> usuarioTags;
	private Boolean naoVinculado;
	private Boolean retornoFuturo;
	/**
	 * The initializer runs before every constructor body, so the first and third constructors keep
	 * true, while the long constructor overwrites it with its argument, even null.
	 */
	private Boolean considerarDatas = true;
	private PedidoTipoEnum pedidoTipo;
	private LocalDate dataNotificacao;
	private PedidoSlaENUM pedidoSlaENUM;
	/**
	 * From here down, apart from tagOptionEnum's neighbours already listed, these fields have no
	 * constructor parameter and are filled only through their setters.
	 */
	private ProducaoFilterEtapaEnum producaoFilterEtapaEnum;
	private LocalDateTime dataHoraUltimaCarga;
	private TagOptionEnum tagOptionEnum;
	private PedidoCategoria pedidoCategoria;
	private PedidoSubCategoria pedidoSubCategoria;
	private CnpjCpfEnum cpfCnpjEnum;
	private Boolean somenteComAtendimento;
	private String numeroWhats;
	private String nomeWhats;
	
	/**
	 * Sets estrutura and starts the numero pedido, numero vinculado and cnpj sets empty, so their
	 * getters return mutable non-null sets that callers can add to directly; every other set stays
	 * null.
	 */
	public ProducaoPedidoFilter(Estrutura estrutura) {
		this.estrutura = estrutura;
		this.filterNumeroPedido = new HashSet<String>();
		this.filterNumeroVinculado = new HashSet<String>();
		this.filterCnpj= new HashSet<String>();
	}

	/**
	 * Assigns each argument as given, null included, and keeps the caller's set references, so
	 * later changes to a passed set show through this filter; retornoFuturo, pedidoSlaENUM and the
	 * fields without parameters stay unset.
	 */
	public ProducaoPedidoFilter(Estrutura estrutura, Set<Long> filterEquipes, Set<Long> hierarquia, String filterNomeCliente,
			Set<String> filterNumeroPedido, Set<String> filterNumeroVinculado, Set<String> filterCnpj, Set<Long> filterPedidoEtapa, Set<Long> filterSenhas,
			PedidoOrigem pedidoOrigem, LocalDate dataInicialCadastro, LocalDate dataFinalCadatro,
			LocalDate dataInicialAtualizacao, LocalDate dataFinalAtualizacao, Set<PedidoTags> tags, Boolean naoVinculado, Boolean considerarDatas, PedidoTipoEnum pedidoTipo,
			Set<UsuarioTag> usuarioTags, LocalDate dataNotificacao) {
		super();
		this.estrutura = estrutura;
		this.dataNotificacao= dataNotificacao;
		this.filterEquipes = filterEquipes;
		this.pedidoTipo = pedidoTipo;
		this.hierarquia = hierarquia;
		this.filterNomeCliente = filterNomeCliente;
		this.filterNumeroPedido = filterNumeroPedido;
		this.filterNumeroVinculado= filterNumeroVinculado;
		this.filterCnpj= filterCnpj;
		this.filterPedidoEtapa = filterPedidoEtapa;
		this.filterSenhas= filterSenhas;
		this.pedidoOrigem = pedidoOrigem;
		this.dataInicialCadastro = dataInicialCadastro;
		this.dataFinalCadatro = dataFinalCadatro;
		this.dataInicialAtualizacao = dataInicialAtualizacao;
		this.dataFinalAtualizacao = dataFinalAtualizacao;
		this.tags = tags;
		this.naoVinculado = naoVinculado;
		this.considerarDatas= considerarDatas;
		this.usuarioTags= usuarioTags;
	}
	
	/**
	 * Forces naoVinculado to false and creates empty numero pedido and numero vinculado sets,
	 * while filterSenhas, pedidoOrigem and all cadastro and atualizacao dates stay null.
	 */
	public ProducaoPedidoFilter(Estrutura estrutura, Set<Long> filterEquipes, Set<Long> hierarquia, 
			Set<Long> filterPedidoEtapa, Set<String> filterCnpj, Set<PedidoTags> tags, PedidoTipoEnum pedidoTipo, 
			Set<UsuarioTag> usuarioTags, String filterNomeCliente, LocalDate dataNotificacao, PedidoSlaENUM pedidoSlaENUM) {
		super();
		this.pedidoSlaENUM= pedidoSlaENUM;
		this.dataNotificacao= dataNotificacao;
		this.filterNomeCliente = filterNomeCliente;
		this.estrutura = estrutura;
		this.filterEquipes = filterEquipes;
		this.pedidoTipo = pedidoTipo;
		this.hierarquia = hierarquia;
		this.filterNumeroPedido = new HashSet<String>();
		this.filterCnpj= filterCnpj;
		this.filterPedidoEtapa = filterPedidoEtapa;
		this.naoVinculado = false;
		this.tags = tags;
		this.usuarioTags= usuarioTags;
		this.filterNumeroVinculado= new HashSet<String>();
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public Set<Long> getHierarquia() {
		return hierarquia;
	}

	public void setHierarquia(Set<Long> hierarquia) {
		this.hierarquia = hierarquia;
	}

	public String getFilterNomeCliente() {
		// Gives "" for null so callers can test or trim the name without a null check; the field
		// itself still holds null.
		return filterNomeCliente != null ? this.filterNomeCliente : "";
	}

	public void setFilterNomeCliente(String filterNomeCliente) {
		this.filterNomeCliente = filterNomeCliente;
	}

	public Set<String> getFilterNumeroPedido() {
		// Unlike getFilterCnpj this has no empty default and returns null when the long
		// constructor got null.
		return filterNumeroPedido;
	}

	public void setFilterNumeroPedido(Set<String> filterNumeroPedido) {
		this.filterNumeroPedido = filterNumeroPedido;
	}

	public Set<String> getFilterCnpj() {
		// When the field is null this builds a new empty set on each call without storing it, so
		// adding to the result is lost; for example, getFilterCnpj().add("x") on a null field
		// leaves the field null, and setFilterCnpj must be used instead.
		return this.filterCnpj == null ?  new HashSet<String>()   : filterCnpj ;
	}

	public void setFilterCnpj(Set<String> filterCnpj) {
		this.filterCnpj = filterCnpj;
	}

	public Set<Long> getFilterPedidoEtapa() {
		// Same null handling as getFilterCnpj: a fresh unstored empty set each call, so additions
		// to it do not persist.
		return this.filterPedidoEtapa == null ? new HashSet<Long>() : filterPedidoEtapa;
	}

	public void setFilterPedidoEtapa(Set<Long> filterPedidoEtapa) {
		this.filterPedidoEtapa = filterPedidoEtapa;
	}

	public PedidoOrigem getPedidoOrigem() {
		return pedidoOrigem;
	}

	public void setPedidoOrigem(PedidoOrigem pedidoOrigem) {
		this.pedidoOrigem = pedidoOrigem;
	}

	public LocalDate getDataInicialCadastro() {
		return dataInicialCadastro;
	}

	public void setDataInicialCadastro(LocalDate dataInicialCadastro) {
		this.dataInicialCadastro = dataInicialCadastro;
	}

	public LocalDate getDataFinalCadatro() {
		return dataFinalCadatro;
	}

	public void setDataFinalCadatro(LocalDate dataFinalCadatro) {
		this.dataFinalCadatro = dataFinalCadatro;
	}

	public LocalDate getDataInicialAtualizacao() {
		return dataInicialAtualizacao;
	}

	public void setDataInicialAtualizacao(LocalDate dataInicialAtualizacao) {
		this.dataInicialAtualizacao = dataInicialAtualizacao;
	}

	public LocalDate getDataFinalAtualizacao() {
		return dataFinalAtualizacao;
	}

	public void setDataFinalAtualizacao(LocalDate dataFinalAtualizacao) {
		this.dataFinalAtualizacao = dataFinalAtualizacao;
	}

	public Set<PedidoTags> getTags() {
		return tags;
	}

	public void setTags(Set<PedidoTags> tags) {
		this.tags = tags;
	}

	public Boolean getNaoVinculado() {
		// Can be null after the Estrutura-only constructor, false after the third one, or any
		// passed value after the long one, so callers should treat null as a separate case.
		return naoVinculado;
	}

	public void setNaoVinculado(Boolean naoVinculado) {
		this.naoVinculado = naoVinculado;
	}

	public Boolean getRetornoFuturo() {
		return retornoFuturo;
	}

	public void setRetornoFuturo(Boolean retornoFuturo) {
		this.retornoFuturo = retornoFuturo;
	}
	public Set<Long> getFilterSenhas() {
		return filterSenhas;
	}

	public void setFilterSenhas(Set<Long> filterSenhas) {
		this.filterSenhas = filterSenhas;
	}

	public Boolean getConsiderarDatas() {
		return considerarDatas;
	}

	public void setConsiderarDatas(Boolean considerarDatas) {
		this.considerarDatas = considerarDatas;
	}

	public PedidoTipoEnum getPedidoTipo() {
		return pedidoTipo;
	}

	public void setPedidoTipo(PedidoTipoEnum pedidoTipo) {
		this.pedidoTipo = pedidoTipo;
	}

	public Set<Long> getFilterEquipes() {
		return filterEquipes;
	}

	public void setFilterEquipes(Set<Long> filterEquipes) {
		this.filterEquipes = filterEquipes;
	}

	public Set<UsuarioTag> getUsuarioTags() {
		// Returns a fresh unstored empty set when the field is null, so callers can iterate
		// without a null check but cannot add tags through the result.
		return this.usuarioTags == null ? new HashSet<UsuarioTag>() :  usuarioTags;
	}

	public void setUsuarioTags(Set<UsuarioTag> usuarioTags) {
		this.usuarioTags = usuarioTags;
	}

	public LocalDate getDataNotificacao() {
		return dataNotificacao;
	}

	public void setDataNotificacao(LocalDate dataNotificacao) {
		this.dataNotificacao = dataNotificacao;
	}

	public Set<String> getFilterNumeroVinculado() {
		return filterNumeroVinculado;
	}

	public void setFilterNumeroVinculado(Set<String> filterNumeroVinculado) {
		this.filterNumeroVinculado = filterNumeroVinculado;
	}

	public PedidoSlaENUM getPedidoSlaENUM() {
		return pedidoSlaENUM;
	}

	public void setPedidoSlaENUM(PedidoSlaENUM pedidoSlaENUM) {
		this.pedidoSlaENUM = pedidoSlaENUM;
	}

	public ProducaoFilterEtapaEnum getProducaoFilterEtapaEnum() {
		return producaoFilterEtapaEnum;
	}

	public void setProducaoFilterEtapaEnum(ProducaoFilterEtapaEnum producaoFilterEtapaEnum) {
		this.producaoFilterEtapaEnum = producaoFilterEtapaEnum;
	}

	/**
	 * Named isKanban instead of getKanban because the field is a primitive boolean, following the
	 * JavaBeans rule.
	 */
	public boolean isKanban() {
		return kanban;
	}

	public void setKanban(boolean kanban) {
		this.kanban = kanban;
	}

	/**
	 * Timestamp with a time of day, unlike the LocalDate range fields; only setDataHoraUltimaCarga
	 * fills it.
	 */
	public LocalDateTime getDataHoraUltimaCarga() {
		return dataHoraUltimaCarga;
	}

	public void setDataHoraUltimaCarga(LocalDateTime dataHoraUltimaCarga) {
		this.dataHoraUltimaCarga = dataHoraUltimaCarga;
	}

	public TagOptionEnum getTagOptionEnum() {
		return tagOptionEnum;
	}

	public void setTagOptionEnum(TagOptionEnum tagOptionEnum) {
		this.tagOptionEnum = tagOptionEnum;
	}

	public PedidoCategoria getPedidoCategoria() {
		return pedidoCategoria;
	}

	public void setPedidoCategoria(PedidoCategoria pedidoCategoria) {
		this.pedidoCategoria = pedidoCategoria;
	}

	public PedidoSubCategoria getPedidoSubCategoria() {
		return pedidoSubCategoria;
	}

	public void setPedidoSubCategoria(PedidoSubCategoria pedidoSubCategoria) {
		this.pedidoSubCategoria = pedidoSubCategoria;
	}

	public Set<String> getFilterCotacao() {
		return filterCotacao;
	}

	public void setFilterCotacao(Set<String> filterCotacao) {
		this.filterCotacao = filterCotacao;
	}

	public Set<String> getFilterSimulacao() {
		return filterSimulacao;
	}

	public void setFilterSimulacao(Set<String> filterSimulacao) {
		this.filterSimulacao = filterSimulacao;
	}

	public CnpjCpfEnum getCpfCnpjEnum() {
		return cpfCnpjEnum;
	}

	public void setCpfCnpjEnum(CnpjCpfEnum cpfCnpjEnum) {
		this.cpfCnpjEnum = cpfCnpjEnum;
	}

	public Boolean getSomenteComAtendimento() {
		return somenteComAtendimento;
	}

	public void setSomenteComAtendimento(Boolean somenteComAtendimento) {
		this.somenteComAtendimento = somenteComAtendimento;
	}

	public String getNumeroWhats() {
		return numeroWhats;
	}

	public void setNumeroWhats(String numeroWhats) {
		this.numeroWhats = numeroWhats;
	}

	public String getNomeWhats() {
		return nomeWhats;
	}

	public void setNomeWhats(String nomeWhats) {
		this.nomeWhats = nomeWhats;
	}
	
	
	
}
