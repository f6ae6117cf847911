/*
 * Holds one order's row for the production panel as flat, display-ready values: order numbers,
 * client, stage name, users, stage origin, WhatsApp attendance data and SLA figures. It is read
 * through JPA as an entity keyed by id, so each field is expected as a column of the same name. An
 * instance is filled in one of two ways: by calling setters field by field, or by convert, which
 * copies a fixed subset from a Pedido. Fields that convert does not touch keep whatever value they
 * already had.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.LeadTypeEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Being an entity, the class needs the no-argument constructor below for JPA to build instances.
 * Each new non-transient field becomes an expected column.
 */
@Entity
public class ProducaoPedidoDTO implements Serializable{
	
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Within one persistence context, rows sharing the same id resolve to a single instance, so id
	 * must be unique per order row.
	 */
	@Id
	private Long id;

	private String numeroPedido;

	private String cpfCnpj;

	private String nomeCliente;

	/**
	 * Filled by convert from the order's update timestamp, while dataHoraUltimaMov below is only
	 * filled through its setter.
	 */
	private LocalDateTime dataHoraAtualizacao;
	
	private LocalDateTime dataHoraUltimaMov;

	private LocalDate dataCadastro;
	
	/**
	 * Carries the name of the order's current stage (pedidoEtapa), not a separate status entity.
	 */
	private String nomeStatus;
	
	private String nomeUsuario;
	
	private String nomeUsuarioAdm;
	
	private String numeroPedidoVinculado;
	
	private String numeroPedidoOrigem;
	
	private String numeroSimulacao;
	
	private String numeroCotacao;
	
	private String tags;
	
	private String loginOperadora;
	
	private String complementos;

	private LocalDate dataRetornoFuturo;
	
	private Long pedidoEtapaId;
	
	private String notasFiscais;
	
	/**
	 * Unlike the Boolean fields, whatsappFechado is a primitive, so it starts as false and can
	 * never be null.
	 */
	private Long whatsappAtendimentoId;
	private String whatsappNumero;
	private String whatsappNome;
	private boolean whatsappFechado;
	private String whatsUltimaMensagem;
	private String whatsappEscolhaTipo;
	private Boolean whatsLida;
	private String whatsLogin;
	
	private String pedidoCategoria;
	private String pedidoSubCategoria;
	private Boolean atualizaDataReferencia;

	/**
	 * EnumType.STRING stores the constant name, so renaming a PedidoTipoEnum constant makes stored
	 * values for the old name unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private PedidoTipoEnum pedidoTipo;

	/**
	 * Also stored by constant name, with the same renaming rule for LeadTypeEnum.
	 */
	@Enumerated(EnumType.STRING)
	private LeadTypeEnum leadSistema;
	
	private String nomeEtapaOrigem;
	
	private Long pedidoOrigemId;
	
	private String nomeOrigem;

	private String loginUsuario;

	private String equipeUsuario; 

	private String tagUsuario;
	
	/**
	 * etapaSlaDias and slaHoras are plain integers with no unit conversion here, and tempo is a
	 * preformatted string, so callers must produce all three.
	 */
	private Integer etapaSlaDias;

	private String tempo;
	
	private Integer slaHoras;
	
	private Boolean editavel;

	/**
	 * Sets only the id; every other field stays null, and whatsappFechado stays false.
	 */
	public ProducaoPedidoDTO(Long id) {
		this.id = id;
	}
	
	/**
	 * Required by JPA to instantiate the entity before populating it.
	 */
	public ProducaoPedidoDTO() {
    }

