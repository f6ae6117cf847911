/*
 * Spring Data repository for Equipe that mixes derived queries with native SQL on the
 * estrutura_usuario table, where a member's team is held in the equipe_id column. Membership
 * changes only through the native updates: one clears every row of a team and another sets the
 * team on one row. EquipeService calls them in that order to replace a team's members.
 */
package br.com.quabedex.app.features.equipe.repository;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface EquipeRepository extends JpaRepository<Equipe, Long>, Serializable {
		
	public List<Equipe> findByEstrutura(Estrutura e);
	
	/**
	 * DISTINCT keeps a team from repeating when several of its users match; the caller must put
	 * the LIKE wildcards in nomeUsuario.
	 */
	@Query(value = "SELECT DISTINCT equipe.* FROM equipe\n"
			+ "JOIN estrutura_usuario ON (estrutura_usuario.equipe_id = equipe.id AND estrutura_usuario.estrutura_id = :estruturaId)\n"
			+ "JOIN usuario ON (usuario.id = estrutura_usuario.usuario_id AND usuario.nome LIKE :nomeUsuario)", nativeQuery=true)
	public List<Equipe> findByEstruturaAndNomeUsuario(@Param("estruturaId") Long estruturaId, @Param("nomeUsuario") String nomeUsuario);
		
	/**
	 * Sets one estrutura_usuario row's team, which also takes it out of any earlier team; returns
	 * the rows updated, 0 when the id does not exist.
	 */
	@Modifying	
	@Query(nativeQuery=true, value="update estrutura_usuario set equipe_id=:equipeId where id=:estruturaUsuarioId")
	@Transactional
	public int insertEquipeUsuarios(@Param("equipeId")Long equipeId, @Param("estruturaUsuarioId") Long estruturaUsuarioId);
	
	/**
	 * Detaches every member of the team by setting equipe_id to null; returns how many rows were
	 * cleared.
	 */
	@Modifying	
	@Query(nativeQuery=true, value="update estrutura_usuario set equipe_id=null where equipe_id=:equipeId")
	@Transactional
	public int deleteEquipeUsuarios(@Param("equipeId") Long equipeId);
	
	/**
	 * Returns estrutura_usuario ids, not user ids, of the team's members.
	 */
	@Query(nativeQuery=true, value = "SELECT eu.id  FROM estrutura_usuario eu WHERE eu.equipe_id = :equipeId")
	public Long[] findEquipeUsuarios(@Param("equipeId") Long equipeId);
	
	/**
	 * Returns null when no team has this id within the given Estrutura, including when the id
	 * belongs to another Estrutura.
	 */
	public Equipe findByIdAndEstrutura(@Param("id") Long id, @Param("estrutura") Estrutura e);
	
	@Modifying @Transactional
	public void deleteByEstrutura(Estrutura estrutura);
		
}
