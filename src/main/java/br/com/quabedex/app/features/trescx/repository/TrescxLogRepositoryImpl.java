/*
 * Runs native SQL reports over trescx_log joined to estrutura_usuario and usuario. Each report is
 * limited to a set of estrutura_usuario ids and an inclusive range on data_hora_inicio. getResumo
 * groups the rows per user. filter and count both go through the private query builder, so a page
 * of rows and the total row count always use the same conditions, and count returns a single Long.
 */
package br.com.quabedex.app.features.trescx.repository;

import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.trescx.dto.TrescxLogDTO;
import br.com.quabedex.app.features.trescx.dto.TrescxLogResumoDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public class TrescxLogRepositoryImpl implements TrescxLogRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;

	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	@Override
	public List<TrescxLogResumoDTO> getResumo(final Set<Long> hierarquia, final LocalDateTime di,
			final LocalDateTime df) {
		// Sums talking, ring and total per user in seconds, and if(...) counts the answered calls. Both date
		// bounds are inclusive.
		String sql = "select (select uuid_short()) as id,usuario.login login_usuario,count(*) quantidade, sum(time_to_sec(trescx_log.talking)) talking,sum(time_to_sec(trescx_log.ring)) ring,sum(time_to_sec(trescx_log.total)) tempo_total, trescx_log.ramal,sum(if(trescx_log.talking is not null,1,0)) quantos_falados from trescx_log,estrutura_usuario,usuario where "
				+ "trescx_log.estrutura_usuario_id=estrutura_usuario.id and estrutura_usuario.usuario_id=usuario.id  and trescx_log.estrutura_usuario_id in :hierarquia and trescx_log.data_hora_inicio >=:inicio and trescx_log.data_hora_inicio <=:fim group by usuario.id";

		// Passing the result class makes each grouped row map into TrescxLogResumoDTO by its
		// column aliases.
		Query query = manager.createNativeQuery(sql, TrescxLogResumoDTO.class);
		query.setParameter("hierarquia", hierarquia);
		query.setParameter("inicio", di);
		query.setParameter("fim", df);
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	@Override
	public List<TrescxLogDTO> filter(final Set<Long> hierarquia, final LocalDateTime di, final LocalDateTime df,
			final HierarquiaDTO usuario, final String destino, final LocalTime minimoFalado, final Pageable pageable) {

		final Query query = query(hierarquia, di, df, usuario, destino, minimoFalado, pageable, false);

		return query.getResultList();
	}

	@Transactional(readOnly = true)
	@Override
	public Long count(final Set<Long> hierarquia, final LocalDateTime di, final LocalDateTime df,
			final HierarquiaDTO usuario, final String destino, final LocalTime minimoFalado) {

		final Query query = query(hierarquia, di, df, usuario, destino, minimoFalado, null, true);

		return (Long) query.getSingleResult();
	}

	/**
	 * filter and count share this builder so they apply the same conditions. count=true selects
	 * only count(distinct trescx_log.id) and leaves out the group by. A null pageable leaves out ordering and limit.
	 */
	private Query query(final Set<Long> hierarquia, final LocalDateTime di, final LocalDateTime df,
			final HierarquiaDTO usuario, final String destino, final LocalTime minimoFalado, final Pageable pageable,
			final boolean count) {
		String sql;
		if (count) {
			// The left join can give several rows for one log, so distinct makes each log count
			// once, matching the one row per log that group by gives the list query.
			sql = "select count(distinct trescx_log.id) as total";
		} else {
			sql = "select (select uuid_short()) as id,usuario.login login_usuario, trescx_log.ramal, trescx_log.destino,trescx_log.status,trescx_log.data_hora_inicio inicio, trescx_log.data_hora_fim fim,trescx_log.talking,trescx_log.ring,trescx_log.total, trescx_chamada.cpf_cnpj,trescx_chamada.pedido_id,trescx_log.hash_gravacao";
		}

		// The join also requires the chamada's estrutura_usuario_id to equal the log's. Logs
		// without a match still appear because of the left join.
		sql = sql
				+ " from trescx_log join estrutura_usuario on (estrutura_usuario.id=trescx_log.estrutura_usuario_id) join usuario on (estrutura_usuario.usuario_id=usuario.id) left join trescx_chamada on (trescx_log.id=trescx_chamada.trescx_log_id and trescx_log.estrutura_usuario_id=trescx_chamada.estrutura_usuario_id) where trescx_log.estrutura_usuario_id in :hierarquia and trescx_log.data_hora_inicio >=:inicio and trescx_log.data_hora_inicio <=:fim";
		if (minimoFalado != null) {
			// Keeps calls whose talking time is at least the given value. A null talking fails the
			// comparison, so unanswered calls drop out.
			sql += " and trescx_log.talking>=:minimofalado";
		}

		if (usuario != null) {
			// Narrows to one estrutura_usuario id, still inside the hierarquia set.
			sql += " and trescx_log.estrutura_usuario_id=:euId";
		}

		if (destino != null && !destino.isEmpty()) {
			// Substring match. With destino "1199" bound as "%1199%", the value "551199887766"
			// matches.
			sql += " and trescx_log.destino like :destino";
		}

		if (!count) {
			sql += " group by trescx_log.id";
		}

		// For page 2 of size 20, limit is 20 and offset is 2 × 20 = 40.
		if (pageable != null) {
			// add order by
			sql += " order by trescx_log.data_hora_inicio desc";
			// add limit e offset
			sql += " limit :limit offset :offset";
		}

		Query query;
		// With no result class, the count query returns its single scalar column as it is.
		if (count) {
			query = manager.createNativeQuery(sql);
		} else {
			query = manager.createNativeQuery(sql, TrescxLogDTO.class);
		}
		
		// Each optional parameter is bound only when its placeholder was added above, since
		// binding a name absent from the SQL throws IllegalArgumentException.
		if (minimoFalado != null) {
			query.setParameter("minimofalado", minimoFalado);
		}
		query.setParameter("hierarquia", hierarquia);
		query.setParameter("inicio", di);
		query.setParameter("fim", df);

		if (usuario != null) {
			query.setParameter("euId", usuario.getEstruturaUsuarioId());
		}

		if (destino != null && !destino.isEmpty()) {
			query.setParameter("destino", "%" + destino + "%");
		}

		if (pageable != null) {
			query.setParameter("limit", pageable.getPageSize());
			query.setParameter("offset", pageable.getOffset());
		}

		return query;
	}

}
