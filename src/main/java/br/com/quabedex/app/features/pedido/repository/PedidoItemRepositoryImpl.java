/*
 * Implements the custom pedido item queries with native SQL: ids of items missing a structure, a
 * per-product proposal summary for one pedido, and a list of one pedido's items that have a
 * number. PedidoItemRepository exposes them through the PedidoItemRepositoryQuery fragment.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoItemPropostaDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoItemResumoLinhaDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class PedidoItemRepositoryImpl implements PedidoItemRepositoryQuery, Serializable{

	private static final long serialVersionUID = 1L;
	@PersistenceContext
    private EntityManager manager;

	@Override
	@Transactional(readOnly=true)
	public List<Long> findForEstrutura() {
		// Returns at most 100000 ids per call and has no ORDER BY, so when more rows qualify the
		// database decides which ones come back.
		String sql="select id from pedido_item where estrutura_id is null limit 100000";
		Query query=manager.createNativeQuery(sql, Long.class);
		return query.getResultList();
	}
	
	@Override
	@Transactional(readOnly=true)
	public List<PedidoItemPropostaDTO> findPropostaItens(Long pedidoId, Boolean comp) {
        
		 // Groups a pedido's items by product, summing quantity and quantity times (unit price
		 // minus per-item discount). For example, items of one product with quantity 2 at 10 less
		 // 1 and quantity 1 at 12 less 0 give quantidade 3 and valor 2*9+1*12 = 30. Only products
		 // whose compromisso_mensal equals comp are kept; a null comp matches none, because = NULL
		 // is never true in SQL.
		 String sql="SELECT pi.id,produto.nome nome_produto,sum(pi.quantidade) quantidade,pi.numero, sum(pi.quantidade*(pi.valor_unitario-pi.desconto_por_item)) valor," +
		            " produto.quantos_megas, produto.compromisso_mensal " +
		            " FROM pedido_item pi,produto " +
					"  WHERE pi.pedido_id=:pedidoId AND pi.produto_id=produto.id AND produto.compromisso_mensal=:comp GROUP BY produto.id";
		        Query query=manager.createNativeQuery(sql, PedidoItemPropostaDTO.class);
		        query.setParameter("pedidoId", pedidoId);
		        query.setParameter("comp", comp);
			return query.getResultList();
	}
	
	 @Override
   @Transactional(readOnly = true)
   public List<PedidoItemResumoLinhaDTO> findResumoLinhas(Long pedidoId) {
           // Keeps only items whose numero is neither null nor empty, joined to the product name.
           String sql = "SELECT pi.id,pi.numero,produto.nome nome_produto  FROM pedido_item pi,produto   WHERE pi.pedido_id=:pedidoId AND pi.produto_id=produto.id AND pi.numero is not null  AND pi.numero !=''";
           Query query = manager.createNativeQuery(sql, PedidoItemResumoLinhaDTO.class);
           query.setParameter("pedidoId", pedidoId);
           return query.getResultList();
   }
	

}
