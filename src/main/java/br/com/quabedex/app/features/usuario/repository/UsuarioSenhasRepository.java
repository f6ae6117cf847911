/*
 * Spring Data repository for a user's UsuarioSenhas record; findByUsuario returns null when the
 * user has none.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioSenhas;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UsuarioSenhasRepository extends JpaRepository<UsuarioSenhas, Long> {

	public UsuarioSenhas findByUsuario(Usuario usuario);


}
