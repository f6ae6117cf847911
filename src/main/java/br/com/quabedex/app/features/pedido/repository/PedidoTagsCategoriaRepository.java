/*
 * Spring Data derived queries for PedidoTagsCategoria within one Estrutura: full or paged lists, a
 * count for paging, and a lookup by name.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoTagsCategoria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PedidoTagsCategoriaRepository extends JpaRepository<PedidoTagsCategoria, Long>, Serializable {


    List<PedidoTagsCategoria> findByEstrutura(Estrutura estrutura, Pageable pageable);

    List<PedidoTagsCategoria> findByEstrutura(Estrutura estrutura);

    long countByEstrutura(Estrutura estrutura);

    /**
     * Returns the first row matching both the Estrutura and the exact nome, or null when none
     * matches.
     */
    PedidoTagsCategoria findFirstByEstruturaAndNome(Estrutura estrutura, String nome);

}
