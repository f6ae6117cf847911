/*
 * Wraps ProducaoProdutosRepository for the products tied to a production line (ProducaoLinhas).
 * getProdutos and countProdutos share one name rule, so a paged list and its total describe the
 * same set. The remaining methods pass through for lookup of a single line-product link, unpaged
 * listing, saving and deletion, either one link or every link of a line.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoProdutos;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoProdutosRepository;
import br.com.quabedex.app.features.produto.model.Produto;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ProducaoProdutosService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private ProducaoProdutosRepository producaoProdutosRepository;

	/**
	 * A null or empty name returns every product of the line. Otherwise only products whose name
	 * contains the text are returned, paged by pageable.
	 */
	public List<ProducaoProdutos> getProdutos(ProducaoLinhas pl, String nome, Pageable pageable) {
		if (nome == null || nome.isEmpty()) {
			return producaoProdutosRepository.findByProducaoLinhas(pl, pageable);
		} else {
			return producaoProdutosRepository.findByProducaoLinhasAndProdutoNomeContains(pl, nome, pageable);
		}
	}

	/**
	 * Mirrors the branch in getProdutos so the count matches the filtered pages.
	 */
	public long countProdutos(ProducaoLinhas pl, String nome) {
		if (nome == null || nome.isEmpty()) {
			return producaoProdutosRepository.countByProducaoLinhas(pl);
		} else {
			return producaoProdutosRepository.countByProducaoLinhasAndProdutoNomeContains(pl, nome);
		}
	}

	/**
	 * Finds the single link between this line and this product, used to check whether a product is
	 * already attached.
	 */
	public ProducaoProdutos getByProducaoLinhaAndProduto(ProducaoLinhas pl, Produto p) {
		return producaoProdutosRepository.findByProducaoLinhasAndProduto(pl, p);
	}

	public ProducaoProdutos save(ProducaoProdutos pp) {
		return producaoProdutosRepository.save(pp);
	}

	/**
	 * Unpaged, so it returns every product of the line in one list.
	 */
	public List<ProducaoProdutos> getByProducaoLinhas(ProducaoLinhas pl) {
		return producaoProdutosRepository.findByProducaoLinhas(pl);
	}

	/**
	 * Removes every product link of the line in one repository call.
	 */
	public void deleteByProducaoLinhas(ProducaoLinhas pl) {
		producaoProdutosRepository.deleteByProducaoLinhas(pl);
	}

	public void delete(ProducaoProdutos pp) {
		producaoProdutosRepository.delete(pp);
	}
}
