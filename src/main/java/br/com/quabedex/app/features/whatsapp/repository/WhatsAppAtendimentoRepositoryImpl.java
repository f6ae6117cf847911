/*
 * Runs the hand-written native SQL behind WhatsAppAtendimentoRepositoryQuery through an injected
 * EntityManager. findAtendimento appends SQL fragments to a StringBuilder according to its
 * filters, binds exactly the parameters those fragments used, and maps rows onto
 * WhatsAppAtendimentoDTO. findInativos lists the ids of stale open attendances, and
 * sincronizarPedidoAtendimento copies an order's user onto the linked attendances and contacts.
 * Dates are sent as strings formatted with FormatDate.MYSQLDATETIME rather than as LocalDateTime.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFiltroEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.commons.datetime.FormatDate;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class WhatsAppAtendimentoRepositoryImpl implements WhatsAppAtendimentoRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional(readOnly = true)
	public List<WhatsAppAtendimentoDTO> findAtendimento(LocalDateTime dIni, LocalDateTime dFim, Estrutura estrutura,
			EstruturaUsuario eu, WhatsAppEtapaEnum etapa, WhatsAppFiltroEnum filtro, Set<String> cnpjs,
			Set<String> numeros) {
		StringBuilder sql = new StringBuilder();

		// Inner joins drop attendances with no atendente or user; the left join keeps rows with no
		// matching client in the same estrutura, leaving nome_cliente null.
		sql.append(
				"select w.id wid,wa.id,wa.cnpj,c.nome nome_cliente,w.nome,w.numero,w.email,wa.etapa,wa.data_hora_inicio data_inicio,wa.data_hora_fim data_fim,")
				.append(" wa.data_hora_transferencia data_transf,u.login,wa.ultima_mensagem,u.nome nome_usuario, wa.fechado_inatividade,wa.atendente_id, w.funcao,")
				.append(" wa.data_hora_ultima_mensagem,wa.data_hora_ultimo_envio,wa.pedido_id,wa.escolha_tipo ")
				.append(" from whatsapp_atendimento wa \n")
				.append(" join whatsapp w on (wa.whatsapp_id=w.id) \n")
				.append(" join whatsapp_conta wc on (w.whatsapp_conta_id=wc.id)\n")
				.append(" join estrutura_usuario eu on (wa.atendente_id=eu.id) \n")
				.append(" join usuario u on (eu.usuario_id=u.id)\n")
				.append(" left join cliente c on (wa.cnpj=c.cpf_cnpj and c.estrutura_id=wc.estrutura_id) ")
				.append(" WHERE wc.estrutura_id=:estruturaId");

		// filtro must not be null. Date bounds apply only when both are given: the two cadastro
		// filters test the contact's creation time, and the default branch tests the attendance's
		// start.
		if (filtro.equals(WhatsAppFiltroEnum.CADASTROS_COMPLETOS)) {
			if (dIni != null && dFim != null) {
				sql.append(" AND w.data_hora_criacao >=:dIni and w.data_hora_criacao <=:dFim ");
			}
			sql.append(" and w.email is not null and w.cpf_cnpj is not null and w.nome is not null and w.funcao is not null");

		} else if (filtro.equals(WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS)) {
			if (dIni != null && dFim != null) {
				sql.append(" AND w.data_hora_criacao >=:dIni and w.data_hora_criacao <=:dFim ");
			}
			sql.append(" and (w.email is null or w.cpf_cnpj is null or w.nome is null or w.funcao is null)");

		} else if (filtro.equals(WhatsAppFiltroEnum.MAIS_10MINUTOS)) {
			// This filter ignores dIni and dFim; its threshold is bound further down.
			sql.append(" AND wa.data_hora_ultima_mensagem <:mais10Minutos");
		} else {
			if (dIni != null && dFim != null) {
				sql.append(" AND wa.data_hora_inicio >=:dIni and wa.data_hora_inicio <=:dFim ");
			}
		}

		if (eu != null) {
			sql.append(" AND wa.atendente_id=:euId");
		}

		if (etapa != null) {
			sql.append(" AND wa.etapa=:etapa");
		}

		if (numeros != null && !numeros.isEmpty()) {
			sql.append(" AND w.numero in :numeros");
		}

		// cadastro filters match the contact's document and list one row per contact
		boolean filtrarCnpj = false;
		// The IN clause has to come before ORDER BY. That is why it is appended after
		// every other condition.
		if (filtro.equals(WhatsAppFiltroEnum.CADASTROS_COMPLETOS)
				|| filtro.equals(WhatsAppFiltroEnum.CADASTROS_INCOMPLETOS)) {
			if (cnpjs != null && !cnpjs.isEmpty()) {
				sql.append(" and w.cpf_cnpj in :cnpjs");
				filtrarCnpj = true;
			}

			// Keeps only each contact's highest-id attendance among those passing the same euId
			// and etapa filters. Example: for a contact with attendances 5 and 9 where only 5
			// matches etapa, row 5 is kept; without the etapa test inside, the max would be 9,
			// which fails the outer test and drops the contact.
			sql.append(" and wa.id=(select max(wa2.id) from whatsapp_atendimento wa2")
					.append(" join estrutura_usuario eu2 on (wa2.atendente_id=eu2.id)")
					.append(" join usuario u2 on (eu2.usuario_id=u2.id)")
					.append(" where wa2.whatsapp_id=wa.whatsapp_id");
			if (eu != null) {
				sql.append(" AND wa2.atendente_id=:euId");
			}
			if (etapa != null) {
				sql.append(" AND wa2.etapa=:etapa");
			}
			sql.append(") order by wa.id");
		} else {
			// Outside the cadastro filters, the match is on the attendance's own cnpj, not the
			// contact's cpf_cnpj.
			if (cnpjs != null && !cnpjs.isEmpty()) {
				filtrarCnpj = true;
				sql.append(" and wa.cnpj in :cnpjs");
			}

			sql.append(" order by wa.id desc");
		}

		// The bindings below mirror the conditions appended above; a named parameter that is bound
		// but absent from the SQL, or present but unbound, makes the query fail. euId and etapa
		// may occur twice, but one binding covers both.
		Query query = manager.createNativeQuery(sql.toString(), WhatsAppAtendimentoDTO.class);
		query.setParameter("estruturaId", estrutura.getId());

		if (eu != null)
			query.setParameter("euId", eu.getId());

		// The etapa column is compared against the constant name.
		if (etapa != null)
			query.setParameter("etapa", etapa.name());

		if (numeros != null && !numeros.isEmpty())
			query.setParameter("numeros", numeros);

		if (filtrarCnpj)
			query.setParameter("cnpjs", cnpjs);

		if (filtro.equals(WhatsAppFiltroEnum.MAIS_10MINUTOS)) {
			// The cutoff is ten minutes before now, e.g. at 14:30 it matches rows whose last
			// message is before 14:20.
			query.setParameter("mais10Minutos",
					LocalDateTime.now().minusMinutes(10).format(FormatDate.MYSQLDATETIME.toDTF()));
		} else {
			if (dIni != null && dFim != null) {
				query.setParameter("dIni", dIni.format(FormatDate.MYSQLDATETIME.toDTF()));
				query.setParameter("dFim", dFim.format(FormatDate.MYSQLDATETIME.toDTF()));
			}
		}

		return query.getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Long> findInativos(LocalDateTime dataHoraUltimaMensagem) {

		// Open means an etapa other than FECHADO; rows with a null last-message time never match,
		// since a comparison with NULL is not true.
		String sql = "SELECT wa.id from whatsapp_atendimento wa,whatsapp w where wa.whatsapp_id=w.id and wa.etapa !='FECHADO' and wa.data_hora_ultima_mensagem <:dataHoraUltimaMensagem";

		Query query = manager.createNativeQuery(sql, Long.class);
		query.setParameter("dataHoraUltimaMensagem", dataHoraUltimaMensagem.format(FormatDate.MYSQLDATETIME.toDTF()));

		return query.getResultList();
	}

	@Override
	@Transactional
	public void sincronizarPedidoAtendimento(Set<Long> pedidos) {

		// A multi-table UPDATE sets both the attendance's atendente and the contact's
		// ultimo_atendente to the order's estrutura_usuario_id, for attendances linked to the
		// given orders; executeUpdate needs the surrounding transaction.
		String sql = "update whatsapp_atendimento,whatsapp,pedido set "
				+ " whatsapp_atendimento.atendente_id=pedido.estrutura_usuario_id, whatsapp.ultimo_atendente_id=pedido.estrutura_usuario_id"
				+ " where whatsapp.id=whatsapp_atendimento.whatsapp_id" + " and whatsapp_atendimento.pedido_id=pedido.id"
				+ " and pedido.id in :pedidos";

		Query q = manager.createNativeQuery(sql);
		q.setParameter("pedidos", pedidos);

		// The affected row count is discarded.
		q.executeUpdate();

	}

}
