/*
 * Spring Data repository listing UsuarioAnexo rows of one user, by the Usuario entity or by its
 * id.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioAnexo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioAnexoRepository extends JpaRepository<UsuarioAnexo, Long>, Serializable {

	public List<UsuarioAnexo> findByUsuario(Usuario usuario);

	/**
	 * Lets callers query by id without loading the Usuario first.
	 */
	public List<UsuarioAnexo> findByUsuarioId(Long usuarioId);
}
