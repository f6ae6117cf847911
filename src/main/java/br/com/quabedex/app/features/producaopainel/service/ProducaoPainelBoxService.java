/*
 * Service over ProducaoPainelBoxRepository for the boxes of a structure, listed in posicao order.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelBoxRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ProducaoPainelBoxService {

	@Autowired
	private ProducaoPainelBoxRepository repository;

	public long countByEstrutura(Estrutura e) {
		return repository.countByEstrutura(e);
	}

	public List<ProducaoPainelBox> getByEstrutura(Estrutura e) {
		// Delegates to the overload with a null Pageable, reusing the same posicao-ordered query.
		return getByEstrutura(e, null);
	}

	public List<ProducaoPainelBox> getByEstrutura(Estrutura e, Pageable pageable) {
		// Results come back ordered by posicao. The Pageable, when given, limits them to one page.
		return repository.findByEstruturaOrderByPosicao(e, pageable);
	}

	public ProducaoPainelBox save(ProducaoPainelBox box) {
		return repository.save(box);
	}

	/**
	 * No transactional annotation here, so the call relies on the repository's own transaction.
	 */
	public void delete(ProducaoPainelBox box) {
		repository.delete(box);
	}
}
