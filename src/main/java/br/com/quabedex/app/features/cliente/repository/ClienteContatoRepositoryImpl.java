/*
 * Runs a read-only native SQL join through a container-managed EntityManager and maps each
 * resulting row into ClienteContatoDTO.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteContatoDTO;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class ClienteContatoRepositoryImpl implements ClienteContatoRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional(readOnly = true)
	public List<ClienteContatoDTO> findCnpjs(Estrutura estrutura, Set<String> cnpjs) {
		// Joins contacts to their clients and keeps only clients of the given Estrutura whose
		// cpf_cnpj is in the set, so one client can contribute several contact rows.
		String sql = "SELECT cc.id,c.cpf_cnpj,c.nome,c.tags,cc.tipo,cc.valor,cc.nivel_relevancia,cc.verificado from cliente_contato cc,cliente c where cc.cliente_id=c.id and c.estrutura_id=:estruturaId and c.cpf_cnpj in :lista ";
		Query query = manager.createNativeQuery(sql, ClienteContatoDTO.class);
		// Calls getId directly, so estrutura must be non-null.
		query.setParameter("estruturaId", estrutura.getId());
		// Binding a collection expands it into the IN list, one bound value per element.
		query.setParameter("lista", cnpjs);
		return query.getResultList();

	}
}
