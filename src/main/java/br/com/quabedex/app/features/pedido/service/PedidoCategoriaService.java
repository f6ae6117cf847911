/*
 * Thin service over PedidoCategoriaRepository for an Estrutura's categories: name-ordered listing
 * by active flag or by page, a count, save, and delete by item or by Estrutura, each a direct
 * repository call.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoCategoria;
import br.com.quabedex.app.features.pedido.repository.PedidoCategoriaRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class PedidoCategoriaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoCategoriaRepository pedidoCategoriaRepository;

	/**
	 * Filters by the ativo flag and sorts by name.
	 */
	public List<PedidoCategoria> getByEstruturaAndAtivo(Estrutura e, Boolean ativo){
		return pedidoCategoriaRepository.findByEstruturaAndAtivoOrderByNome(e, ativo);
	}

	public List<PedidoCategoria> getByEstrutura(Estrutura e, Pageable pageable){
		return pedidoCategoriaRepository.findByEstruturaOrderByNome(e, pageable);
	}
	
	/**
	 * Total count to pair with the paged listing above.
	 */
	public long countByEstrutura(Estrutura e){
		return pedidoCategoriaRepository.countByEstruturaOrderByNome(e);
	}
	
	public PedidoCategoria save(PedidoCategoria pc) {
		return pedidoCategoriaRepository.save(pc);
	}

	public void delete(PedidoCategoria pc) {
		pedidoCategoriaRepository.delete(pc);
	}

	public void deleteByEstrutura(Estrutura e) {
		// Removes every category of the given Estrutura at once.
		pedidoCategoriaRepository.deleteByEstrutura(e);
	}
}
