/*
 * Spring Data repository for export records, with a query derived from its method name.
 */
package br.com.quabedex.app.features.vivo.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiExport;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VivoProspectBiExportRepository
		extends JpaRepository<VivoProspectBiExport, Long>, Serializable {

	/**
	 * Matches exports whose user's estrutura equals es and whose dataHora lies between the two
	 * bounds, both ends included.
	 */
	List<VivoProspectBiExport> findByDataHoraBetweenAndEstruturaUsuarioEstrutura(LocalDateTime minusDays,
			LocalDateTime now, Estrutura es);

}
