/*
 * Implements findProdutos as a read-only native SQL query that joins products to their client,
 * product definition and supplier, and maps each row into ClienteProdutoDTO.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteProdutoDTO;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class ClienteProdutoRepositoryImpl implements ClienteProdutoRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional(readOnly = true)
	public List<ClienteProdutoDTO> findProdutos(EstruturaUsuario eu, Set<Long> clientesId) {
		// Inner joins drop any product lacking a definition or supplier; the estrutura_id filter
		// keeps results inside the caller's Estrutura even when the id set names clients from
		// elsewhere.
		String sql = "select cp.id,cp.cliente_id,cpc.nome produto_cadastro,cf.nome fornecedor,cp.quantidade,cp.quantidade_dias, cp.valor,cp.desconto,cp.data_ativacao,cp.data_fidelidade " + 
				 " from cliente c,cliente_produto cp,cliente_produto_cadastro cpc,cliente_fornecedor cf " +
				" WHERE c.id=cp.cliente_id  and cp.cliente_produto_cadastro_id=cpc.id and cp.cliente_fornecedor_id=cf.id " + 
				" and cp.cliente_id in :clientesId and c.estrutura_id=:estruturaId";

		Query query = manager.createNativeQuery(sql, ClienteProdutoDTO.class);
		query.setParameter("clientesId", clientesId);
		// Reads the Estrutura through the EstruturaUsuario, so eu and its Estrutura must be
		// non-null.
		query.setParameter("estruturaId", eu.getEstrutura().getId());

		return query.getResultList();
	}

}
