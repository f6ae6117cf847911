/*
 * Spring Data repository for Estrutura that combines name-derived finders, native and JPQL
 * queries, and the findForBi fragment from EstruturaRepositoryImpl.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EstruturaRepository extends JpaRepository<Estrutura, Long>, EstruturaRepositoryQuery, Serializable {

    List<Estrutura> findByEstruturaTipoIdAndAtivo(Long estruturaTipoId, boolean ativo);

    List<Estrutura> findByEstruturaTipoIdAndAtivoOrderByNomeAsc(Long estruturaTipoId, boolean ativo);

    List<Estrutura> findByEstruturaTipoId(Long estruturaTipoId);

    List<Estrutura> findByEstruturaTipoIdOrderByNomeAsc(Long estruturaTipoId);

    /**
     * Inner joins through estrutura_complemento to cobranca_assinatura, so an id comes back only
     * when the estrutura and its linked cobranca_assinatura row both have ativo=1; the ativo tests
     * sit in the last ON clause, which for inner joins filters the same as WHERE.
     */
    @Query(value = "select e.id from estrutura e\n" +
            "join estrutura_complemento ec on (ec.estrutura_id=e.id)\n" +
            "join cobranca_assinatura ca on (ec.cobranca_assinatura_id=ca.id)\n" +
            "and e.ativo=1 and ca.ativo=1", nativeQuery = true)
    List<Long> findAtivas();

    /**
     * Rows come back in random order that changes between calls, so the first element is not
     * stable.
     */
    @Query(value = "select e FROM Estrutura e where e.estruturaTipo.id=:idEstruturaTipo AND e.ativo=:ativox ORDER BY RAND()")
    List<Estrutura> findByTipoestruturaIdAtivoRand(@Param("idEstruturaTipo") Long idEstruturaTipo, @Param("ativox") boolean ativo);

    List<Estrutura> findByCpfCnpj(String cpfCnpj);

    List<Estrutura> findByCpfCnpj(String cpfCnpj, Pageable pageable);

    long countByCpfCnpj(String cpfCnpj);

    List<Estrutura> findByCpfCnpjAndAtivo(String cpfCnpj, Boolean ativo);

    Estrutura findByNome(String nome);

    List<Estrutura> findByNomeContains(String nome, Pageable pageable);

    long countByNomeContains(String nome);

    /**
     * Bulk native update of nome that skips the persistence context, so an Estrutura already
     * loaded keeps its old nome until it is reloaded.
     */
    @Modifying
    @Query(value = "update estrutura set nome=:newDomain WHERE id=:id", nativeQuery = true)
    void changeDomain(@Param("id") Long id, @Param("newDomain") String newDomain);

    List<Estrutura> findByAtivo(Boolean ativo);
}
