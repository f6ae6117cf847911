/*
 * Spring Data repository for UsuarioEsqueceuSenha records, found by token or by user.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioEsqueceuSenha;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioEsqueceuSenhaRepository extends JpaRepository<UsuarioEsqueceuSenha, Long>, Serializable {
	
	/**
	 * Returns a single result: null when no record has the token, and an exception when several
	 * do.
	 */
	public UsuarioEsqueceuSenha findByToken(String token);

	public List<UsuarioEsqueceuSenha> findByUsuario(Usuario usuario);
}
