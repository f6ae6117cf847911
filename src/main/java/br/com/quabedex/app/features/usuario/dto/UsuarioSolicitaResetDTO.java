/*
 * Pairs a UsuarioEsqueceuSenha record with an Estrutura in one serializable holder, storing both
 * references as given with no checks, so either may be null.
 */
package br.com.quabedex.app.features.usuario.dto;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.usuario.model.UsuarioEsqueceuSenha;

import java.io.Serializable;

public class UsuarioSolicitaResetDTO implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Package-private, so classes in this package can read or replace these fields directly
	 * without going through the setters.
	 */
	UsuarioEsqueceuSenha usuarioEsqueceuSenha;
	Estrutura estrutura;
	
	public UsuarioSolicitaResetDTO(UsuarioEsqueceuSenha usuarioEsqueceuSenha, Estrutura estrutura) {
		this.usuarioEsqueceuSenha = usuarioEsqueceuSenha;
		this.estrutura = estrutura;
	}
	
	/**
	 * Leaves both fields null until the setters run.
	 */
	public UsuarioSolicitaResetDTO() {
	}

	public UsuarioEsqueceuSenha getUsuarioEsqueceuSenha() {
		return usuarioEsqueceuSenha;
	}
	public void setUsuarioEsqueceuSenha(UsuarioEsqueceuSenha usuarioEsqueceuSenha) {
		this.usuarioEsqueceuSenha = usuarioEsqueceuSenha;
	}
	public Estrutura getEstrutura() {
		return estrutura;
	}
	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

}
