/*
 * Gives access to TrescxLog rows through Spring Data. It also mixes in TrescxLogRepositoryQuery,
 * whose methods Spring serves from TrescxLogRepositoryImpl by the Impl naming convention.
 */
package br.com.quabedex.app.features.trescx.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.trescx.model.TrescxLog;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface TrescxLogRepository extends JpaRepository<TrescxLog, Long>, TrescxLogRepositoryQuery, Serializable {

	/**
	 * Derived query that matches all three values exactly and returns one log, or null when none
	 * matches.
	 */
	TrescxLog findFirstByRamalAndDestinoAndDataHoraInicio(String ramal, String destino, LocalDateTime dataHoraInicio);

	@Modifying
	@Transactional
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
