/*
 * Supplies the export query as a native SQL join instead of a derived method, returning one flat
 * DTO per kanban row of a structure.
 */
package br.com.quabedex.app.features.kanbanpedidos.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidosDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class KanbanPedidosRepositoryImpl implements KanbanPedidosRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;
	
	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional(readOnly = true)
	public List<KanbanPedidosDTO> findForExportation(Estrutura e) {
		// Inner joins drop rows that lack a user or a stage, while the left join keeps users
		// without a team and gives them a null team name. ativo=1 yields ATIVO and any other
		// value, NULL included, yields INATIVO.
		String sql = "SELECT k.id,"
				+ "u.nome usuario_nome,"
				+ "u.login usuario_login,"
				+ "u.perfil usuario_perfil,"
				+ "pe.nome etapa_nome,"
				+ "k.position, "
				+ " if (eu.ativo=1,'ATIVO','INATIVO') situacao,"
				+ "pe.pedido_tipo etapa_tipo, equipe.nome usuario_equipe from kanban_pedidos k "
				+ "join estrutura_usuario eu on (eu.id=k.estrutura_usuario_id) "
				+ "join usuario u on (eu.usuario_id=u.id) join pedido_etapa pe on (k.pedido_etapa_id=pe.id) "
				+ "left join equipe on (eu.equipe_id=equipe.id)"
				+ " where eu.estrutura_id=:estruturaId";
		
		// The query runs read-only, and the structure id is its only parameter, bound by name.
		Query query = manager.createNativeQuery(sql, KanbanPedidosDTO.class);
		query.setParameter("estruturaId", e.getId());
		return query.getResultList();
	}

}
