/*
 * Spring Data repository for Sessions: derived queries find a session by id string, list active
 * sessions of one structure user or a whole structure newer than a heartbeat, and delete a
 * structure's sessions; SessionsRepositoryQuery adds paged listing and counting.
 */
package br.com.quabedex.app.features.sessions.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.sessions.model.Sessions;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface SessionsRepository extends JpaRepository<Sessions, Long>, SessionsRepositoryQuery, Serializable {

	/**
	 * The heartbeat is stamped with the database clock, not the JVM's; an unknown sessionId
	 * updates no row.
	 */
	@Modifying
	@Query(value = "update sessions set last_heartbeat=current_timestamp() where session_id=:sessionId", nativeQuery = true)
	void updateHeartBeat(@Param("sessionId") String sessionId);

	Sessions getBySessionId(String sessionId);

	List<Sessions> findByEstruturaUsuarioAndAtivaAndLastHeartbeatGreaterThan(EstruturaUsuario eu, Boolean ativa,
			LocalDateTime lastHeartbeat);

	List<Sessions> findByEstruturaUsuarioEstruturaAndAtivaAndLastHeartbeatGreaterThan(Estrutura estrutura,
			Boolean ativa, LocalDateTime lastHeartbeat);

	@Modifying
	@Transactional
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
