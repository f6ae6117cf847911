/*
 * Spring Data repository for product categories, whose lookups are scoped either by a structure
 * type or by a structure. Each paged find has a count method with the same filters, so callers can
 * compute page totals.
 */
package br.com.quabedex.app.features.produto.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ProdutoCategoriaRepository extends JpaRepository<ProdutoCategoria, Long>, Serializable {

    List<ProdutoCategoria> findByEstruturaTipo(EstruturaTipo estruturaTipo);

    List<ProdutoCategoria> findByEstrutura(Estrutura estrutura);

    List<ProdutoCategoria> findByEstruturaTipo(EstruturaTipo estruturaTipo, Pageable pageable);

    List<ProdutoCategoria> findByEstrutura(Estrutura estrutura, Pageable pageable);

    long countByEstruturaTipo(EstruturaTipo estruturaTipo);

    long countByEstrutura(Estrutura estrutura);

    /**
     * Contains wraps nome in % wildcards, so it matches anywhere in the category name.
     */
    List<ProdutoCategoria> findByEstruturaTipoAndNomeContains(EstruturaTipo estruturaTipo, String nome, Pageable pageable);

    List<ProdutoCategoria> findByEstruturaAndNomeContains(Estrutura estrutura, String nome, Pageable pageable);

    long countByEstruturaTipoAndNomeContains(EstruturaTipo estruturaTipo, String nome);

    long countByEstruturaAndNomeContains(Estrutura estrutura, String nome);

    /**
     * Returns null when no category matches and throws if more than one does, so names must be
     * unique per type.
     */
    ProdutoCategoria findByEstruturaTipoAndNome(EstruturaTipo estruturaTipo, String nome);

    ProdutoCategoria findByEstruturaAndNome(Estrutura estrutura, String nome);
}
