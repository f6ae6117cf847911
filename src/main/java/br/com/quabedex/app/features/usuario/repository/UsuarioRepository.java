/*
 * Main Spring Data repository for Usuario. It offers derived finders by login, celular,
 * enotasClientId, tokenIntegration and ramal, plus native updates. It also mixes in the custom
 * filters of UsuarioRepositoryQuery and JPA Specification queries.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.usuario.model.Usuario;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface UsuarioRepository extends JpaRepository<Usuario, Long>, UsuarioRepositoryQuery, JpaSpecificationExecutor<Usuario> {

	public Usuario findByLogin(String login);
	
	/**
	 * Returns a list, since more than one user may share a celular.
	 */
	public List<Usuario> findByCelular(String celular);

	public Usuario findByEnotasClientId(String enotasClientId);

	/*** Dominio */
	@Modifying
	@Query(nativeQuery = true, value = "update usuario,estrutura_usuario set usuario.login=replace(usuario.login,:oldUserDomain,:newDomain)  WHERE usuario.id=estrutura_usuario.usuario_id AND estrutura_usuario.estrutura_id=:estruturaId AND usuario.login like %:oldDomain")
	public void changeDominio(@Param("estruturaId") Long estruturaId, 
							  @Param("oldUserDomain") String oldUserDomain,
							  @Param("oldDomain") String oldDomain,
							  @Param("newDomain") String newDomain);

	public Usuario findByTokenIntegration(String tokenIntegration);

	/**
	 * Lists every user whose integration token is still null.
	 */
	@Query("SELECT u FROM Usuario u WHERE u.tokenIntegration is null")
	public List<Usuario> findForSetToken();

	public Usuario findByRamal(String ramal);

	/**
	 * This native update skips the persistence context, so Usuario entities already loaded keep
	 * their old tipo_pedido_default until refreshed.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true, value = "update usuario set tipo_pedido_default=:tipo where id=:usuarioId")
	public void updateTipoPedido(@Param("usuarioId") Long usuarioId, @Param("tipo") String tipo);

}
