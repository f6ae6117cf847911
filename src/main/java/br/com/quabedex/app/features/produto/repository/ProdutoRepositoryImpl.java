/*
 * Custom fragment behind ProdutoRepositoryQuery, which Spring Data merges into ProdutoRepository
 * by the Impl suffix. findProdutos assembles a native SQL join of produto, produto_categoria and
 * estrutura_tipo, appends a condition for each non-null filter, binds the same parameters
 * afterwards and returns the rows as ProdutoDTO.
 */
package br.com.quabedex.app.features.produto.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.produto.dto.ProdutoDTO;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public class ProdutoRepositoryImpl implements ProdutoRepositoryQuery, Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager manager;

    @Override
    @Transactional(readOnly = true)
    public List<ProdutoDTO> findProdutos(EstruturaTipo estruturaTipo, String nome, ProdutoCategoria categoria, Boolean ativo, Pageable pageable) {

        // A null type short-circuits to an empty list before any SQL runs.
        if (estruturaTipo == null) {
            return new ArrayList<>();
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select produto.id,produto.nome,produto_categoria.nome categoria,produto.ativo,produto.origem,produto.valor,");
        sql.append("produto.desconto_prateleira,produto.compromisso_mensal,produto.soma_quantidade,estrutura_tipo.nome estrutura_tipo");
        sql.append(" from produto , produto_categoria,estrutura_tipo");
        sql.append(" WHERE produto.produto_categoria_id=produto_categoria.id and produto.estrutura_tipo_id=estrutura_tipo.id");
        sql.append(" AND produto.estrutura_tipo_id=:estruturaTipoId");

        // nome is bound unchanged, so LIKE matches the whole name unless the caller includes %
        // wildcards.
        if (nome != null && !nome.isEmpty()) {
            sql.append(" and produto.nome like :nome");
        }
        if (categoria != null) {
            sql.append(" and produto_categoria_id=:produtoCategoriaId");
        }
        if (ativo != null) {
            sql.append(" and produto.ativo=:ativo");
        }

        // Paging sorts by id so pages stay in a fixed order; for example, page 2 of size 20 binds
        // limit 20 and offset 40.
        if (pageable != null) {
            sql.append(" order by produto.id limit :limit offset :offset");
        }

        // Native query with ProdutoDTO as the result class; the column aliases categoria and
        // estrutura_tipo come from the select above.
        Query query = manager.createNativeQuery(sql.toString(), ProdutoDTO.class);

        query.setParameter("estruturaTipoId", estruturaTipo.getId());

        // Each binding repeats the condition of its append above, because binding a name absent
        // from the SQL makes JPA throw IllegalArgumentException.
        if (nome != null && !nome.isEmpty()) {
            query.setParameter("nome", nome);
        }
        if (categoria != null) {
            query.setParameter("produtoCategoriaId", categoria.getId());
        }
        if (ativo != null) {
            query.setParameter("ativo", ativo);
        }

        if (pageable != null) {
            query.setParameter("limit", pageable.getPageSize());
            query.setParameter("offset", pageable.getOffset());
        }

        return query.getResultList();
    }

}
