/*
 * Spring Data JPA repository for the item rows of an enrichment job, one row per document number;
 * every query is derived from its method name, so renaming a method or an entity property changes
 * or breaks the query.
 */
package br.com.quabedex.app.features.enriquecimento.repository;

import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface EnriquecimentoItensRepository extends JpaRepository<EnriquecimentoItens, Long>, Serializable {

    List<EnriquecimentoItens> findByEnriquecimento(Enriquecimento enriquecimento);

    /**
     * Runs in its own transaction, so callers without one, such as the delete in
     * EnriquecimentoService, can use it.
     */
    @Transactional
    @Modifying
    void deleteByEnriquecimento(Enriquecimento enriquecimento);

    /**
     * Returns the single match or null; more than one row for the same job and document makes
     * Spring Data throw.
     */
    EnriquecimentoItens findByEnriquecimentoAndCpfCnpj(Enriquecimento enriquecimento, String cpfCnpj);

    /**
     * Follows enriquecimento, then estruturaUsuario, then estrutura, and returns the row from the
     * job with the latest dataHora, or null.
     */
    EnriquecimentoItens findFirstByEnriquecimentoEstruturaUsuarioEstruturaAndCpfCnpjOrderByEnriquecimentoDataHoraDesc(Estrutura estrutura, String cpfCnpj);
}
