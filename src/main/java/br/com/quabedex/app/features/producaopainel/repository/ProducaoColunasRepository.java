/*
 * Spring Data JPA repository for the ProducaoColunas columns of a ProducaoPainel. The paged list
 * queries, optionally narrowed to names containing a substring, have count queries with the same
 * filters, so a page and its total can be read together. A single custom query loads one column
 * with both child associations.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProducaoColunasRepository extends JpaRepository<ProducaoColunas, Long> , Serializable{

	List<ProducaoColunas> findByProducaoPainelAndNomeContains(ProducaoPainel producaoPainel, String nome, Pageable pageable);

	List<ProducaoColunas> findByProducaoPainel(ProducaoPainel producaoPainel, Pageable pageable);

	List<ProducaoColunas> findByProducaoPainel(ProducaoPainel producaoPainel);

	long countByProducaoPainelAndNomeContains(ProducaoPainel painel, String query);

	long countByProducaoPainel(ProducaoPainel painel);
	
	/**
	 * LEFT JOIN FETCH loads both child associations in the same query and still returns a column
	 * that has none; an unknown id gives an empty Optional.
	 */
	@Query("SELECT c FROM ProducaoColunas c " +
			"LEFT JOIN FETCH c.producaoPedidoEtapa " +
			"LEFT JOIN FETCH c.producaoPedidoItemEtapa " +
			"WHERE c.id = :id")
	Optional<ProducaoColunas> findByIdWithChildren(@Param("id") Long id);
}
