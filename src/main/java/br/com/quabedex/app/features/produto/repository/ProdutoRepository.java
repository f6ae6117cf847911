/*
 * Spring Data repository for products: derived finders filter by structure type or structure,
 * origin, category, active flag and megas threshold, while native statements handle ID lists,
 * duplicate detection and re-pointing of references. The ProdutoRepositoryQuery interface adds the
 * hand-built DTO search from ProdutoRepositoryImpl, and JpaSpecificationExecutor accepts criteria
 * built elsewhere.
 */
package br.com.quabedex.app.features.produto.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ProdutoRepository extends JpaRepository<Produto, Long>, JpaSpecificationExecutor<Produto>, ProdutoRepositoryQuery {

    /**
     * Uses MySQL's FIND_IN_SET, so listaId is one comma-separated string such as "3,7,12", not a
     * collection.
     */
    @Query(nativeQuery = true, value = "SELECT * from produto where find_in_set(id,:listaId)")
    List<Produto> findByListaId(String listaId);

    Page<Produto> findByNomeContains(String nome, Pageable pageable);

    long countByNomeContains(String nome);

    /**
     * Returns products at or above the given megas value, smallest first; for example, megas 100
     * yields products with 100, 200 and 500 in that order.
     */
    List<Produto> findByEstruturaTipoAndOrigemAndQuantosMegasGreaterThanEqualAndAtivoOrderByQuantosMegas(EstruturaTipo estruturaTipo, ProdutoOrigem origem, BigDecimal megas, Boolean ativo);

    List<Produto> findByEstruturaTipoAndOrigemAndCompromissoMensalAndAtivoOrderByNome(EstruturaTipo estruturaTipo, ProdutoOrigem origem, Boolean compromissoMensal, Boolean ativo);

    List<Produto> findByEstruturaTipoAndNomeAndOrigem(EstruturaTipo estruturaTipo, String nome, ProdutoOrigem origem);

    List<Produto> findByEstruturaTipoAndNome(EstruturaTipo estruturaTipo, String nome);

    /**
     * Category is optional, because passing null for ?3 makes the category test true; the name is
     * matched as a substring via the surrounding %.
     */
    @Query("select p from Produto p where p.estruturaTipo = ?1 and p.nome like %?2% and (?3 is null or p.categoria = ?3) and p.ativo = ?4")
    List<Produto> findByEstruturaTipoAndNomeContainsAndCategoriaAndAtivo(EstruturaTipo estruturaTipo, String nomeProduto, ProdutoCategoria categoria, Boolean ativo, Pageable pageable);

    /**
     * Same filter as the query above, giving the total behind its pages.
     */
    @Query("select count(p) from Produto p where p.estruturaTipo = ?1 and p.nome like %?2% and (?3 is null or p.categoria = ?3) and p.ativo = ?4")
    long countByEstruturaTipoAndNomeContainsAndCategoriaAndAtivo(EstruturaTipo estruturaTipo, String nomeProduto, ProdutoCategoria categoria, Boolean ativo);

    List<Produto> findByEstruturaTipo(EstruturaTipo estruturaTipo);

    List<Produto> findByEstrutura(Estrutura estrutura);

    List<Produto> findByEstruturaTipoAndOrigemAndCategoriaAndAtivo(EstruturaTipo estruturaTipo, ProdutoOrigem origem, ProdutoCategoria categoria, Boolean ativo);

    List<Produto> findByEstruturaAndOrigemAndCategoriaAndAtivo(Estrutura estrutura, ProdutoOrigem origem, ProdutoCategoria categoria, Boolean ativo);

    List<Produto> findByEstruturaTipoAndCategoria(EstruturaTipo estruturaTipo, ProdutoCategoria categoria);

    List<Produto> findByEstruturaAndCategoria(Estrutura estrutura, ProdutoCategoria categoria);

    List<Produto> findByEstruturaTipoAndOrigem(EstruturaTipo estruturaTipo, ProdutoOrigem origem);

    List<Produto> findByEstruturaTipoAndOrigemAndAtivo(EstruturaTipo estruturaTipo, ProdutoOrigem origem, Boolean ativo);

    List<Produto> findByEstruturaAndOrigemAndAtivo(Estrutura estrutura, ProdutoOrigem origem, Boolean ativo);

    /**
     * Lists each name that occurs more than once within the given structure type.
     */
    @Query(nativeQuery = true, value = "select nome from produto WHERE estrutura_tipo_id=:estruturaTipoId group by estrutura_tipo_id,nome having count(*) >1")
    List<String> findDuplicados(@Param("estruturaTipoId") Long estruturaTipoId);

    /**
     * Moves every pedido_item reference from produtoIdDel to produtoId; the produto rows
     * themselves are not changed.
     */
    @Modifying
    @Query(nativeQuery = true, value = "update pedido_item set produto_id=:produtoId where produto_id=:produtoIdDel")
    void updatePedidos(@Param("produtoId") Long produtoId, @Param("produtoIdDel") Long produtoIdDel);

    /**
     * Despite its name it deletes, removing all producao_produtos rows for produtoIdDel.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from producao_produtos where produto_id=:produtoIdDel")
    void updatePainel(@Param("produtoIdDel") Long produtoIdDel);

    /**
     * Carries its own transaction, so it can run without one from the caller; Spring Data loads
     * the matching products and removes them one by one.
     */
    @Modifying
    @Transactional
    void deleteByEstrutura(Estrutura estrutura);
}
