/*
 * Spring Data repository for HierarquiaLog, read and purged through the Estrutura of each log's
 * EstruturaUsuario.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.usuario.model.HierarquiaLog;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface HierarquiaLogRepository extends JpaRepository<HierarquiaLog, Long>, Serializable {

	/**
	 * Newest first, and the Pageable limits the rows; e.g. PageRequest.of(0, 20) returns the
	 * latest twenty.
	 */
	public List<HierarquiaLog> findByEstruturaUsuarioEstruturaOrderByDataHoraDesc(Estrutura estrutura, Pageable pageable);

	/**
	 * Derived delete: Spring Data first loads the matching logs, then removes them one by one
	 * within this transaction.
	 */
	@Modifying
	@Transactional
	public void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
