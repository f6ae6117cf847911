/*
 * Spring Data repository for EstruturaUsuario, the link between a Usuario and an Estrutura that
 * carries its own ativo flag. Some queries count only active links; the ones named WithInative, or
 * with no ativo test, also return inactive links. The hierarquia native queries read child link
 * ids for one user in one estrutura.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.SimplifiedEstruturaUsuario;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface EstruturaUsuarioRepository extends JpaRepository<EstruturaUsuario, Long>, EstruturaUsuarioRepositoryQuery, Serializable {

    List<EstruturaUsuario> findByUsuarioWhatsappConta(WhatsAppConta whatsAppConta);

    /**
     * Ignores ativo; returns null on no match and throws IncorrectResultSizeDataAccessException if
     * several links exist for the pair.
     */
    EstruturaUsuario findByUsuarioAndEstrutura(Usuario usuario, Estrutura estrutura);

    EstruturaUsuario findFirstByUsuario(Usuario usuario);

    /**
     * Counts active links for the pair and maps count > 0 to true; the Estrutura's own ativo flag
     * is not checked.
     */
    @Query("SELECT CASE WHEN COUNT(eu) > 0 THEN true ELSE false END FROM EstruturaUsuario eu WHERE eu.usuario = :usuario AND eu.estrutura = :estrutura AND eu.ativo = true")
    boolean usuarioHasAccessToEstrutura(@Param("usuario") Usuario usuario, @Param("estrutura") Estrutura estrutura);

    /**
     * Requires both the link and the Estrutura to be active, and the Set holds each Estrutura
     * once.
     */
    @Query("SELECT e FROM Estrutura e, EstruturaUsuario eu WHERE e.id = eu.estrutura.id AND eu.usuario = :usuario AND eu.ativo = true AND e.ativo = true ")
    Set<Estrutura> findEstruturasByUsuario(@Param("usuario") Usuario usuario);

    /**
     * Builds SimplifiedEstruturaUsuario through its constructor, so the selected ids must keep
     * that argument order; Usuario u is joined only by id.
     */
    @Query("SELECT NEW br.com.quabedex.app.features.estrutura.repository.projection.SimplifiedEstruturaUsuario(eu.id, eu.usuario.id, eu.estrutura.id,eu.estrutura.estruturaTipo.id) FROM Usuario u, EstruturaUsuario eu WHERE u.id = eu.usuario.id AND eu.usuario = :usuario AND eu.ativo = true")
    Set<SimplifiedEstruturaUsuario> findSimplifiedAccessList(@Param("usuario") Usuario usuario);

    /**
     * Reads only the direct children, one hierarquia level, of the user's active link in the
     * estrutura; grandchildren are not included.
     */
    @Query(value = "SELECT h.estrutura_usuario_filho_id FROM hierarquia h INNER JOIN estrutura_usuario eu ON (h.estrutura_usuario_id = eu.id) WHERE eu.usuario_id = :usuarioId AND eu.estrutura_id = :estruturaId AND eu.ativo = true", nativeQuery = true)
    Set<Long> findHierarchy(@Param("usuarioId") Long usuarioId, @Param("estruturaId") Long estruturaId);

    /**
     * Same query as findHierarchy, returned as an array instead of a Set.
     */
    @Query(value = "SELECT h.estrutura_usuario_filho_id FROM hierarquia h INNER JOIN estrutura_usuario eu ON (h.estrutura_usuario_id = eu.id) WHERE eu.usuario_id = :usuarioId AND eu.estrutura_id = :estruturaId AND eu.ativo = true", nativeQuery = true)
    Long[] findHierarchyLongArray(@Param("usuarioId") Long usuarioId, @Param("estruturaId") Long estruturaId);

    @Query("SELECT eu.id FROM EstruturaUsuario eu WHERE eu.usuario.id IN :usuarios AND eu.estrutura = :estrutura")
    Set<Long> findUsersInEstruturaWithInatives(@Param("usuarios") Set<Long> usuarios, @Param("estrutura") Estrutura estrutura);

    @Query("SELECT eu FROM EstruturaUsuario eu WHERE eu.usuario = :usuario AND eu.estrutura = :estrutura AND eu.ativo = true")
    EstruturaUsuario findEstruturaUsuario(@Param("usuario") Usuario usuario, @Param("estrutura") Estrutura estrutura);

    @Query("SELECT eu FROM EstruturaUsuario eu WHERE eu.usuario = :usuario AND eu.estrutura = :estrutura")
    EstruturaUsuario findEstruturaUsuarioWithInative(@Param("usuario") Usuario usuario, @Param("estrutura") Estrutura estrutura);


    @Query("Select eu.usuario.nome from EstruturaUsuario eu WHERE eu.id=:estruturaUsuarioId")
    String getNome(@Param("estruturaUsuarioId") Long estruturaUsuarioId);

    /**
     * Has no ativo filter, so inactive links of the estrutura come back too.
     */
    @Query("SELECT eu FROM EstruturaUsuario eu WHERE eu.id NOT IN :hierarquia and eu.estrutura = :estrutura")
    List<EstruturaUsuario> findWithoutMyHierarquia(@Param("hierarquia") Set<Long> hierarquia, @Param("estrutura") Estrutura estrutura);

    /**
     * Sets ativo=0 on every link, across all estruturas, of users whose ultimo_login is before
     * dataHora; users with a NULL ultimo_login are untouched, because that comparison is not true.
     * As a bulk update, it leaves entities that are already loaded unchanged.
     */
    @Transactional
    @Modifying
    @Query(value = "update estrutura_usuario eu,usuario u set eu.ativo=0 where eu.usuario_id=u.id and u.ultimo_login<:dataHora", nativeQuery = true)
    void bloqueioInatividade(@Param("dataHora")LocalDateTime dataHora);
}
