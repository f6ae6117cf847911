/*
 * Service over ProducaoColunasRepository for a panel's columns: id lookup, a paged list with a
 * matching count, save, and delete.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoColunasRepository;

import jakarta.transaction.Transactional;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ProducaoColunasService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private ProducaoColunasRepository pcr;

	public ProducaoColunas getById(Long id) {
		// Optional.get() throws NoSuchElementException when no column has this id.
		return pcr.findById(id).get();
	}

	public List<ProducaoColunas> getColunas(ProducaoPainel pp, String nome, Pageable pageable) {
		// A null or empty name means no filter. countColunas applies the same rule, so a page and
		// its total agree.
		if (nome != null && !nome.isEmpty()) {
			return pcr.findByProducaoPainelAndNomeContains(pp, nome, pageable);
		}
		return pcr.findByProducaoPainel(pp, pageable);
	}

	public long countColunas(ProducaoPainel pp, String nome) {
		if (nome != null && !nome.isEmpty()) {
			return pcr.countByProducaoPainelAndNomeContains(pp, nome);
		}
		return pcr.countByProducaoPainel(pp);
	}

	public ProducaoColunas save(ProducaoColunas pc) {
		return pcr.save(pc);
	}

	@Transactional
	public void delete(ProducaoColunas pc) {
		// Replaces the passed instance with one reloaded with its children, then reads and prints
		// both child collection sizes inside the transaction. flush then sends the delete to the
		// database before the method ends, so constraint errors surface here.
		pc = pcr.findByIdWithChildren(pc.getId()).get();
		System.out.println("Filhos etapa: " + pc.getProducaoPedidoEtapa().size());
		System.out.println("Filhos item etapa: " + pc.getProducaoPedidoItemEtapa().size());
		pcr.delete(pc);
		pcr.flush();
	}
}
