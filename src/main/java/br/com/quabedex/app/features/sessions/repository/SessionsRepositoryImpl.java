/*
 * Builds one native SQL query over sessions joined with estrutura_usuario and usuario, and uses it
 * both for paged SessionsDTO rows and for a count. getSessions and countSessions differ only in
 * the count flag and paging, so a total always uses the same criteria as its pages. A user who is
 * not master sees only sessions of the structure users in their hierarchy; an optional login
 * substring and either the recent-heartbeat rule or a creation-date range narrow the result.
 */
package br.com.quabedex.app.features.sessions.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.sessions.model.SessionsDTO;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public class SessionsRepositoryImpl implements SessionsRepositoryQuery {

	@PersistenceContext
	private EntityManager manager;

	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	@Transactional(readOnly = true)
	@Override
	public List<SessionsDTO> getSessions(EstruturaUsuario eu, Boolean activeOnly, LocalDate dataInicial,
			LocalDate dataFinal, String userFilter, Pageable pageable) {

		Query query = getQuery(false, eu, activeOnly, dataInicial, dataFinal, userFilter, pageable);
		return query.getResultList();
	}

	@Transactional(readOnly = true)
	@Override
	public Long countSessions(EstruturaUsuario eu, Boolean activeOnly, LocalDate dataInicial, LocalDate dataFinal,
			String userFilter) {
		Query query = getQuery(true, eu, activeOnly, dataInicial, dataFinal, userFilter, null);
		// The scalar type of count(*) depends on the driver, so it is converted through its text
		// form.
		return StringUtil.toLong(query.getSingleResult().toString());
	}

	/**
	 * Each clause appended with a named parameter has a matching setParameter below under the same
	 * condition; changing one side alone leaves a parameter unbound or unknown. userFilter must
	 * not be null, since isEmpty is called on it.
	 */
	public Query getQuery(boolean count, EstruturaUsuario eu, Boolean activeOnly, LocalDate dataInicial,
			LocalDate dataFinal, String userFilter, Pageable pageable) {

		StringBuilder sql = new StringBuilder();
		if (count)
			sql.append("select count(*) as total");
		else {
			sql.append("select sessions.id,session_id,data_hora_criacao,last_heartbeat,ip_address,browser,");
			sql.append(" user_agent,os,ativa,usuario.nome nome_usuario,usuario.login login_usuario,sessions.hostname");
		}
		sql.append(" from sessions,estrutura_usuario,usuario");
		sql.append(" where sessions.estrutura_usuario_id=estrutura_usuario.id");
		sql.append(" and estrutura_usuario.usuario_id=usuario.id");
		if (!eu.getUsuario().isMaster()) {
			sql.append(" and estrutura_usuario_id in :hierarquia");
		}
		if (!userFilter.isEmpty())
			sql.append(" and usuario.login like :userFilter");
		if (activeOnly) {
			// ativas: heartbeat nos últimos 10 minutos
			sql.append(" and sessions.ativa=1");
			// The cutoff is inlined as text in LocalDateTime's ISO form, from the JVM clock; at
			// 14:30 it keeps heartbeats from 14:20 on. The date range is ignored in this mode.
			sql.append(" and last_heartbeat >='").append(LocalDateTime.now().minusMinutes(10)).append("'");
		} else {
			if (dataInicial != null)
				sql.append(" and data_hora_criacao>=:dataInicial");
			if (dataFinal != null)
				sql.append(" and data_hora_criacao<=:dataFinal");
		}
		Query query;
		if (count)
			query = manager.createNativeQuery(sql.toString());
		else {
			if (pageable != null)
				sql.append(" limit :limit offset :offset");
			// Only the row query gets LIMIT/OFFSET and the SessionsDTO mapping; the count returns
			// a bare scalar.
			query = manager.createNativeQuery(sql.toString(), SessionsDTO.class);
		}
		if (!userFilter.isEmpty())
			query.setParameter("userFilter", "%" + userFilter + "%");
		if (!activeOnly) {
			if (dataInicial != null)
				query.setParameter("dataInicial", LocalDateTime.of(dataInicial, LocalTime.MIN));
			if (dataFinal != null)
				query.setParameter("dataFinal", LocalDateTime.of(dataFinal, LocalTime.MAX));
		}
		if (!eu.getUsuario().isMaster()) {
			query.setParameter("hierarquia", hierarquiaService.getHierarquia(eu));
		}
		if (!count && pageable != null) {
			query.setParameter("limit", pageable.getPageSize());
			// Offset comes from the Pageable: a page size of 50 at zero-based page 2 gives limit
			// 50 and offset 100.
			query.setParameter("offset", pageable.getOffset());
		}
		return query;
	}

}
