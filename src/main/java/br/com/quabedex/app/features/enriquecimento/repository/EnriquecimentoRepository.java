/*
 * Spring Data JPA repository for enrichment jobs, with queries derived from the method names for
 * status, remote request id and ownership by user ids or by structure.
 */
package br.com.quabedex.app.features.enriquecimento.repository;

import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface EnriquecimentoRepository extends JpaRepository<Enriquecimento, Long>, Serializable {

    List<Enriquecimento> findByStatusAnalise(StatusProcessoEnum status);

    /**
     * Pageable sets the offset and size, while the name fixes the order to highest id first, so
     * page zero holds the newest jobs.
     */
    List<Enriquecimento> findByEstruturaUsuarioIdInOrderByIdDesc(Set<Long> ids, Pageable pageable);

    long countByEstruturaUsuarioIdIn(Set<Long> ids);

    List<Enriquecimento> findByEstruturaUsuarioEstruturaOrderByIdDesc(Estrutura estrutura, Pageable pageable);

    /**
     * Returns the first match, or null when no job has this remote id.
     */
    Enriquecimento findFirstByDataStoneId(Integer dataStoneId);

    Set<Enriquecimento> getByEstruturaUsuarioEstrutura(Estrutura estrutura);
}
