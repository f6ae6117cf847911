/*
 * Thin Spring service that passes listing, counting, saving and deleting of order subcategories to
 * the repository, with queries scoped to one Estrutura and listings sorted by name.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoSubCategoria;
import br.com.quabedex.app.features.pedido.repository.PedidoSubCategoriaRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class PedidoSubCategoriaService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private PedidoSubCategoriaRepository pedidoSubCategoriaRepository;
	
	/**
	 * Returns only the Estrutura's subcategories whose ativo flag equals the argument; pass TRUE
	 * for the active ones.
	 */
	public List<PedidoSubCategoria> getByEstruturaAndAtivo(Estrutura e, Boolean ativo){
		return pedidoSubCategoriaRepository.findByEstruturaAndAtivoOrderByNome(e,ativo);
	}
	
	public List<PedidoSubCategoria> getByEstrutura(Estrutura e, Pageable pageable){
		return pedidoSubCategoriaRepository.findByEstruturaOrderByNome(e,pageable);
	}
	
	/**
	 * Counts with the same filter as the paged listing above, ignoring ativo, so it can serve as
	 * that listing's total.
	 */
	public long countByEstrutura(Estrutura e) {
		return pedidoSubCategoriaRepository.countByEstruturaOrderByNome(e);
	}
	
	public PedidoSubCategoria save(PedidoSubCategoria pc) {
		return pedidoSubCategoriaRepository.save(pc);
	}
	
	public void delete(PedidoSubCategoria pc) {
		pedidoSubCategoriaRepository.delete(pc);
	}
	
}
