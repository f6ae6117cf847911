/*
 * Custom search contract mixed into ProdutoRepository; findProdutos returns DTO rows filtered by
 * structure type, optional name, category and active flag, paged when pageable is non-null.
 */
package br.com.quabedex.app.features.produto.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.produto.dto.ProdutoDTO;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface ProdutoRepositoryQuery {

    List<ProdutoDTO> findProdutos(EstruturaTipo estruturaTipo, String nome, ProdutoCategoria categoria, Boolean ativo, Pageable pageable);

}
