/*
 * Spring Data finders over EstruturaSenhas, filtering by estrutura, by the external system enum
 * reached through sistemasExternos, and by ativo.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.sistemasexternos.model.SistemaExternoEnum;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface EstruturaSenhasRepository extends JpaRepository<EstruturaSenhas, Long>, Serializable {

    List<EstruturaSenhas> findByEstruturaAndSistemasExternosSistemaExternoAndAtivo(Estrutura estrutura, SistemaExternoEnum sistemaExternoEnum, boolean ativo);

    /**
     * Adds the senhaCorreta flag to the filter of the finder above.
     */
    List<EstruturaSenhas> findByEstruturaAndSistemasExternosSistemaExternoAndAtivoAndSenhaCorreta(Estrutura estrutura, SistemaExternoEnum sistemaExternoEnum, boolean ativo, boolean senhaCorreta);

    List<EstruturaSenhas> findByEstruturaAndAtivo(Estrutura estrutura, boolean ativo);

    /**
     * NomeContains matches nome with LIKE, with the value wrapped in wildcards; the Page result
     * also runs a count query to fill its totals.
     */
    Page<EstruturaSenhas> findByEstruturaAndAtivoAndNomeContains(Estrutura estrutura, Boolean ativo, String nome, Pageable pageable);

    long countByEstruturaAndAtivoAndNomeContains(Estrutura estrutura, Boolean ativo, String nome);

    /**
     * findFirst returns null when nothing matches, and returns the first row without error when
     * several do.
     */
    EstruturaSenhas findFirstByEstruturaAndNome(Estrutura estrutura, String nome);

    /**
     * Same filter as the first finder, written as JPQL with positional parameters and taking a
     * nullable Boolean for ativo.
     */
    @Query("SELECT e FROM EstruturaSenhas e WHERE e.estrutura = ?1 AND e.sistemasExternos.sistemaExterno = ?2 AND e.ativo = ?3")
    List<EstruturaSenhas> findByEstruturaAndSistemasExternosAndAtivo(Estrutura estrutura, SistemaExternoEnum sistemaExternoEnum, Boolean ativo);

    /**
     * A derived delete loads the matching rows and removes each one in turn, so entity callbacks
     * and cascades run.
     */
    @Transactional
    @Modifying
    void deleteByEstrutura(Estrutura estrutura);
}
