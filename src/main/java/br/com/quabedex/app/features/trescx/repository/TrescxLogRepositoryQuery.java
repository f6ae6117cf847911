/*
 * Declares the custom report reads that TrescxLogRepository exposes and TrescxLogRepositoryImpl
 * implements with native SQL. Each read takes a set of estrutura_usuario ids and an inclusive
 * range on the log's start time.
 */
package br.com.quabedex.app.features.trescx.repository;

import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.trescx.dto.TrescxLogDTO;
import br.com.quabedex.app.features.trescx.dto.TrescxLogResumoDTO;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;

public interface TrescxLogRepositoryQuery {

	public List<TrescxLogResumoDTO> getResumo(final Set<Long> hierarquia, final LocalDateTime di,
			final LocalDateTime df);

	/**
	 * The usuario, destino and minimoFalado filters are skipped when null, and destino is also
	 * skipped when empty. A null pageable means no ordering or limit.
	 */
	public List<TrescxLogDTO> filter(final Set<Long> hierarquia, final LocalDateTime di, final LocalDateTime df,
			final HierarquiaDTO usuario, final String destino, final LocalTime minimoFalado, final Pageable pageable);

	public Long count(final Set<Long> hierarquia, final LocalDateTime di, final LocalDateTime df,
			final HierarquiaDTO usuario, final String destino, final LocalTime minimoFalado);

}
