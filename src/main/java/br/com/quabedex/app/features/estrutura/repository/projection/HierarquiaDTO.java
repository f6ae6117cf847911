/*
 * Flattened, read-only view of one user's place in a structure's hierarchy. It is keyed by the
 * EstruturaUsuario id and carries user, team, login, profile and rules fields. Rows come from the
 * eleven-argument constructor, whose argument order must match what query code supplies, or are
 * copied from a loaded EstruturaUsuario. The composite getters build display labels from these
 * fields.
 */
package br.com.quabedex.app.features.estrutura.repository.projection;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class HierarquiaDTO implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	@Id
	private Long estruturaUsuarioId;
	
	private Long usuarioId;
	
	private String usuarioNome;
	
	private String equipeNome;
	
	private String login;
	
	private String tags;
	
	private boolean ativo;
	
	private String perfil;
	
	private String email;
	
	private String celular;
	
	private String rules;
	
	private boolean master;
	
	public HierarquiaDTO() {
		super();
	}
	
	/**
	 * Arguments are positional, so reordering them breaks any caller that relies on this order.
	 * celular is not a parameter and stays null.
	 */
	public HierarquiaDTO(Long estruturaUsuarioId, 
			             Long usuarioId, 
			             String usuarioNome,
			             String equipeNome, 
			             String login, 
			             String tags, 
			             boolean ativo,
			             String perfil,
			             String email,
			             String rules,
			             boolean master) {
		super();
		this.estruturaUsuarioId = estruturaUsuarioId;
		this.usuarioId = usuarioId;
		this.usuarioNome = usuarioNome;
		this.equipeNome = equipeNome;
		this.login = login;
		this.tags = tags;
		this.ativo = ativo;
		this.perfil = perfil;
		this.email = email;
		this.rules = rules;
		this.master = master;
	}
	
	/**
	 * Every field except equipeNome is read through eu.getUsuario(), and perfil is read through
	 * getPerfil().name(). A null usuario or perfil therefore throws NullPointerException. A
	 * missing team is stored as "" rather than null, and celular is left null.
	 */
	public HierarquiaDTO(EstruturaUsuario eu) {
		super();
		this.estruturaUsuarioId = eu.getId();
		this.usuarioId = eu.getUsuario().getId();
		this.usuarioNome = eu.getUsuario().getNome();
		this.equipeNome = eu.getEquipe() == null ? "" : eu.getEquipe().getNome();
		this.ativo = eu.isAtivo();
		this.login = eu.getUsuario().getLogin();
		this.tags = eu.getUsuario().getTags();
		this.perfil = eu.getUsuario().getPerfil().name();
		this.email = eu.getUsuario().getEmail();
		this.rules = eu.getRules();
		this.master = eu.getUsuario().isMaster();
		
	}
	
	/**
	 * Only a null team name is checked. An empty one still adds the brackets: usuarioNome "Ana"
	 * with equipeNome "" gives "Ana ()", while null gives "Ana".
	 */
	public String getUsuarioAndEquipeName() {
		
		if(this.getEquipeNome() == null)
			return this.getUsuarioNome();
		
		return this.getUsuarioNome() + " (" + this.getEquipeNome() + ")";
		
	}
	
	public String getLoginAndPerfil() {
		
		return this.getLogin() + " (" + this.getPerfil() + ")";
		
	}
	
	/**
	 * Follows the same rule as getUsuarioAndEquipeName. Login "ana" with team "Vendas" gives "ana
	 * (Vendas)".
	 */
	public String getLoginAndEquipeName() {
		
		if(this.getEquipeNome() == null)
			return this.getLogin();
		
		return this.getLogin() + " (" + this.getEquipeNome() + ")";
		
	}
	
	/**
	 * No null check here: a null team name is concatenated as text, giving "Ana ana (null)".
	 */
	public String getUsuarioELoginEEquipe() {
		
		return this.getUsuarioNome() + " " + this.getLogin() + " (" + this.getEquipeNome() + ")";
		
	}
	
	public String getUsuarioELogin() {
		
		return this.getUsuarioNome() + " (" + this.getLogin() + ")";
		
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Long getEstruturaUsuarioId() {
		return estruturaUsuarioId;
	}

	public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
		this.estruturaUsuarioId = estruturaUsuarioId;
	}

	public Long getUsuarioId() {
		return usuarioId;
	}

	public void setUsuarioId(Long usuarioId) {
		this.usuarioId = usuarioId;
	}

	public String getUsuarioNome() {
		return usuarioNome;
	}

	public void setUsuarioNome(String usuarioNome) {
		this.usuarioNome = usuarioNome;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public String getEquipeNome() {
		return equipeNome;
	}

	public void setEquipeNome(String equipeNome) {
		this.equipeNome = equipeNome;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}
	
}
