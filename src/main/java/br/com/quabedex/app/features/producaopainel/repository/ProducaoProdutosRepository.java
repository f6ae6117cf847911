/*
 * Spring Data repository for the products attached to a production row (ProducaoLinhas). Each
 * paired find and count method gives one page and its total, and Contains matches the product name
 * as a substring.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoProdutos;
import br.com.quabedex.app.features.produto.model.Produto;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface ProducaoProdutosRepository extends JpaRepository<ProducaoProdutos, Long>, Serializable {

	List<ProducaoProdutos> findByProducaoLinhasAndProdutoNomeContains(ProducaoLinhas producaoLinhas, String nome, Pageable pageable);

	List<ProducaoProdutos> findByProducaoLinhas(ProducaoLinhas producaoLinhas, Pageable pageable);

	List<ProducaoProdutos> findByProducaoLinhas(ProducaoLinhas producaoLinhas);

	long countByProducaoLinhasAndProdutoNomeContains(ProducaoLinhas producaoLinhas, String nome);

	long countByProducaoLinhas(ProducaoLinhas producaoLinhas);

	/**
	 * Returns a single result per row and product. It returns null when nothing matches, and
	 * Spring Data throws when more than one entity matches.
	 */
	ProducaoProdutos findByProducaoLinhasAndProduto(ProducaoLinhas producaoLinha, Produto produto);

	/**
	 * Derived delete that removes every product of the given row. It opens a transaction when the
	 * caller has none.
	 */
	@Modifying
	@Transactional
	void deleteByProducaoLinhas(ProducaoLinhas producaoLinhas);

}
