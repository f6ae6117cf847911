/*
 * Spring Data JPA repository for an Estrutura's ProducaoPainelBox entries, read page by page in
 * posicao order and counted with the same filter.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ProducaoPainelBoxRepository extends JpaRepository<ProducaoPainelBox, Long> {

	List<ProducaoPainelBox> findByEstruturaOrderByPosicao(Estrutura estrutura, Pageable pageable);

	long countByEstrutura(Estrutura estrutura);

}
