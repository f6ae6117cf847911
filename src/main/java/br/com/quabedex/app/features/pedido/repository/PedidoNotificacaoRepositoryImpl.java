/*
 * Runs native SQL that lists order notifications as PedidoNotificacaoDTO rows, joining each
 * notification to its order, the order's estrutura_usuario and user, and the client. The three
 * lookups share the same select list. They differ in how the order's owner is joined and filtered:
 * by one estrutura_usuario id, by a set of them within a date range, or by a date and time cutoff
 * for pending notifications. Each query runs in a read-only transaction through the injected
 * EntityManager.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoNotificacaoDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class PedidoNotificacaoRepositoryImpl implements PedidoNotificacaoRepositoryQuery, Serializable {
	private static final long serialVersionUID = 1L;
	@PersistenceContext
	private EntityManager manager;
	@Override
	@Transactional(readOnly = true)
	public List<PedidoNotificacaoDTO> findByEstruturaUsuarioId(Long euId, boolean admin) {
		// The scalar subquery with uuid_short() gives each result row its own id, separate from
		// notificacao_id, so the DTO's id differs on every call even for the same notification.
		String sql="select (select uuid_short()) as id,pn.id notificacao_id,p.id pedido_id, p.numero as numero_atividade,c.cpf_cnpj cpf_cnpj_cliente,c.nome nome_cliente,pn.data data_notificacao,pn.hora hora_notificacao,p.complementos informacoes,pn.observacao,u.nome nome_usuario,pn.tipo,pn.quem from pedido_notificacao pn join pedido p on (pn.pedido_id=p.id)";
		// With admin true, both the join and the filter use estrutura_usuario_adm_id, so
		// nome_usuario becomes the admin user's name. For example, admin=true with euId=7 lists
		// notifications of orders administered by 7 and names that user.
		if(admin)
			sql+=" join estrutura_usuario eu on (p.estrutura_usuario_adm_id=eu.id)";
		else
			sql+=" join estrutura_usuario eu on (p.estrutura_usuario_id=eu.id)";
		sql+=" join usuario u on (eu.usuario_id=u.id) join cliente c on (p.cliente_id=c.id)";
		if(admin)
			sql+=" WHERE p.estrutura_usuario_adm_id=:estruturaUsuarioId";
		else
			sql+=" WHERE p.estrutura_usuario_id=:estruturaUsuarioId";

		Query query = manager.createNativeQuery(sql,PedidoNotificacaoDTO.class);
		query.setParameter("estruturaUsuarioId", euId);
		return query.getResultList();
	}
	@Override
	@Transactional(readOnly = true)
	public List<PedidoNotificacaoDTO> findForExportation(Set<Long> hierarquia, LocalDate inicio, LocalDate fim) {
		// Both date bounds are inclusive and compare only pn.data, so inicio=fim returns every
		// notification of that one day for orders owned by any estrutura_usuario id in hierarquia.
		String sql="select (select uuid_short()) as id,pn.id notificacao_id,p.id pedido_id, p.numero as numero_atividade,c.cpf_cnpj cpf_cnpj_cliente,c.nome nome_cliente,pn.data data_notificacao,pn.hora hora_notificacao,p.complementos informacoes,pn.observacao,u.nome nome_usuario,pn.tipo,pn.quem from pedido_notificacao pn join pedido p on (pn.pedido_id=p.id) join estrutura_usuario eu on (p.estrutura_usuario_id=eu.id) join usuario u on (eu.usuario_id=u.id) join cliente c on (p.cliente_id=c.id) WHERE p.estrutura_usuario_id in :hierarquia AND pn.data >= :inicio and pn.data<=:fim";

		Query query = manager.createNativeQuery(sql,PedidoNotificacaoDTO.class);
		query.setParameter("hierarquia", hierarquia);
		query.setParameter("inicio", inicio);
		query.setParameter("fim", fim);
		return query.getResultList();
	}
	@Override
	@Transactional(readOnly = true)
	public List<PedidoNotificacaoDTO> findNotificar(LocalDate data, LocalTime hora) {		
		// Picks notifications still marked notificada=0 for exactly the given day whose hora is at
		// or before the cutoff, skipping inactive estrutura or estrutura_usuario rows. For
		// example, data=today with hora=10:00 takes a 09:30 entry but not one at 10:30 or from
		// yesterday.
		String sql="select (select uuid_short()) as id,pn.id notificacao_id,p.id pedido_id, p.numero as numero_atividade,c.cpf_cnpj cpf_cnpj_cliente,c.nome nome_cliente,pn.data data_notificacao,pn.hora hora_notificacao,p.complementos informacoes,pn.observacao,u.nome nome_usuario,pn.tipo,pn.quem from pedido_notificacao pn join pedido p on (pn.pedido_id=p.id) join estrutura_usuario eu on (p.estrutura_usuario_id=eu.id) join usuario u on (eu.usuario_id=u.id) join estrutura e on (eu.estrutura_id=e.id) join cliente c on (p.cliente_id=c.id) WHERE e.ativo=1 and eu.ativo=1 AND pn.data =:data AND pn.hora <=:hora AND pn.notificada=0";
		Query query = manager.createNativeQuery(sql,PedidoNotificacaoDTO.class);
		query.setParameter("data", data);
		query.setParameter("hora", hora);
		return query.getResultList();
	}
	
	

}
