/*
 * Hand-written parts of the Pedido repository, built on the injected EntityManager and native
 * MySQL. One bulk statement edits the comma-separated tags column of a chosen set of orders,
 * limited to orders whose estrutura_usuario belongs to the given estrutura. Two read-only queries
 * map rows into PedidoResumeDTO and PedidoEtapaDTO.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.AtividadeTagsActionEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoEtapaDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoResumeDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class PedidoRepositoryImpl implements PedidoRepositoryQuery, Serializable {
	private static final long serialVersionUID = 1L;
	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional
	public void updateListaPedidoTags(Estrutura estrutura,AtividadeTagsActionEnum action,String tags,Set<Long> ids) {
		final StringBuilder sql=new StringBuilder();
		 sql.append("update pedido,estrutura_usuario set ");
		 // INSERIR only touches orders that do not already list the tag, using find_in_set over
		 // the comma-separated tags with null read as ''. For example, tags 'a,b' qualifies for
		 // tag 'c' but not for tag 'b'.
		 if(action.equals(AtividadeTagsActionEnum.INSERIR)) {
		   sql.append("pedido.tags=TAG_CHANGE(pedido.tags,:tag,'INSERIR')");
		   sql.append(" where not find_in_set(:tag,ifnull(pedido.tags,''))");
		 }else if(action.equals(AtividadeTagsActionEnum.EXCLUIR)) {
			 sql.append("pedido.tags=TAG_CHANGE(tags,:tag,'EXCLUIR')");
			 // Rows with null tags make find_in_set return NULL and are skipped, as are rows that
			 // do not list the tag.
			 sql.append(" where find_in_set(:tag,pedido.tags) ");
		 }else if(action.equals(AtividadeTagsActionEnum.LIMPAR)) {
			 sql.append("pedido.tags=''");
			 // The always-true condition lets the shared " and ..." clauses below attach to every
			 // action.
			 sql.append(" where 1=1");
		 }else if(action.equals(AtividadeTagsActionEnum.SOBREPOR)) {
			 sql.append("pedido.tags=:tag");
			 sql.append(" where 1=1");
		 }
		 
		  sql.append(" and pedido.estrutura_usuario_id=estrutura_usuario.id");
		  sql.append(" and estrutura_usuario.estrutura_id=:estruturaId");
		  sql.append(" and pedido.id in :ids");
		  Query query =  manager.createNativeQuery(sql.toString());
		  // LIMPAR's SQL has no :tag placeholder, and binding a name absent from the query makes
		  // JPA throw IllegalArgumentException.
		  if(!action.equals(AtividadeTagsActionEnum.LIMPAR))
		    query.setParameter("tag",tags);
		  query.setParameter("estruturaId",estrutura.getId());
		  query.setParameter("ids",ids);
		  query.executeUpdate();
	}

	@Override
	@Transactional(readOnly = true)
	public List<PedidoResumeDTO> findForResume(EstruturaUsuario eu,String cpfCnpj) {
		StringBuilder sql=new StringBuilder();
		// Filters by the estrutura of eu, not by eu itself, so orders owned by any user of that
		// estrutura are returned for the client document. Orders with a numero_pedido_origem are
		// left out, and the newest update comes first.
		sql.append("select p.id, p.numero,pe.nome as status,p.data_cadastro,p.data_hora_atualizacao,p.estrutura_usuario_id, p.pedido_tipo as tipo_atividade,p.tags,p.compromisso_mensal,p.total,p.data_retorno_futuro,u.login from pedido p,pedido_etapa pe,cliente c,estrutura_usuario eu,usuario u where p.pedido_etapa_id=pe.id  and p.cliente_id=c.id and p.estrutura_usuario_id=eu.id and eu.usuario_id=u.id and eu.estrutura_id=:estruturaId and c.cpf_cnpj=:cpfCnpj and (p.numero_pedido_origem is null or p.numero_pedido_origem='') order by p.data_hora_atualizacao desc");
		Query query=manager.createNativeQuery(sql.toString(),PedidoResumeDTO.class);
		query.setParameter("estruturaId",eu.getEstrutura().getId());
		query.setParameter("cpfCnpj", cpfCnpj);
		return query.getResultList();
	}

	@SuppressWarnings("unchecked")
	@Override
	@Transactional(readOnly = true)
	public List<PedidoEtapaDTO> findByEtapaAndAtualizacao(Estrutura estrutura,
			LocalDateTime dataInicial, LocalDateTime dataFinal, Set<Long> etapaIds) {
		// Both update bounds are inclusive, and only stages listed in etapaIds qualify.
		String sql = "select p.id, p.numero, pe.nome status, p.data_hora_atualizacao data_atualizacao " 
				+ " from pedido p,pedido_etapa pe,estrutura_usuario eu where p.pedido_etapa_id=pe.id AND p.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId"
				+ " AND p.pedido_etapa_id in :pedidoEtapaIds AND p.data_hora_atualizacao >= :dataInicial AND p.data_hora_atualizacao <= :dataFinal";
		Query query = manager.createNativeQuery(sql, PedidoEtapaDTO.class);
		query.setParameter("estruturaId", estrutura.getId());
		query.setParameter("pedidoEtapaIds", etapaIds);
		query.setParameter("dataInicial", dataInicial);
		query.setParameter("dataFinal", dataFinal);
		return query.getResultList();
	}
}
