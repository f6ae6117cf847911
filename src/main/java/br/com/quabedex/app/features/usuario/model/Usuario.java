/*
 * JPA entity for application logins. It holds identity, contact and address data, documents,
 * access flags, balances, pay figures, dates, preferences and an optional WhatsAppConta link. The
 * no-arg constructor serves JPA, and the id constructor builds a reference that carries only the
 * key. Bean Validation requires nome, login, email and perfil, login is declared unique, and
 * Hibernate updates only the columns that changed.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.dto.UsuarioTemaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A login of the system (table usuario). Property names match UsuarioDTO, which copies into it by name.
 */
@Entity
@DynamicUpdate
public class Usuario implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column assigns this on insert, so it is null on new instances built
	 * with the no-arg constructor.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	private String nome;

	/**
	 * In a schema generated from this mapping, the column gets a unique constraint, so a second
	 * row with the same login fails on insert or update. NotNull is enforced by Bean Validation
	 * when validation runs.
	 */
	@NotNull
	@Column(unique = true)
	private String login;

	private String senha;

	@NotNull
	private String email;

	private String emailAlternativo;

	private String celular;

	private String celularAlternativo;

	/**
	 * Mapped to TEXT so the value is not capped by the default varchar length that plain String
	 * columns get.
	 */
	@Column(columnDefinition = "TEXT")
	private String tags;

	private String urlBi;

	private String cpf;

	private String rg;

	private String ipFixo;

	private String ramal;

	private String tokenIntegration;

	private String secretCode;

	private String enotasClientId;

	private String cep;

	private String logradouro;

	private String numero;

	private String compl;

	private String bairro;

	private String cidade;

	private String estado;

	/**
	 * Primitive booleans, so new instances start at false, and a null in these columns cannot be
	 * loaded into them.
	 */
	private boolean master;

	private boolean sessaoUnica;

	private boolean confirmado;

	/**
	 * Nullable BigDecimal amounts with no declared precision or scale, so those follow the
	 * provider defaults. Callers must handle null before doing arithmetic.
	 */
	private BigDecimal saldo;

	private BigDecimal saldoCreditos;

	private BigDecimal salario;

	private BigDecimal ajudaCusto;

	private BigDecimal valeRefeicao;

	/**
	 * Date-only values. ultimoLogin and dataHoraAtualizacao below also keep the time of day.
	 */
	private LocalDate dataCadastro;

	private LocalDate dataAdmissao;

	private LocalDateTime ultimoLogin;

	private LocalDateTime dataHoraAtualizacao;

	/**
	 * Required, and stored as the constant name, so renaming a UsuarioPerfilEnum constant breaks
	 * reading existing rows that hold the old name.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private UsuarioPerfilEnum perfil;

	/**
	 * Also stored by constant name but optional. No default is set here, so it is null until
	 * assigned.
	 */
	@Enumerated(EnumType.STRING)
	private UsuarioTemaEnum tema;

	@Enumerated(EnumType.STRING)
	private PedidoTipoEnum tipoPedidoDefault;

	/**
	 * Wrapper Booleans, so each can be null, true or false. Unlike notificacaoNaView, they get no
	 * initial value.
	 */
	private Boolean recebeNotificacaoWhats;

	private Boolean vendedor;

	private Boolean travaQrcode;

	/**
	 * Starts at false for new instances; MainLayout unboxes it on each broadcast.
	 */
	private Boolean notificacaoNaView = false;

	private Boolean informativoComHierarquia;

	/**
	 * Optional many-to-one with the default eager fetch, so loading a Usuario also fetches this
	 * account when one is set.
	 */
	@ManyToOne
	private WhatsAppConta whatsappConta;

	/**
	 * Needed by JPA to instantiate the entity when it loads rows.
	 */
	public Usuario() {
	}

	/**
	 * Builds an instance that holds only the key, for example new Usuario(5L) to point another
	 * entity's association at user 5. Its other fields stay null or false, so it carries no user
	 * data.
	 */
	public Usuario(Long id) {
		this.id = id;
	}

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

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmailAlternativo() {
		return emailAlternativo;
	}

	public void setEmailAlternativo(String emailAlternativo) {
		this.emailAlternativo = emailAlternativo;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public String getCelularAlternativo() {
		return celularAlternativo;
	}

	public void setCelularAlternativo(String celularAlternativo) {
		this.celularAlternativo = celularAlternativo;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getUrlBi() {
		return urlBi;
	}

	public void setUrlBi(String urlBi) {
		this.urlBi = urlBi;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getRg() {
		return rg;
	}

	public void setRg(String rg) {
		this.rg = rg;
	}

	public String getIpFixo() {
		return ipFixo;
	}

	public void setIpFixo(String ipFixo) {
		this.ipFixo = ipFixo;
	}

	public String getRamal() {
		return ramal;
	}

	public void setRamal(String ramal) {
		this.ramal = ramal;
	}

	public String getTokenIntegration() {
		return tokenIntegration;
	}

	public void setTokenIntegration(String tokenIntegration) {
		this.tokenIntegration = tokenIntegration;
	}

	public String getSecretCode() {
		return secretCode;
	}

	public void setSecretCode(String secretCode) {
		this.secretCode = secretCode;
	}

	public String getEnotasClientId() {
		return enotasClientId;
	}

	public void setEnotasClientId(String enotasClientId) {
		this.enotasClientId = enotasClientId;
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

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean isSessaoUnica() {
		return sessaoUnica;
	}

	public void setSessaoUnica(boolean sessaoUnica) {
		this.sessaoUnica = sessaoUnica;
	}

	public boolean isConfirmado() {
		return confirmado;
	}

	public void setConfirmado(boolean confirmado) {
		this.confirmado = confirmado;
	}

	public BigDecimal getSaldo() {
		return saldo;
	}

	public void setSaldo(BigDecimal saldo) {
		this.saldo = saldo;
	}

	public BigDecimal getSaldoCreditos() {
		return saldoCreditos;
	}

	public void setSaldoCreditos(BigDecimal saldoCreditos) {
		this.saldoCreditos = saldoCreditos;
	}

	public BigDecimal getSalario() {
		return salario;
	}

	public void setSalario(BigDecimal salario) {
		this.salario = salario;
	}

	public BigDecimal getAjudaCusto() {
		return ajudaCusto;
	}

	public void setAjudaCusto(BigDecimal ajudaCusto) {
		this.ajudaCusto = ajudaCusto;
	}

	public BigDecimal getValeRefeicao() {
		return valeRefeicao;
	}

	public void setValeRefeicao(BigDecimal valeRefeicao) {
		this.valeRefeicao = valeRefeicao;
	}

	public LocalDate getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(LocalDate dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public LocalDate getDataAdmissao() {
		return dataAdmissao;
	}

	public void setDataAdmissao(LocalDate dataAdmissao) {
		this.dataAdmissao = dataAdmissao;
	}

	public LocalDateTime getUltimoLogin() {
		return ultimoLogin;
	}

	public void setUltimoLogin(LocalDateTime ultimoLogin) {
		this.ultimoLogin = ultimoLogin;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public UsuarioPerfilEnum getPerfil() {
		return perfil;
	}

	public void setPerfil(UsuarioPerfilEnum perfil) {
		this.perfil = perfil;
	}

	public UsuarioTemaEnum getTema() {
		return tema;
	}

	public void setTema(UsuarioTemaEnum tema) {
		this.tema = tema;
	}

	public PedidoTipoEnum getTipoPedidoDefault() {
		return tipoPedidoDefault;
	}

	public void setTipoPedidoDefault(PedidoTipoEnum tipoPedidoDefault) {
		this.tipoPedidoDefault = tipoPedidoDefault;
	}

	public Boolean getRecebeNotificacaoWhats() {
		return recebeNotificacaoWhats;
	}

	public void setRecebeNotificacaoWhats(Boolean recebeNotificacaoWhats) {
		this.recebeNotificacaoWhats = recebeNotificacaoWhats;
	}

	public Boolean getVendedor() {
		return vendedor;
	}

	public void setVendedor(Boolean vendedor) {
		this.vendedor = vendedor;
	}

	public Boolean getTravaQrcode() {
		return travaQrcode;
	}

	public void setTravaQrcode(Boolean travaQrcode) {
		this.travaQrcode = travaQrcode;
	}

	/**
	 * Can still return null despite the false initializer, either when null is set here or when a
	 * loaded row has null in this column.
	 */
	public Boolean getNotificacaoNaView() {
		return notificacaoNaView;
	}

	public void setNotificacaoNaView(Boolean notificacaoNaView) {
		this.notificacaoNaView = notificacaoNaView;
	}

	public Boolean getInformativoComHierarquia() {
		return informativoComHierarquia;
	}

	public void setInformativoComHierarquia(Boolean informativoComHierarquia) {
		this.informativoComHierarquia = informativoComHierarquia;
	}

	public WhatsAppConta getWhatsappConta() {
		return whatsappConta;
	}

	public void setWhatsappConta(WhatsAppConta whatsappConta) {
		this.whatsappConta = whatsappConta;
	}

}
