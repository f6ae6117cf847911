/*
 * Spring Data repository for PedidoTags, kept per Estrutura and PedidoTipoEnum, with queries
 * derived from method names. Each paged find that takes a Pageable has a count with the same
 * filters, so a caller can fetch one page and also know the total. Filters narrow results by an
 * exact tag, a set of tags, and optionally a PedidoTagsCategoria.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.model.PedidoTagsCategoria;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PedidoTagsRepository extends JpaRepository<PedidoTags, Long>, Serializable {


    List<PedidoTags> findByEstrutura(Estrutura estrutura);

    List<PedidoTags> findByEstruturaAndTag(Estrutura estrutura, String tag);

    List<PedidoTags> findByEstruturaAndPedidoTipo(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum);

    /**
     * Single-result lookup: it returns null when nothing matches, and Spring Data raises an error
     * if more than one row matches all three values.
     */
    PedidoTags findByEstruturaAndPedidoTipoAndTag(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum, String tag);

    /**
     * Matches rows whose tag is any of the given values, and returns them as a Set rather than a
     * List.
     */
    Set<PedidoTags> findByEstruturaAndPedidoTipoAndTagIn(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum,List<String> tags);

    List<PedidoTags> findByEstruturaAndPedidoTipoAndPedidoTagsCategoria(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum, PedidoTagsCategoria pedidoTagsCategoria, Pageable pageable);

    long countByEstruturaAndPedidoTipoAndPedidoTagsCategoria(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum, PedidoTagsCategoria pedidoTagsCategoria);

    List<PedidoTags> findByEstruturaAndPedidoTipoAndTagIn(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum,Set<String> tags, Pageable pageable);

    long countByEstruturaAndPedidoTipoAndTagIn(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum,Set<String> tags);

    List<PedidoTags> findByEstruturaAndPedidoTipo(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum, Pageable pageable);

    long countByEstruturaAndPedidoTipo(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum);

    /**
     * Combines the tag-set filter with the category filter; the count below applies the same four
     * conditions.
     */
    List<PedidoTags> findByEstruturaAndPedidoTipoAndTagInAndPedidoTagsCategoria(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum,
                                                                                Set<String> tags, PedidoTagsCategoria pedidoTagsCategoria,
                                                                                Pageable page);

    long countByEstruturaAndPedidoTipoAndTagInAndPedidoTagsCategoria(Estrutura estrutura, PedidoTipoEnum pedidoTipoEnum,Set<String> tags,
                                                                     PedidoTagsCategoria pedidoTagsCategoria);

    /**
     * Despite its name, this selects only the id of every PedidoTags row, with no Estrutura or
     * type filter.
     */
    @Query("select p.id from PedidoTags p")
    List<Long> findAllTags();

}
