/*
 * Carries a UsuarioEsqueceuSenha record together with a Usuario as one serializable value, filled
 * through the two-argument constructor or the setters. Nothing is checked or copied, so the
 * getters return the same references that were stored.
 */
package br.com.quabedex.app.features.usuario.dto;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioEsqueceuSenha;

import java.io.Serializable;

public class ValidTokenDTO implements Serializable {
    
	private static final long serialVersionUID = 1L;

	private UsuarioEsqueceuSenha usuarioEsqueceuSenha;
    private Usuario usuario;

    /**
     * Leaves both fields null until the setters are called.
     */
    public ValidTokenDTO() {}

    public ValidTokenDTO(UsuarioEsqueceuSenha usuarioEsqueceuSenha, Usuario usuario) {
        this.usuarioEsqueceuSenha = usuarioEsqueceuSenha;
        this.usuario = usuario;
    }

    public UsuarioEsqueceuSenha getUsuarioEsqueceuSenha() {
        return usuarioEsqueceuSenha;
    }

    public void setUsuarioEsqueceuSenha(UsuarioEsqueceuSenha usuarioEsqueceuSenha) {
        this.usuarioEsqueceuSenha = usuarioEsqueceuSenha;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }
}
