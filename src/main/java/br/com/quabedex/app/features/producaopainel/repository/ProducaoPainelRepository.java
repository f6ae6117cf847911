/*
 * Spring Data JPA repository for ProducaoPainel panels of an Estrutura, with name lookups, paged
 * lists with counts and the default-panel lookup.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Extending ProducaoPainelRepositoryQuery adds its hand-written query methods to this repository
 * as a Spring Data custom fragment.
 */
public interface ProducaoPainelRepository extends JpaRepository<ProducaoPainel, Long> , ProducaoPainelRepositoryQuery,Serializable {

	/**
	 * Descending order on padrao puts panels with padrao true ahead of the rest.
	 */
	List<ProducaoPainel> findByEstruturaOrderByPadraoDesc(Estrutura estrutura);

	/**
	 * Returns null, not an exception, when no panel of the Estrutura has that padrao value.
	 */
	ProducaoPainel findFirstByEstruturaAndPadrao(Estrutura estrutura,boolean padrao);

	List<ProducaoPainel> findByEstruturaAndNome(Estrutura estrutura, String nome);

	/**
	 * The property path goes through estrutura.estruturaTipo, so it matches panels of every
	 * Estrutura of that type.
	 */
	List<ProducaoPainel> findByEstruturaEstruturaTipoAndNome(EstruturaTipo tipo, String nome);

	List<ProducaoPainel> findByEstruturaAndNomeContains(Estrutura estrutura, String query, Pageable pageable);

	List<ProducaoPainel> findByEstrutura(Estrutura estrutura, Pageable pageable);

	long countByEstruturaAndNomeContains(Estrutura estrutura, String query);

	long countByEstrutura(Estrutura estrutura);

}
