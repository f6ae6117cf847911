/*
 * Spring Data JPA repository for the ProducaoLinhas rows of a ProducaoPainel, with paged and
 * unpaged lists and matching counts.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ProducaoLinhasRepository extends JpaRepository<ProducaoLinhas, Long> , Serializable{

	/**
	 * Contains matches nome as a LIKE substring; countByProducaoPainelAndNomeContains applies the
	 * same filter without paging, so it gives the total behind each page.
	 */
	List<ProducaoLinhas> findByProducaoPainelAndNomeContains(ProducaoPainel producaoPainel, String nome, Pageable pageable);

	List<ProducaoLinhas> findByProducaoPainel(ProducaoPainel producaoPainel, Pageable pageable);

	List<ProducaoLinhas> findByProducaoPainel(ProducaoPainel producaoPainel);

	long countByProducaoPainelAndNomeContains(ProducaoPainel painel, String query);

	long countByProducaoPainel(ProducaoPainel painel);

}
