/*
 * Spring Data repository for pedido categories scoped to a structure, with an active-filtered list
 * sorted by name, a paged list with its matching count, and a bulk removal of every category of
 * one structure.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoCategoria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoCategoriaRepository extends JpaRepository<PedidoCategoria, Long>, Serializable {

	public List<PedidoCategoria> findByEstruturaAndAtivoOrderByNome(Estrutura estrutura, Boolean ativo);
    /**
     * Page contents come from the Pageable, while the ordering is by name; pair it with
     * countByEstruturaOrderByNome for the total.
     */
    public List<PedidoCategoria> findByEstruturaOrderByNome(Estrutura estrutura,Pageable page);
    
    @Transactional
    @Modifying
    public void deleteByEstrutura(Estrutura estrutura);
    public long countByEstruturaOrderByNome(Estrutura estrutura);
}
