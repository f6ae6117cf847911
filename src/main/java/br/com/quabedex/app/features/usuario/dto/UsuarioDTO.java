/*
 * Holds one user's data as a serializable bean that is marked as a JPA entity keyed by id, with
 * Bean Validation rules on several fields. toUsuario builds a new Usuario by copying same-named
 * properties through the getters and setters below, leaving out the fields that exist only here.
 * Every other member is a plain accessor. A property can be copied only while it keeps a matching
 * getter and setter pair.
 */
package br.com.quabedex.app.features.usuario.dto;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import org.springframework.beans.BeanUtils;

@Entity
public class UsuarioDTO implements Serializable {
 	private static final long serialVersionUID = 1L;

	/**
	 * id is not in the ignore list of toUsuario, so a set id is carried into the new Usuario
	 * unchanged.
	 */
	@Id
	private Long id;

	@NotNull
	private String nome;
	
	@NotNull
	private String login;

	@NotNull
	private String email;
	
	private String emailAlternativo;

	/**
	 * master, estruturaUsuarioId, ativo, rules and nomeEquipe are never copied by toUsuario, even
	 * when set.
	 */
	private Boolean master;

	private String tags;
	

	private BigDecimal saldo;

	private LocalDate dataCadastro;

	private String celular;

	private String celularAlternativo;
	
	private Long estruturaUsuarioId;
	
	private Long whatsappContaId;

	@NotNull
	private Boolean ativo;

	private String rules;

	private String nomeEquipe;
	
	@Digits(integer=11, fraction=0)
	private String cpf;
	
	private String rg;
	
	/**
	 * Up to 9 integer and 2 fraction digits, so 123456789.99 passes and 1.234 fails; the same
	 * bounds apply to ajudaCusto and valeRefeicao.
	 */
	@Digits(integer=9, fraction=2)
	private BigDecimal salario;
	
	@Digits(integer=9, fraction=2)
	private BigDecimal ajudaCusto;
	
	@Digits(integer=9, fraction=2)
	private BigDecimal valeRefeicao;
	
	/**
	 * Stored as the constant's name, so renaming a UsuarioPerfilEnum constant breaks reading rows
	 * saved under the old name.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private UsuarioPerfilEnum perfil;
	
	private LocalDate dataAdmissao;
	
	private String tokenIntegration;
	
	private String urlBi;

	/**
	 * Primitive, so it defaults to false and is never null; its accessor is isSessaoUnica, which
	 * BeanUtils still reads as the property sessaoUnica.
	 */
	private boolean sessaoUnica;
	
	private String ipFixo;
	
	private String ramal;
	
	private Boolean recebeNotificacaoWhats;

	private Boolean vendedor;
	
	private Boolean travaQrcode;

	private Boolean notificacaoNaView;

	/**
	 * Copia os dados para um Usuario, exceto os campos que não pertencem a ele.
	 */
	public Usuario toUsuario() {
		Usuario usuario = new Usuario();
		// copyProperties pairs each getter here with a same-named, type-compatible setter on
		// Usuario and copies references, not deep copies. Listed names are skipped, so for example
		// ativo = true and nomeEquipe = "A" leave those Usuario values at whatever new Usuario()
		// set, while nome and id pass through.
		BeanUtils.copyProperties(this, usuario, new String[]{"master", "estruturaUsuarioId", "ativo","rules", "nomeEquipe"});
		return usuario;
	}

	// ------------------------------------------------------
	// GETTERS
	// ------------------------------------------------------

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getMaster() {
		return master;
	}

	public void setMaster(Boolean master) {
		this.master = master;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public LocalDate getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(LocalDate dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public Long getEstruturaUsuarioId() {
		return estruturaUsuarioId;
	}

	public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
		this.estruturaUsuarioId = estruturaUsuarioId;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public String getNomeEquipe() {
		return nomeEquipe;
	}

	public void setNomeEquipe(String nomeEquipe) {
		this.nomeEquipe = nomeEquipe;
	}

	public BigDecimal getSaldo() {
		return saldo;
	}

	public void setSaldo(BigDecimal saldo) {
		this.saldo = saldo;
	}

	public UsuarioPerfilEnum getPerfil() {
		return perfil;
	}

	public void setPerfil(UsuarioPerfilEnum perfil) {
		this.perfil = perfil;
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

	public LocalDate getDataAdmissao() {
		return dataAdmissao;
	}

	public void setDataAdmissao(LocalDate dataAdmissao) {
		this.dataAdmissao = dataAdmissao;
	}

	public String getTokenIntegration() {
		return tokenIntegration;
	}

	public void setTokenIntegration(String tokenIntegration) {
		this.tokenIntegration = tokenIntegration;
	}

	public String getUrlBi() {
		return urlBi;
	}

	public void setUrlBi(String urlBi) {
		this.urlBi = urlBi;
	}

	public String getEmailAlternativo() {
		return emailAlternativo;
	}

	public void setEmailAlternativo(String emailAlternativo) {
		this.emailAlternativo = emailAlternativo;
	}

	public String getCelularAlternativo() {
		return celularAlternativo;
	}

	public void setCelularAlternativo(String celularAlternativo) {
		this.celularAlternativo = celularAlternativo;
	}

	public boolean isSessaoUnica() {
		return sessaoUnica;
	}

	public void setSessaoUnica(boolean sessaoUnica) {
		this.sessaoUnica = sessaoUnica;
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


	/**
	 * Copied to Usuario only if Usuario declares a writable whatsappContaId of a compatible type;
	 * otherwise BeanUtils skips it without error.
	 */
	public Long getWhatsappContaId() {
		return whatsappContaId;
	}

	public void setWhatsappContaId(Long whatsappContaId) {
		this.whatsappContaId = whatsappContaId;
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

	public Boolean getNotificacaoNaView() {
		return notificacaoNaView;
	}

	public void setNotificacaoNaView(Boolean notificacaoNaView) {
		this.notificacaoNaView = notificacaoNaView;
	}
}
