/*
 * Spring Data repository for Marketing, combining derived finders with two JPQL queries that page
 * and count campaigns whose owner id is in a given set.
 */
package br.com.quabedex.app.features.marketing.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MarketingRepository
		extends JpaRepository<Marketing, Long>, Serializable {

	List<Marketing> findByEstruturaUsuarioEstrutura(Estrutura estrutura);

	List<Marketing> findByAtendente(WhatsAppAtendente atendente);

	/**
	 * The set holds EstruturaUsuario ids; results come newest id first and Pageable supplies the
	 * window, so page 0 of size 10 yields the ten highest-id matching campaigns.
	 */
	@Query("SELECT m FROM Marketing m WHERE m.estruturaUsuario.id in :hierarquia order by m.id desc")
	List<Marketing> findByHierarquia(@Param("hierarquia") Set<Long> hierarquia, Pageable pageable);

	/**
	 * Uses the same filter as findByHierarquia, so the two fit together for paging: 25 matches
	 * with page size 10 give 3 pages.
	 */
	@Query("SELECT count(*) FROM Marketing m WHERE m.estruturaUsuario.id in :hierarquia")
	long countByHierarquia(@Param("hierarquia") Set<Long> hierarquia);

	List<Marketing> findByEstruturaUsuarioEstruturaAndStatus(Estrutura estrutura, MarketingStatus status);

}
