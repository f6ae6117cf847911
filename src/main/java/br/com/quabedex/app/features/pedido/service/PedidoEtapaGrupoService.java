/*
 * Thin service over PedidoEtapaGrupoRepository that saves, lists, counts and deletes etapa groups.
 * Lists and counts are scoped to one estrutura.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoEtapaGrupo;
import br.com.quabedex.app.features.pedido.repository.PedidoEtapaGrupoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class PedidoEtapaGrupoService {
	
	@Autowired
	private PedidoEtapaGrupoRepository repository;
	
	public PedidoEtapaGrupo save(PedidoEtapaGrupo peg) {
		return repository.save(peg);
	}
	
	public List<PedidoEtapaGrupo> getByEstrutura(Estrutura e){
		// Delegates to the paged overload with a null Pageable, leaving it to the repository query
		// to decide what an unpaged call returns.
		return this.getByEstrutura(e, null);
	}
	
	public List<PedidoEtapaGrupo> getByEstrutura(Estrutura e,Pageable p){
		return repository.findByEstrutura(e,p);
	}
	
	public long countByEstrutura(Estrutura e){
		return repository.countByEstrutura(e);
	}
	
	public void delete(PedidoEtapaGrupo peg) {
		repository.delete(peg);
	}

}
