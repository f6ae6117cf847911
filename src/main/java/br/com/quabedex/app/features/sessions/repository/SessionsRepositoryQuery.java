/*
 * Declares the custom listing and counting methods that SessionsRepository exposes and
 * SessionsRepositoryImpl implements with native SQL.
 */
package br.com.quabedex.app.features.sessions.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.sessions.model.SessionsDTO;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;

public interface SessionsRepositoryQuery {

	/**
	 * Both methods take the same filters, so a count matches the pages listed.
	 */
	List<SessionsDTO> getSessions(EstruturaUsuario eu, Boolean activeOnly, LocalDate dataInicial, LocalDate dataFinal,
			String userFilter, Pageable pageable);

	Long countSessions(EstruturaUsuario eu, Boolean activeOnly, LocalDate dataInicial, LocalDate dataFinal,
			String userFilter);
}
