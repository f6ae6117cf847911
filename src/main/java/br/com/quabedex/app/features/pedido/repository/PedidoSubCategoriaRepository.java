/*
 * Spring Data derived queries over PedidoSubCategoria within one Estrutura: a list filtered by
 * ativo and sorted by nome, plus a paged list and a count that a caller pairs to show one page and
 * the total.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoSubCategoria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PedidoSubCategoriaRepository extends JpaRepository<PedidoSubCategoria, Long>, Serializable {

    List<PedidoSubCategoria> findByEstruturaAndAtivoOrderByNome(Estrutura estrutura, Boolean ativo);

    List<PedidoSubCategoria> findByEstruturaOrderByNome(Estrutura estrutura, Pageable pageable);

    long countByEstruturaOrderByNome(Estrutura estrutura);

}
