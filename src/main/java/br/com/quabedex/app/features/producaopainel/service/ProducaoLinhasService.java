/*
 * Service over ProducaoLinhasRepository for a panel's rows: id lookup, save, transactional delete,
 * and a paged list with a matching count.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoLinhasRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProducaoLinhasService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ProducaoLinhasRepository producaoLinhasRepository;

	public ProducaoLinhas getById(Long id) {
		// Throws NoSuchElementException from Optional.get() when the id is absent.
		return producaoLinhasRepository.findById(id).get();
	}

	public ProducaoLinhas save(ProducaoLinhas pl) {
		return producaoLinhasRepository.save(pl);
	}

	@Transactional
	public void delete(ProducaoLinhas pl) {
		producaoLinhasRepository.delete(pl);
	}

	public List<ProducaoLinhas> getLinhas(ProducaoPainel pp, String nome, Pageable pageable) {
		// A null or empty name lists every row of the panel; otherwise only rows whose name
		// contains it are listed. countLinhas uses the same test, so its total matches the pages
		// returned here.
		if (nome != null && !nome.isEmpty()) {
			return producaoLinhasRepository.findByProducaoPainelAndNomeContains(pp, nome, pageable);
		}
		return producaoLinhasRepository.findByProducaoPainel(pp, pageable);
	}

	public long countLinhas(ProducaoPainel pp, String nome) {
		if (nome != null && !nome.isEmpty()) {
			return producaoLinhasRepository.countByProducaoPainelAndNomeContains(pp, nome);
		}
		return producaoLinhasRepository.countByProducaoPainel(pp);
	}
}
