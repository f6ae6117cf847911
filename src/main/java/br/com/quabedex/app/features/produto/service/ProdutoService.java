package br.com.quabedex.app.features.produto.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.produto.dto.ProdutoDTO;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.repository.ProdutoRepository;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Product lookups of an estrutura (its own products when its tipo has exclusive products, otherwise
 * those of its estrutura tipo), the products export query and on-the-fly creation for imports.
 */
@Service
public class ProdutoService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ProdutoRepository produtoRepository;

	@Autowired
	private ProdutoCategoriaService produtoCategoriaService;

	public List<Produto> getProdutos(Estrutura estrutura) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoRepository.findByEstrutura(estrutura);
		}
		return produtoRepository.findByEstruturaTipo(estrutura.getEstruturaTipo());
	}

	/**
	 * Active products of the origem.
	 */
	public List<Produto> getProdutosByOrigem(Estrutura estrutura, ProdutoOrigem origem) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoRepository.findByEstruturaAndOrigemAndAtivo(estrutura, origem, true);
		}
		return produtoRepository.findByEstruturaTipoAndOrigemAndAtivo(estrutura.getEstruturaTipo(), origem, true);
	}

	public List<Produto> getProdutosByCategoria(Estrutura estrutura, ProdutoCategoria categoria) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoRepository.findByEstruturaAndCategoria(estrutura, categoria);
		}
		return produtoRepository.findByEstruturaTipoAndCategoria(estrutura.getEstruturaTipo(), categoria);
	}

	/**
	 * Active products of the origem and categoria.
	 */
	public List<Produto> getProdutosByOrigemAndCategoria(Estrutura estrutura, ProdutoOrigem origem,
			ProdutoCategoria categoria) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoRepository.findByEstruturaAndOrigemAndCategoriaAndAtivo(estrutura, origem, categoria, true);
		}
		return produtoRepository.findByEstruturaTipoAndOrigemAndCategoriaAndAtivo(estrutura.getEstruturaTipo(), origem,
				categoria, true);
	}

	/**
	 * Categories of the estrutura, as ProdutoCategoriaService gives them.
	 */
	public List<ProdutoCategoria> getByEstrutura(Estrutura estrutura) {
		return produtoCategoriaService.getByEstrutura(estrutura);
	}

	/**
	 * Rows of the products export. A non-empty nome matches as a substring.
	 */
	public List<ProdutoDTO> buscarProdutos(EstruturaTipo estruturaTipo, String nome, ProdutoCategoria categoria,
			Boolean ativo, Pageable pageable) {
		String filtroNome = nome == null || nome.isEmpty() ? nome : "%" + nome + "%";
		return produtoRepository.findProdutos(estruturaTipo, filtroNome, categoria, ativo, pageable);
	}

	/**
	 * Returns the product of the estrutura (tipo) with this nome and origem, creating it (active, no
	 * value) when there is none. The first match wins when names repeat; pedido is not read.
	 */
	public Produto getAndCreate(Pedido pedido, Estrutura estrutura, ProdutoOrigem origem, ProdutoCategoria categoria,
			String nome, String descricao) {
		boolean exclusivo = estrutura.getEstruturaTipo().isProdutoExclusivo();
		for (Produto existente : produtoRepository.findByEstruturaTipoAndNomeAndOrigem(estrutura.getEstruturaTipo(), nome,
				origem)) {
			// With exclusive products only the estrutura's own product counts.
			if (!exclusivo || (existente.getEstrutura() != null && existente.getEstrutura().getId().equals(estrutura.getId()))) {
				return existente;
			}
		}
		Produto produto = new Produto();
		produto.setNome(nome);
		produto.setDescricao(descricao);
		produto.setOrigem(origem);
		produto.setCategoria(categoria);
		produto.setEstruturaTipo(estrutura.getEstruturaTipo());
		if (exclusivo) {
			produto.setEstrutura(estrutura);
		}
		produto.setValor(BigDecimal.ZERO);
		produto.setDescontoPrateleira(BigDecimal.ZERO);
		produto.setSomaQuantidade(Boolean.TRUE);
		produto.setCompromissoMensal(Boolean.FALSE);
		produto.setApareceProposta(Boolean.FALSE);
		produto.setAtivo(Boolean.TRUE);
		return produtoRepository.save(produto);
	}

}