	/**
	 * Copies eleven values from the given order into this same instance and returns this, so calls
	 * can be chained, for example new ProducaoPedidoDTO().convert(p). A null pedido throws
	 * NullPointerException on the first line. Fields such as cpfCnpj, pedidoEtapaId and all
	 * WhatsApp data are left untouched, so reusing an instance keeps their old values.
	 */
	public ProducaoPedidoDTO convert(Pedido pedido){
		this.setId(pedido.getId());
		this.setDataCadastro(pedido.getDataCadastro());
		this.setDataHoraAtualizacao(pedido.getDataHoraAtualizacao());
		// Each navigation such as cliente, estruturaUsuario then usuario, and pedidoEtapa must be
		// non-null, or a NullPointerException stops the copy partway. The fields already set keep
		// their new values.
		this.setNomeCliente(pedido.getCliente().getNome());
		this.setNomeUsuario(pedido.getEstruturaUsuario().getUsuario().getNome());
		// Only the stage name is copied; pedidoEtapaId is not set here, so it still needs its
		// setter.
		this.setNomeStatus(pedido.getPedidoEtapa().getNome());
		this.setNumeroPedido(pedido.getNumero());
		this.setNumeroPedidoOrigem(pedido.getNumeroPedidoOrigem());
		this.setNumeroPedidoVinculado(pedido.getNumeroPedidoVinculado());
		this.setDataRetornoFuturo(pedido.getDataRetornoFuturo());
		this.setNotasFiscais(pedido.getNotasFiscais());
		return this;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(String numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public LocalDate getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(LocalDate dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public String getNomeStatus() {
		return nomeStatus;
	}

	public void setNomeStatus(String nomeStatus) {
		this.nomeStatus = nomeStatus;
	}

	public String getNomeUsuario() {
		return nomeUsuario;
	}

	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	public String getNomeUsuarioAdm() {
		return nomeUsuarioAdm;
	}

	public void setNomeUsuarioAdm(String nomeUsuarioAdm) {
		this.nomeUsuarioAdm = nomeUsuarioAdm;
	}
	
	public String getNumeroPedidoVinculado() {
		return numeroPedidoVinculado;
	}

	public void setNumeroPedidoVinculado(String numeroPedidoVinculado) {
		this.numeroPedidoVinculado = numeroPedidoVinculado;
	}

	public String getNumeroPedidoOrigem() {
		return numeroPedidoOrigem;
	}

	public void setNumeroPedidoOrigem(String numeroPedidoOrigem) {
		this.numeroPedidoOrigem = numeroPedidoOrigem;
	}
	
	
	
	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getLoginOperadora() {
		return loginOperadora;
	}

	public void setLoginOperadora(String loginOperadora) {
		this.loginOperadora = loginOperadora;
	}

	public String getComplementos() {
		return complementos;
	}

	public void setComplementos(String complementos) {
		this.complementos = complementos;
	}
	
	public LeadTypeEnum getLeadSistema() {
		return leadSistema;
	}

	public void setLeadSistema(LeadTypeEnum leadSistema) {
		this.leadSistema = leadSistema;
	}

	public LocalDate getDataRetornoFuturo() {
		return dataRetornoFuturo;
	}

	public void setDataRetornoFuturo(LocalDate dataRetornoFuturo) {
		this.dataRetornoFuturo = dataRetornoFuturo;
	}

	public Long getPedidoEtapaId() {
		return pedidoEtapaId;
	}

	public void setPedidoEtapaId(Long pedidoEtapaId) {
		this.pedidoEtapaId = pedidoEtapaId;
	}
	
	public PedidoTipoEnum getPedidoTipo() {
		return pedidoTipo;
	}

	public void setPedidoTipo(PedidoTipoEnum pedidoTipo) {
		this.pedidoTipo = pedidoTipo;
	}

	public String getNotasFiscais() {
		return notasFiscais;
	}

	public void setNotasFiscais(String notasFiscais) {
		this.notasFiscais = notasFiscais;
	}

	public String getNomeEtapaOrigem() {
		return nomeEtapaOrigem;
	}

	public void setNomeEtapaOrigem(String nomeEtapaOrigem) {
		this.nomeEtapaOrigem = nomeEtapaOrigem;
	}

	public Long getPedidoOrigemId() {
		return pedidoOrigemId;
	}

	public void setPedidoOrigemId(Long pedidoOrigemId) {
		this.pedidoOrigemId = pedidoOrigemId;
	}

	public String getNomeOrigem() {
		return nomeOrigem;
	}

	public void setNomeOrigem(String nomeOrigem) {
		this.nomeOrigem = nomeOrigem;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

	public String getEquipeUsuario() {
		return equipeUsuario;
	}

	public void setEquipeUsuario(String equipeUsuario) {
		this.equipeUsuario = equipeUsuario;
	}

	public String getTagUsuario() {
		return tagUsuario;
	}

	public void setTagUsuario(String tagUsuario) {
		this.tagUsuario = tagUsuario;
	}

	public Integer getEtapaSlaDias() {
		return etapaSlaDias;
	}

	public void setEtapaSlaDias(Integer etapaSlaDias) {
		this.etapaSlaDias = etapaSlaDias;
	}

	public LocalDateTime getDataHoraUltimaMov() {
		return dataHoraUltimaMov;
	}

	public void setDataHoraUltimaMov(LocalDateTime dataHoraUltimaMov) {
		this.dataHoraUltimaMov = dataHoraUltimaMov;
	}

	public String getTempo() {
		return tempo;
	}

	public void setTempo(String tempo) {
		this.tempo = tempo;
	}

	public Integer getSlaHoras() {
		return slaHoras;
	}

	public void setSlaHoras(Integer slaHoras) {
		this.slaHoras = slaHoras;
	}

	public String getWhatsappNumero() {
		return whatsappNumero;
	}

	public void setWhatsappNumero(String whatsappNumero) {
		this.whatsappNumero = whatsappNumero;
	}

	public String getWhatsappNome() {
		return whatsappNome;
	}

	public void setWhatsappNome(String whatsappNome) {
		this.whatsappNome = whatsappNome;
	}

	/**
	 * Named with the is prefix because the field is a primitive boolean; bean tooling still
	 * exposes the property as whatsappFechado.
	 */
	public boolean isWhatsappFechado() {
		return whatsappFechado;
	}

	public void setWhatsappFechado(boolean whatsappFechado) {
		this.whatsappFechado = whatsappFechado;
	}

	public Long getWhatsappAtendimentoId() {
		return whatsappAtendimentoId;
	}

	public void setWhatsappAtendimentoId(Long whatsappAtendimentoId) {
		this.whatsappAtendimentoId = whatsappAtendimentoId;
	}

	/**
	 * May return null when editability was never set, so callers that unbox it must check for null
	 * first.
	 */
	public Boolean getEditavel() {
		return editavel;
	}

	public void setEditavel(Boolean editavel) {
		this.editavel = editavel;
	}

	public String getNumeroSimulacao() {
		return numeroSimulacao;
	}

	public void setNumeroSimulacao(String numeroSimulacao) {
		this.numeroSimulacao = numeroSimulacao;
	}

	public String getNumeroCotacao() {
		return numeroCotacao;
	}

	public void setNumeroCotacao(String numeroCotacao) {
		this.numeroCotacao = numeroCotacao;
	}

	public String getPedidoCategoria() {
		return pedidoCategoria;
	}

	public void setPedidoCategoria(String pedidoCategoria) {
		this.pedidoCategoria = pedidoCategoria;
	}

	public String getPedidoSubCategoria() {
		return pedidoSubCategoria;
	}

	public void setPedidoSubCategoria(String pedidoSubCategoria) {
		this.pedidoSubCategoria = pedidoSubCategoria;
	}

	/**
	 * Nullable like the other Boolean flags. Null means the value was never set, which is distinct
	 * from false.
	 */
	public Boolean getAtualizaDataReferencia() {
		return atualizaDataReferencia;
	}

	public void setAtualizaDataReferencia(Boolean atualizaDataReferencia) {
		this.atualizaDataReferencia = atualizaDataReferencia;
	}

	public String getWhatsUltimaMensagem() {
		return whatsUltimaMensagem;
	}

	public void setWhatsUltimaMensagem(String whatsUltimaMensagem) {
		this.whatsUltimaMensagem = whatsUltimaMensagem;
	}

	/**
	 * Null means read state unknown, unlike whatsappFechado, which defaults to false.
	 */
	public Boolean getWhatsLida() {
		return whatsLida;
	}

	public void setWhatsLida(Boolean whatsLida) {
		this.whatsLida = whatsLida;
	}
	
	public String getWhatsappEscolhaTipo() {
		return whatsappEscolhaTipo;
	}

	public void setWhatsappEscolhaTipo(String whatsappEscolhaTipo) {
		this.whatsappEscolhaTipo = whatsappEscolhaTipo;
	}

	/**
	 * Like every other WhatsApp field, this one is only set through its setter and never by
	 * convert.
	 */
	public String getWhatsLogin() {
		return whatsLogin;
	}

	public void setWhatsLogin(String whatsLogin) {
		this.whatsLogin = whatsLogin;
	}
}
