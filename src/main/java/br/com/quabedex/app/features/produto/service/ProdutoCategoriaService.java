/*
 * Spring service that picks which categories an estrutura sees. Each query branches on whether the
 * estrutura's tipo has exclusive products, filtering by the estrutura itself if it does and by its
 * tipo otherwise. An estrutura, or its tipo, being null throws NullPointerException.
 * getCategoriaGenerica follows the same branch to find or create the single catch-all category.
 */
package br.com.quabedex.app.features.produto.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.repository.ProdutoCategoriaRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Product categories of an estrutura: those of the estrutura itself when its tipo has exclusive
 * products, otherwise those of its estrutura tipo.
 */
@Service
public class ProdutoCategoriaService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name of the catch-all category that imports use for products created on the fly.
	 */
	public static final String CATEGORIA_GENERICA = "GENERICA";

	@Autowired
	private ProdutoCategoriaRepository produtoCategoriaRepository;

	/**
	 * Unpaged list, using the same branch as the paged and counted variants.
	 */
	public List<ProdutoCategoria> getByEstrutura(Estrutura estrutura) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoCategoriaRepository.findByEstrutura(estrutura);
		}
		return produtoCategoriaRepository.findByEstruturaTipo(estrutura.getEstruturaTipo());
	}

	/**
	 * Paged list. Pair it with countByEstrutura for the total, since both apply the same filter.
	 */
	public List<ProdutoCategoria> getByEstrutura(Estrutura estrutura, Pageable pageable) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoCategoriaRepository.findByEstrutura(estrutura, pageable);
		}
		return produtoCategoriaRepository.findByEstruturaTipo(estrutura.getEstruturaTipo(), pageable);
	}

	public long countByEstrutura(Estrutura estrutura) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoCategoriaRepository.countByEstrutura(estrutura);
		}
		return produtoCategoriaRepository.countByEstruturaTipo(estrutura.getEstruturaTipo());
	}

	/**
	 * Name filter through the repository's Contains query, combined with the same
	 * exclusive-or-tipo choice. countByEstruturaAndNomeContains gives its matching total.
	 */
	public List<ProdutoCategoria> getByEstruturaAndNomeContains(Estrutura estrutura, String nome, Pageable pageable) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoCategoriaRepository.findByEstruturaAndNomeContains(estrutura, nome, pageable);
		}
		return produtoCategoriaRepository.findByEstruturaTipoAndNomeContains(estrutura.getEstruturaTipo(), nome, pageable);
	}

	public long countByEstruturaAndNomeContains(Estrutura estrutura, String nome) {
		if (estrutura.getEstruturaTipo().isProdutoExclusivo()) {
			return produtoCategoriaRepository.countByEstruturaAndNomeContains(estrutura, nome);
		}
		return produtoCategoriaRepository.countByEstruturaTipoAndNomeContains(estrutura.getEstruturaTipo(), nome);
	}

	public ProdutoCategoria save(ProdutoCategoria produtoCategoria) {
		return produtoCategoriaRepository.save(produtoCategoria);
	}

	public void delete(ProdutoCategoria produtoCategoria) {
		produtoCategoriaRepository.delete(produtoCategoria);
	}

	/**
	 * Returns the catch-all category of the estrutura (or of its tipo), creating it on first use.
	 */
	public ProdutoCategoria getCategoriaGenerica(Estrutura estrutura) {
		// The flag decides both where the lookup searches and whether a created category is tied
		// to the estrutura, so a created category is found by the same lookup later.
		boolean exclusivo = estrutura.getEstruturaTipo().isProdutoExclusivo();
		ProdutoCategoria categoria = exclusivo
				? produtoCategoriaRepository.findByEstruturaAndNome(estrutura, CATEGORIA_GENERICA)
				: produtoCategoriaRepository.findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), CATEGORIA_GENERICA);
		if (categoria == null) {
			categoria = new ProdutoCategoria();
			categoria.setNome(CATEGORIA_GENERICA);
			categoria.setVisivelPainel(Boolean.TRUE);
			// The tipo is set in both cases. Only exclusive tipos also set the estrutura, which
			// matches the findByEstruturaAndNome lookup above.
			categoria.setEstruturaTipo(estrutura.getEstruturaTipo());
			if (exclusivo) {
				categoria.setEstrutura(estrutura);
			}
			// The saved instance is returned, so its id is already set when the caller gets it.
			categoria = produtoCategoriaRepository.save(categoria);
		}
		return categoria;
	}

}
