/*
 * Builds and runs native SQL for a production panel. getProducaoByPedido and countProducaoByPedido
 * share getQueryProducaoPedido, which lists or counts orders (pedido) matching a
 * ProducaoPedidoFilter; getProducao and getProducaoExportacao share getQuery, which returns order
 * items matched against the rows and columns configured for a ProducaoPainel; the last two methods
 * read a panel's product and stage mappings. Each builder runs in the same order: SELECT list,
 * FROM and joins, WHERE clauses, optional ORDER BY and paging, then parameter binding. Each
 * parameter is bound under the same condition that appended its placeholder, so the two halves of
 * a builder must be changed together.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoSlaENUM;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoEtapaDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoExportacaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoFilterEtapaEnum;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoProdutoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.shared.model.CnpjCpfEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-call state besides its injected collaborators; every call builds a fresh
 * StringBuilder and Query.
 */
public class ProducaoPainelRepositoryImpl implements ProducaoPainelRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Container-injected; every query in this class is native SQL created through it.
	 */
	@PersistenceContext
	private EntityManager manager;

	/**
	 * Read only in the order builder, to decide whether linked orders are hidden when no
	 * order-number or linked-number list is given.
	 */
	@Autowired
	private EstruturaComplementoService complementoService;

	/**
	 * Consulted only for the ATIVIDADE_VISUALIZA_SOMENTE_PROPRIETARIO permission, which narrows
	 * the hierarchy condition to the order's owner.
	 */
	@Autowired
	private EstruturaUsuarioService eus;

	/**
	 * A null pageable gives an unpaged result. A null orderAsc leaves the rows without ORDER BY.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPedidoDTO> getProducaoByPedido(EstruturaUsuario eu, ProducaoPedidoFilter filter, Boolean orderAsc, Pageable pageable) {

		// count=false makes the builder emit the full column list, mapped to ProducaoPedidoDTO.
		Query query = this.getQueryProducaoPedido(eu, filter, pageable, false, orderAsc);
		return query.getResultList();
	}

	/**
	 * Counts with exactly the same WHERE clauses as the list, so the total matches the rows
	 * getProducaoByPedido can page through.
	 */
	@Override
	@Transactional(readOnly = true)
	public Integer countProducaoByPedido(EstruturaUsuario eu, ProducaoPedidoFilter filter) {

		// No pageable is passed and count is true, so no ORDER BY or limit is added. The scalar is
		// converted through its string form, so it does not depend on which numeric type the
		// driver returns.
		Query query = this.getQueryProducaoPedido(eu, filter, null, true, false);
		return StringUtil.toInteger(query.getSingleResult().toString());
	}

	/**
	 * Preconditions: getHierarquia, getFilterNumeroPedido, getFilterCnpj,
	 * getFilterNumeroVinculado, getConsiderarDatas and getEstrutura are dereferenced without null
	 * checks. The local index holds the index hint and is emptied by most optional filters.
	 */
	private Query getQueryProducaoPedido(EstruturaUsuario eu, ProducaoPedidoFilter filter, Pageable pageable, Boolean count, Boolean orderAsc) {

		// Writes the default back into the caller's filter, so the change outlives this call.
		// Every later WHATSAPP comparison relies on pedidoTipo being non-null.
		if (filter.getPedidoTipo() == null) {
			filter.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		}

		StringBuilder sql = new StringBuilder();

		// A stage-history filter (etapa enum plus a non-empty stage list) joins pedido_status,
		// which can yield several rows for one order. The count therefore counts distinct order
		// ids in that case and plain rows otherwise.
		if (count) {
			if (filter.getProducaoFilterEtapaEnum() != null && filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty()) {
				sql.append("SELECT COUNT(DISTINCT pedido.id) as total");
			}else {
			sql.append("SELECT COUNT(*) as total");
			}
		} else {

			// Same condition as the count branch: DISTINCT folds the duplicate rows that the
			// pedido_status join can produce.
			if (filter.getProducaoFilterEtapaEnum() != null && filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty()) {
				sql.append(" SELECT DISTINCT");
			} else {
				sql.append(" SELECT ");
			}

			// These aliases are what the result mapping to ProducaoPedidoDTO reads. Every appended
			// line must end with a comma except the final sla_horas column.
			sql.append(" pedido.id,pedido.tags,pedido.login_operadora,pedido.complementos,pedido.lead_sistema,pedido.data_retorno_futuro,");
			sql.append("     pedido.numero as numero_pedido,pedido.numero_pedido_vinculado,pedido.numero_pedido_origem,");
			sql.append("     cliente.cpf_cnpj,cliente.nome as nome_cliente,pedido.pedido_etapa_id,");
			sql.append("     pedido.data_hora_atualizacao,pedido.data_cadastro,pedido_etapa.nome as nome_status,usuario.nome nome_usuario,");
			sql.append("     uAdm.nome as nome_usuario_adm,pedido.pedido_tipo,pedido.notas_fiscais,");
			sql.append("     pedido_origem_etapa.nome nome_etapa_origem,");
			sql.append("     pedido_origem.id pedido_origem_id,");
			sql.append("     pedido_origem.nome nome_origem,");
			sql.append("     usuario.login login_usuario,");
			sql.append("     usuario.tags tag_usuario,pedido_etapa.atualiza_data_referencia,");
			sql.append("     equipe.nome equipe_usuario,pedido_etapa.sla_dias etapa_sla_dias,");
			// tempo uses the same NEO_TIMEDIFF expression as the SLA filter below, so the shown
			// value and the filter agree.
			sql.append("     pedido.data_hora_ultima_mov,NEO_TIMEDIFF(pedido.data_hora_ultima_mov,current_timestamp()) tempo,pedido_etapa.editavel,");
			sql.append("     pedido.numero_simulacao,pedido.cotacao as numero_cotacao,");
			sql.append("     pedido_categoria.nome pedido_categoria,pedido_sub_categoria.nome pedido_sub_categoria,");

			// The w and wa aliases exist only because of the WHATSAPP joins further down. Other
			// types select constants under the same aliases, so the result shape is identical for
			// every order type.
			if (filter.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)) {
				sql.append(" if (w.numero is null,'',w.numero) whatsapp_numero,if (wa.id is null,'0',wa.id) whatsapp_atendimento_id,");
				sql.append(" if (wa.fechado, true,false) whatsapp_fechado,if (w.nome is null,'',w.nome) whatsapp_nome,");
				sql.append(" wa.ultima_mensagem whats_ultima_mensagem,wa.lida whats_lida,wa.escolha_tipo as whatsapp_escolha_tipo,");
				sql.append(" w.login whats_login,");
			} else {
				sql.append(" '0' whatsapp_atendimento_id,'' whatsapp_numero,0 whatsapp_fechado,'' whatsapp_nome,'' whats_ultima_mensagem,0 whats_lida,'' whatsapp_escolha_tipo, '' whats_login,");
			}
			// Last selected column, so it carries no trailing comma. Any column added after it
			// must move the comma.
			sql.append("     pedido_etapa.sla_horas");

		}

		sql.append(" FROM");

		// index hint placed at "forceIndex"; cleared whenever a filter makes it unsuitable
		String index = "force index(idx_pedido_estrutura_tipo_etapa_data)";

		// Filtering by client name or CNPJ starts FROM at cliente, with no forceIndex token, so no
		// hint is applied. Both filters also clear index later.
		if (filter.getFilterNomeCliente() != null && !filter.getFilterNomeCliente().isEmpty()) {
			sql.append(" cliente ");
			sql.append(" join pedido on (pedido.cliente_id=cliente.id)");
		} else if (filter.getFilterCnpj() != null && !filter.getFilterCnpj().isEmpty()) {
			sql.append(" cliente ");
			sql.append(" join pedido on (pedido.cliente_id=cliente.id)");
		} else {
			// "forceIndex" is a placeholder replaced at query creation by the hint or by an empty
			// string. Since replace hits every occurrence, the token must not appear anywhere else
			// in the SQL.
			sql.append(" pedido  forceIndex ");
			sql.append(" join cliente on (pedido.cliente_id=cliente.id)");
		}

		// Inner joins: an order missing its user, stage or origin rows never appears.
		sql.append("     join estrutura_usuario on (pedido.estrutura_usuario_id = estrutura_usuario.id)");
		sql.append("     join usuario on (estrutura_usuario.usuario_id=usuario.id)");

		sql.append("     join pedido_etapa on (pedido.pedido_etapa_id = pedido_etapa.id)");
		sql.append("     join pedido_origem on (pedido.pedido_origem_id=pedido_origem.id)");
		// pedido_origem is joined twice: once for the order's own origin and once, aliased
		// pedido_origem_etapa, for the origin of its current stage.
		sql.append("     join pedido_origem pedido_origem_etapa on (pedido_etapa.pedido_origem_id=pedido_origem_etapa.id)");
		sql.append("     left join pedido_categoria on (pedido.pedido_categoria_id=pedido_categoria.id)");
		sql.append("     left join pedido_sub_categoria on (pedido.pedido_sub_categoria_id=pedido_sub_categoria.id)");
		sql.append("     left join estrutura_usuario euAdm on (pedido.estrutura_usuario_adm_id = euAdm.id)");
		sql.append("     left join usuario uAdm on (euAdm.usuario_id=uAdm.id)");
		sql.append("     left join equipe on (estrutura_usuario.equipe_id=equipe.id)");

			// Joined only for the stage-history filter. Its stage and date conditions are appended
			// near the end of the WHERE clause.
			if(filter.getProducaoFilterEtapaEnum() != null && filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty()) {
				sql.append("  join pedido_status on (pedido.id=pedido_status.pedido_id)");
			}
		
		// Left joins keep orders that have no WhatsApp service record. somenteComAtendimento and
		// kanban then narrow them.
		if (filter.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)) {
			sql.append("  left join whatsapp_atendimento wa on (pedido.id=wa.pedido_id )");
			sql.append("  left join whatsapp w on (wa.whatsapp_id=w.id)");
		}

		// Always present; estruturaId is bound unconditionally.
		sql.append(" WHERE");
		sql.append("     estrutura_usuario.estrutura_id=:estruturaId");

		// The Boolean is treated as false when null.
		if (filter.getSomenteComAtendimento() != null && filter.getSomenteComAtendimento()) {
			sql.append(" AND wa.pedido_id !=0 and wa.pedido_id is not null");
			index = "";
		}

		if (filter.getNumeroWhats() != null && !filter.getNumeroWhats().isEmpty()) {
			sql.append(" AND w.numero = :numeroWhats");
			index = "";
		}

		if (filter.getNomeWhats() != null && !filter.getNomeWhats().isEmpty()) {
			sql.append(" AND w.nome like :nomeWhats");
			index = "";
		}

		// Separates clients by the length of the stored document: 14 characters for CNPJ, 11 for
		// CPF. Any other enum value adds no condition.
		if (filter.getCpfCnpjEnum() != null) {

			if (filter.getCpfCnpjEnum().equals(CnpjCpfEnum.CNPJ)) {
				sql.append(" AND length(cliente.cpf_cnpj)=14");
				index = "";
			} else if (filter.getCpfCnpjEnum().equals(CnpjCpfEnum.CPF)) {
				sql.append(" AND length(cliente.cpf_cnpj)=11");
				index = "";
			}
		}

		// The date is written into the SQL as a yyyy-MM-dd literal, not as a bound parameter.
		if (filter.getDataNotificacao() != null) {
			sql.append(" AND pedido.id in (select pedido_id from pedido_notificacao WHERE data='" + filter.getDataNotificacao().format(DateTimeFormatter.ISO_DATE) + "')");
			index = "";
		}

		// With the owner-only permission, only orders owned by a hierarchy member match. Without
		// it, orders where a member is the adm user match too. A single-element hierarchy uses =,
		// a larger one uses in. An empty hierarchy adds no restriction, and its binding is skipped
		// as well. These clauses leave index unchanged.
		if (eus.hasPermission(eu, "ATIVIDADE_VISUALIZA_SOMENTE_PROPRIETARIO")) {
			if (filter.getHierarquia().size() == 1) {
				sql.append(" AND pedido.estrutura_usuario_id=:hierarquia");
			} else if (filter.getHierarquia().size() > 1) {
				sql.append("     AND pedido.estrutura_usuario_id in :hierarquia");
			}
		} else {
			if (filter.getHierarquia().size() == 1) {
				sql.append(" AND (pedido.estrutura_usuario_id=:hierarquia or pedido.estrutura_usuario_adm_id=:hierarquia)");
			} else if (filter.getHierarquia().size() > 1) {
				sql.append("     AND (pedido.estrutura_usuario_id in :hierarquia");
				sql.append("     or pedido.estrutura_usuario_adm_id in :hierarquia)");
			}
		}

		// Always appended; bound with the enum's name.
		sql.append("    AND pedido.pedido_tipo=:pedidoTipo");

		if (filter.getPedidoCategoria() != null) {
			sql.append(" AND pedido.pedido_categoria_id=:pedidoCategoriaId");
			index = "";
		}

		if (filter.getPedidoSubCategoria() != null) {
			sql.append(" AND pedido.pedido_sub_categoria_id=:pedidoSubCategoriaId");
			index = "";
		}

		// WhatsApp kanban keeps orders whose service record is at stage ATENDENTE or that have no
		// service record (wa.etapa null via the left join).
		if (filter.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP) && filter.isKanban()) {
			sql.append("  and (wa.etapa='ATENDENTE' or wa.etapa is null) ");
			index = "";
		}

		// NO_PRAZO keeps orders whose time since last movement is within the stage's sla_horas,
		// FORA_DO_PRAZO those beyond it. Other values add nothing.
		if (filter.getPedidoSlaENUM() != null && filter.getPedidoSlaENUM().equals(PedidoSlaENUM.NO_PRAZO)) {
			sql.append(" AND NEO_TIMEDIFF(pedido.data_hora_ultima_mov,current_timestamp()) <= pedido_etapa.sla_horas");
			index = "";
		} else if (filter.getPedidoSlaENUM() != null && filter.getPedidoSlaENUM().equals(PedidoSlaENUM.FORA_DO_PRAZO)) {
			sql.append(" AND NEO_TIMEDIFF(pedido.data_hora_ultima_mov,current_timestamp()) > pedido_etapa.sla_horas");
			index = "";
		}

		// Date ranges apply only when no order-number, CNPJ or linked-number list is given, so
		// searching by an identifier ignores dates. The binding block repeats this exact
		// condition.
		if (filter.getFilterNumeroPedido().size() <= 0 && filter.getFilterCnpj().size() <= 0 && filter.getFilterNumeroVinculado().size() <= 0) {
			if (filter.getConsiderarDatas()) {

				if (filter.getDataInicialCadastro() != null) {
					sql.append(" AND pedido.data_cadastro >=:dataInicialCadastro");
					index = "";
				}
				if (filter.getDataFinalCadatro() != null) {
					sql.append(" AND pedido.data_cadastro <=:dataFinalCadastro");
					index = "";
				}

				
				// Inside this block the CNPJ list is already empty, so this reduces to "no history
				// filter, or kanban". With a history filter outside kanban, the dates go to
				// pedido_status instead. In kanban both clauses are appended and share the same
				// parameter names.
				if (filter.getProducaoFilterEtapaEnum() == null || (filter.isKanban() && filter.getFilterCnpj().isEmpty())) {
					if (filter.getDataInicialAtualizacao() != null) {
						sql.append(" AND pedido.data_hora_atualizacao  >=:dataInicialAtualizacao");
	
					}
					if (filter.getDataFinalAtualizacao() != null) {
						sql.append(" AND pedido.data_hora_atualizacao  <=:dataFinalAtualizacao");
					}
				}
			}
		}

		if (filter.getNaoVinculado() != null && filter.getNaoVinculado()) {
			sql.append(" AND pedido.numero_pedido_vinculado is null");
			index = "";
		}

		// Users match if they carry any listed tag. With two tags:
		// (find_in_set(:usuarioTag0,usuario.tags) or find_in_set(:usuarioTag1,usuario.tags)). The
		// binding loop walks the same collection with the same counter, so the numbering stays in
		// step.
		if (filter.getUsuarioTags() != null && !filter.getUsuarioTags().isEmpty()) {
			sql.append(" AND (");
			int ind = 0;
			for (UsuarioTag ut : filter.getUsuarioTags()) {
				sql.append("find_in_set(:usuarioTag" + ind + ",usuario.tags)");
				if (ind < filter.getUsuarioTags().size() - 1) {
					sql.append(" or ");
				}
				ind++;
			}
			index = "";
			sql.append(")");
		}

		// Parameter names pedidoTag0..n-1 follow the loop order. The binding loop must iterate the
		// same collection the same way.
		if (filter.getTags() != null && !filter.getTags().isEmpty()) {
			sql.append(" AND (");
			int ind = 0;

			for (PedidoTags pt : filter.getTags()) {

				// With NAO every term is negated and the terms are joined with or, so an order
				// matches when it lacks at least one listed tag. OU joins with or; E, or no option,
				// joins with and. For two tags with E: (find_in_set(:pedidoTag0,pedido.tags) and
				// find_in_set(:pedidoTag1,pedido.tags)).
				if (filter.getTagOptionEnum() != null && filter.getTagOptionEnum().equals(TagOptionEnum.NAO)) {
					sql.append(" not ");
				}

				sql.append("find_in_set(:pedidoTag" + ind + ",pedido.tags)");
				if (ind < filter.getTags().size() - 1) {
					if (filter.getTagOptionEnum() != null && (filter.getTagOptionEnum().equals(TagOptionEnum.OU) || filter.getTagOptionEnum().equals(TagOptionEnum.NAO))) {
						sql.append(" or ");
					} else {
						sql.append(" and ");
					}
				}
				ind++;
			}
			index = "";
			sql.append(")");
		}

		// Restricts to users of the given teams; bound as a collection.
		if (filter.getFilterEquipes() != null && !filter.getFilterEquipes().isEmpty()) {
			sql.append("   AND estrutura_usuario.equipe_id in :equipe");
			index = "";
		}

		// Bound as the value followed by "%", so this is a prefix match: "Mar" matches names
		// starting with Mar.
		if (filter.getFilterNomeCliente() != null && !filter.getFilterNomeCliente().isEmpty()) {
			sql.append(" AND cliente.nome like :nomeCliente");
			index = "";
		}

		// One document uses =, several use in. For a single value the clause reads
		// "cliente.cpf_cnpj  = :listaCpfCnpj".
		if (filter.getFilterCnpj() != null && !filter.getFilterCnpj().isEmpty()) {
			sql.append(" AND (cliente.cpf_cnpj " + (filter.getFilterCnpj().size() == 1 ? " = " : " in ") + ":listaCpfCnpj)");
			index = "";
		}

		// The list is bound under the name loginOperadora but compared with estrutura_senhas_id.
		if (filter.getFilterSenhas() != null && !filter.getFilterSenhas().isEmpty()) {
			sql.append(" AND pedido.estrutura_senhas_id in :loginOperadora");
			index = "";
		}

		// An order-number list takes precedence over a linked-number list. With neither, the
		// structure's complement setting decides: if it does not show linked activities, orders
		// that are linked and whose origin is named 'NEOCRM' are excluded.
		if (filter.getFilterNumeroPedido() != null && !filter.getFilterNumeroPedido().isEmpty()) {
			sql.append("         AND pedido.numero in :numeroPedido");
			index = "";
		} else if (filter.getFilterNumeroVinculado() != null && !filter.getFilterNumeroVinculado().isEmpty()) {
			sql.append("         AND pedido.numero_pedido_vinculado in :numeroPedidoVinculado");
			index = "";
		}else {
			if(!complementoService.getComplementos(filter.getEstrutura()).isMostrarAtividadeVinculada()) {
			sql.append("         AND (pedido.numero_pedido_vinculado is null or pedido_origem.nome !='NEOCRM')");
			index = "";
			}
		}

		if (filter.getFilterCotacao() != null && !filter.getFilterCotacao().isEmpty()) {
			sql.append("         AND pedido.cotacao in :cotacao");
			index = "";
		}
		if (filter.getFilterSimulacao() != null && !filter.getFilterSimulacao().isEmpty()) {
			sql.append("         AND pedido.numero_simulacao in :simulacao");
			index = "";
		}

		// Filters on the current stage only when there is no history filter: = for one stage, in
		// for several. The origin filter applies only when there is no stage list and no history
		// filter. These are the same conditions the binding block uses.
		if (filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty() && filter.getProducaoFilterEtapaEnum() == null) {
			if (filter.getFilterPedidoEtapa().size() == 1) {
				sql.append("         AND pedido.pedido_etapa_id = :pedidoEtapa");
			} else {
				sql.append("         AND pedido.pedido_etapa_id in :pedidoEtapa");
			}
		} else if (filter.getPedidoOrigem() != null && filter.getProducaoFilterEtapaEnum() == null) {
			sql.append("         AND pedido.pedido_origem_id=:pedidoOrigemId");
			index = "";
		}

		// Keeps orders that have a pedido_status entry for one of the listed stages. ENTROU
		// applies the date range to the entry time, SAIU to the exit time, and any other enum
		// value adds no date condition. Dates apply only when considerarDatas is true.
		if (filter.getProducaoFilterEtapaEnum() != null && filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty()) {

			if(filter.getProducaoFilterEtapaEnum().equals(ProducaoFilterEtapaEnum.ENTROU) && filter.getConsiderarDatas()) {
				
				if (filter.getDataInicialAtualizacao() != null) {
					sql.append(" AND pedido_status.data_hora_entrou >=:dataInicialAtualizacao");
				}
				if (filter.getDataFinalAtualizacao() != null) {
					sql.append(" AND pedido_status.data_hora_entrou  <=:dataFinalAtualizacao");
				}
				
			}else if(filter.getProducaoFilterEtapaEnum().equals(ProducaoFilterEtapaEnum.SAIU) && filter.getConsiderarDatas()) {
				
				if (filter.getDataInicialAtualizacao() != null) {
					sql.append(" AND pedido_status.data_hora_saiu  >=:dataInicialAtualizacao");
				}
				if (filter.getDataFinalAtualizacao() != null) {
					sql.append(" AND pedido_status.data_hora_saiu  <=:dataFinalAtualizacao");
				}
			}
			
			// Cleared for every history filter, whatever its dates.
			index="";

			sql.append("  AND pedido_status.pedido_etapa_id  in :pedidoEtapa");

		}

		Query query;
		// Kanban with a non-null orderAsc is ordered even without paging. Outside kanban, ordering
		// is added only when paging. WhatsApp kanban sorts by wa.lida ascending first, so lower
		// lida values lead.
		if (!count) {

			if (orderAsc != null && filter.isKanban()) {
				if (filter.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)) {
					sql.append(" ORDER BY wa.lida asc,pedido.data_hora_atualizacao " + (orderAsc ? "ASC" : "DESC"));
				} else {
					sql.append(" ORDER BY pedido.data_hora_atualizacao " + (orderAsc ? "ASC" : "DESC"));
				}

			} else if (orderAsc != null && pageable != null) {
				sql.append(" ORDER BY pedido.data_hora_atualizacao " + (orderAsc ? "ASC" : "DESC"));
			}

			// limit and offset are named parameters, bound at the end only for the list variant.
			if (pageable != null) {
				sql.append(" limit :limit offset :offset");
			}

			// The token is replaced here, after every filter has had its chance to clear index.
			// The count variant is created without a result class, so getSingleResult returns the
			// raw scalar.
			query = manager.createNativeQuery(sql.toString().replace("forceIndex", index), ProducaoPedidoDTO.class);
		} else {
			query = manager.createNativeQuery(sql.toString().replace("forceIndex", index));
		}

		// From here on, each bind must mirror the condition that appended its placeholder. Binding
		// a name absent from the SQL makes setParameter throw an IllegalArgumentException.
		query.setParameter("pedidoTipo", filter.getPedidoTipo().name());
		// Skipped when the hierarchy is empty, matching the SQL side, which then adds no hierarchy
		// clause.
		if (!filter.getHierarquia().isEmpty()) {
			query.setParameter("hierarquia", filter.getHierarquia());
		}

		if (filter.getNumeroWhats() != null && !filter.getNumeroWhats().isEmpty()) {
			query.setParameter("numeroWhats", filter.getNumeroWhats());
		}

		if (filter.getNomeWhats() != null && !filter.getNomeWhats().isEmpty()) {
			// Wrapped in % on both sides, so the WhatsApp name is a contains match, unlike the
			// prefix match on client name.
			query.setParameter("nomeWhats", "%" + filter.getNomeWhats() + "%");
		}

		if (filter.getUsuarioTags() != null && !filter.getUsuarioTags().isEmpty()) {
			int ind = 0;
			for (UsuarioTag ut : filter.getUsuarioTags()) {
				// Each tag is passed as a string for find_in_set, which looks it up in the
				// comma-separated usuario.tags column.
				query.setParameter("usuarioTag" + ind, String.valueOf(ut.getTag()));
				ind++;
			}
		}

		if (filter.getTags() != null && !filter.getTags().isEmpty()) {
			int ind = 0;
			for (PedidoTags pt : filter.getTags()) {
				query.setParameter("pedidoTag" + ind, String.valueOf(pt.getTag()));
				ind++;
			}
		}

		if (filter.getFilterCnpj() != null && !filter.getFilterCnpj().isEmpty()) {
			query.setParameter("listaCpfCnpj", filter.getFilterCnpj());
		}

		// Must stay identical to the date conditions on the SQL side. The update dates bind as
		// their string form plus " 00:00:00" or " 23:59:59". A start and end on the same day
		// therefore cover that whole day, from midnight to the last second.
		if (filter.getFilterNumeroPedido().size() <= 0 && filter.getFilterCnpj().size() <= 0 && filter.getFilterNumeroVinculado().size() <= 0) {
			if (filter.getConsiderarDatas()) {
				if (filter.getDataInicialCadastro() != null) {
					query.setParameter("dataInicialCadastro", filter.getDataInicialCadastro());
				}

				if (filter.getDataFinalCadatro() != null) {
					query.setParameter("dataFinalCadastro", filter.getDataFinalCadatro());
				}

				if (filter.getProducaoFilterEtapaEnum() == null || (filter.isKanban() && filter.getFilterCnpj().isEmpty())) {
					if (filter.getDataInicialAtualizacao() != null) {
						query.setParameter("dataInicialAtualizacao", filter.getDataInicialAtualizacao() + " 00:00:00");
					}

					if (filter.getDataFinalAtualizacao() != null) {
						query.setParameter("dataFinalAtualizacao", filter.getDataFinalAtualizacao() + " 23:59:59");
					}
				}

			}

		}
		
		// History dates use the same names and whole-day suffixes. In kanban with a history
		// filter, the block above has already set them, and they are set again here with the same
		// values.
		if( filter.getProducaoFilterEtapaEnum() != null && filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty() && filter.getConsiderarDatas()
				&& (filter.getProducaoFilterEtapaEnum().equals(ProducaoFilterEtapaEnum.ENTROU) || filter.getProducaoFilterEtapaEnum().equals(ProducaoFilterEtapaEnum.SAIU)) ) {
			if (filter.getDataInicialAtualizacao() != null) {
				query.setParameter("dataInicialAtualizacao", filter.getDataInicialAtualizacao() + " 00:00:00");
			}

			if (filter.getDataFinalAtualizacao() != null) {
				query.setParameter("dataFinalAtualizacao", filter.getDataFinalAtualizacao() + " 23:59:59");
			}
		}
		

		if (filter.getFilterNomeCliente() != null && !filter.getFilterNomeCliente().isEmpty()) {
			query.setParameter("nomeCliente", filter.getFilterNomeCliente() + "%");
		}

		if (filter.getPedidoCategoria() != null) {
			// Bound by the category entity's id. The sub-category below is bound the same way.
			query.setParameter("pedidoCategoriaId", filter.getPedidoCategoria().getId());
		}

		if (filter.getPedidoSubCategoria() != null) {
			query.setParameter("pedidoSubCategoriaId", filter.getPedidoSubCategoria().getId());
		}

		if (filter.getFilterNumeroPedido() != null && !filter.getFilterNumeroPedido().isEmpty()) {
			query.setParameter("numeroPedido", filter.getFilterNumeroPedido());
		} else if (filter.getFilterNumeroVinculado() != null && !filter.getFilterNumeroVinculado().isEmpty()) {
			query.setParameter("numeroPedidoVinculado", filter.getFilterNumeroVinculado());
		}

		if (filter.getFilterCotacao() != null && !filter.getFilterCotacao().isEmpty()) {
			query.setParameter("cotacao", filter.getFilterCotacao());
		}

		if (filter.getFilterSimulacao() != null && !filter.getFilterSimulacao().isEmpty()) {
			query.setParameter("simulacao", filter.getFilterSimulacao());
		}

		if (filter.getFilterSenhas() != null && !filter.getFilterSenhas().isEmpty()) {
			query.setParameter("loginOperadora", filter.getFilterSenhas());
		}

		// Binds pedidoEtapa whenever the stage list is non-empty; this covers both the
		// current-stage clause and the pedido_status clause. The origin branch is reached under
		// the same condition that appended pedidoOrigemId.
		if (filter.getFilterPedidoEtapa() != null && !filter.getFilterPedidoEtapa().isEmpty()) {
			query.setParameter("pedidoEtapa", filter.getFilterPedidoEtapa());
		} else if (filter.getPedidoOrigem() != null && filter.getProducaoFilterEtapaEnum() == null) {
			query.setParameter("pedidoOrigemId", filter.getPedidoOrigem().getId());
		}

		if (filter.getFilterEquipes() != null && !filter.getFilterEquipes().isEmpty()) {
			query.setParameter("equipe", filter.getFilterEquipes());
		}

		// Always bound, from the filter's structure and not from eu.
		query.setParameter("estruturaId", filter.getEstrutura().getId());

		// limit is the page size and offset is pageable.getOffset(), the zero-based page number
		// times the size: page 2 of size 20 gives limit 20, offset 40.
		if (!count) {
			if (pageable != null) {
				query.setParameter("limit", pageable.getPageSize());
				query.setParameter("offset", pageable.getOffset());
			}
		}
		return query;
	}

	/**
	 * Passes no load window, so the item filter uses the reference-date range dataInicial to
	 * dataFinal.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoDTO> getProducao(EstruturaUsuario eu, ProducaoPainel producaoPainel, String dataInicial, String dataFinal, HierarquiaDTO usuarioFiltro, Set<Long> equipe, Set<EstruturaSenhas> senha, ProducaoReturnType prt, Boolean ignoraHierarquia) {

		Query query = this.getQuery(eu, producaoPainel, dataInicial, dataFinal, usuarioFiltro, equipe, senha, prt, null, null, ignoraHierarquia);
		return query.getResultList();
	}

	/**
	 * When either load bound is non-null, items are filtered by the order's update time within
	 * that window instead of by reference date.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoExportacaoDTO> getProducaoExportacao(EstruturaUsuario eu, ProducaoPainel producaoPainel, String dataInicial, String dataFinal, HierarquiaDTO usuarioFiltro, Set<Long> equipe,
			Set<EstruturaSenhas> senha, ProducaoReturnType prt, LocalDateTime dataHoraInicioCarga, LocalDateTime dataHoraFimCarga, Boolean ignoraHierarquia) {
		Query query = this.getQuery(eu, producaoPainel, dataInicial, dataFinal, usuarioFiltro, equipe, senha, prt, dataHoraInicioCarga, dataHoraFimCarga, ignoraHierarquia);
		return query.getResultList();
	}

	/**
	 * Joins every order item to every row and column of the panel. A pair is kept only where the
	 * column lists the order's stage and the item's stage, and the row lists the item's product
	 * and request type. An item thus yields one result per matching (linha, coluna) pair, with no
	 * GROUP BY here. prt chooses the label columns, the extra joins and the result class.
	 */
	private Query getQuery(EstruturaUsuario eu, ProducaoPainel producaoPainel, String dataInicial, String dataFinal, HierarquiaDTO usuarioFiltro, Set<Long> equipe, Set<EstruturaSenhas> senha,
			ProducaoReturnType prt, LocalDateTime dataHoraInicioCarga, LocalDateTime dataHoraFimCarga, Boolean ignoraHierarquia) {
		StringBuilder sql = new StringBuilder();

		// uuid_short gives every result row its own id, so rows that otherwise carry equal values
		// still differ by id.
		sql.append(" SELECT (select uuid_short()) as id,");

		// GERAL labels rows and columns with the panel's own names. The other types put a grouping
		// key in nome_linha (user, team, "cidade-estado", state, DDD, operator login) and the
		// panel row name in nome_coluna. Missing keys become 'NAO DEFINIDO'.
		if (prt.equals(ProducaoReturnType.GERAL)) {
			sql.append("     producao_linhas.nome AS nome_linha,");
			sql.append("     producao_colunas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.USUARIO)) {
			// Each grouping key relies on the joins added further down for the same prt; usuario,
			// for example, is joined only for USUARIO and EXPORTACAO.
			sql.append("     if (usuario.nome is null,'NAO DEFINIDO',usuario.nome) AS nome_linha,");
			sql.append("     producao_linhas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.EQUIPE)) {
			sql.append("     if (equipe.nome is null,'NAO DEFINIDO',equipe.nome) AS nome_linha,");
			sql.append("     producao_linhas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.CIDADE)) {
			sql.append("     if (mailing.cidade is null or mailing.estado is null,'NAO DEFINIDO',concat(mailing.cidade,'-',mailing.estado)) AS nome_linha,");
			sql.append("     producao_linhas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.ESTADO)) {
			sql.append("     if (mailing.estado is null,'NAO DEFINIDO',mailing.estado) AS nome_linha,");
			sql.append("     producao_linhas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.DDD)) {
			sql.append("     if (mailing.ddd is null,'NAO DEFINIDO',mailing.ddd) AS nome_linha,");
			sql.append("     producao_linhas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.LOGIN)) {
			sql.append("     if (pedido.login_operadora is null,'NAO DEFINIDO',pedido.login_operadora) AS nome_linha,");
			sql.append("     producao_linhas.nome AS nome_coluna,");
		} else if (prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append("     pedido.id pedido_id,");
			sql.append("     producao_colunas.id as coluna_id, producao_colunas.nome AS nome_coluna,");
			sql.append("     producao_linhas.id as linha_id, producao_linhas.nome AS nome_linha,");
			sql.append("     produto.soma_quantidade,");
			sql.append("     cliente.id cliente_id,");
			sql.append("     pedido.numero as numero_pedido,pedido.numero_pedido_origem,pedido.numero_pedido_vinculado,pedido.tipo_negociacao,pedido.atividades,");
			sql.append("     pedido.data_cadastro,pedido.data_hora_atualizacao,pedido.nome_consultor_operadora,pedido.notas_fiscais,pedido.revisao,pedido.login_operadora,");
			sql.append("     cliente.nome as nome_cliente,cliente.cpf_cnpj,if (mailing.cidade is null,cliente.cidade,mailing.cidade) cidade,");
			sql.append("     if (mailing.estado is null,cliente.estado,mailing.estado) estado,mailing.ddd,");
			sql.append("     if (mailing.cep is null,cliente.cep,mailing.cep) cep,");
			sql.append("     equipe.id equipe_id,");
			sql.append("     equipe.nome AS nome_equipe,");
			sql.append("     concat(pedido_etapa.nome,' (',pedido_origem_etapa.nome,')') as nome_etapa,");
			sql.append("     pedido_item_etapa.nome as nome_etapa_item,");
			sql.append("     pedido_origem.nome as nome_origem,");
			sql.append("     produto.produto_categoria_id,produto.id produto_id,");
			sql.append("     produto_categoria.nome nome_categoria,");
			sql.append("     produto.nome as nome_produto,");
			sql.append("     pedido_item.id item_id,");
			sql.append("     pedido_item.data_referencia,pedido_item.item,pedido_item.data_portabilidade,");
			sql.append("     pedido_item.pedido_item_solicitacao_id,pedido_item.numero AS numero_telefone_item,");			
			sql.append("     estrutura_usuario.id estrutura_usuario_id,");
			sql.append("     usuario.nome as nome_usuario,usuario.tags usuario_tags,usuario.login login_usuario,");
			sql.append("     uAdm.nome as nome_usuario_adm,pedido.tags,pedido.percentual_desconto,pedido.percentual_troca,pedido.cluster_origem,");
			sql.append("     pedido_item_solicitacao.id solicitacao_id,pedido.aparelho_cartao_credito,");
			sql.append("     pedido_item_solicitacao.nome nome_solicitacao,");
			sql.append("     pedido_item.quantidade,pedido_item.valor_unitario,pedido_item.desconto_por_item valor_desconto,");
			// A zero quantity counts as one unit. With quantity 3, unit price 50 and discount 5
			// the value is 135. With quantity 0 it is 45.
			sql.append("     if (pedido_item.quantidade=0,pedido_item.valor_unitario-pedido_item.desconto_por_item,");
			sql.append("     pedido_item.quantidade*(pedido_item.valor_unitario-pedido_item.desconto_por_item)) as valor,");
			sql.append("     pedido_item.data_instalacao,pedido_item.periodo,pedido_item.rpon,pedido_item.instancia,endereco.cidade cidade_instalacao,endereco.estado estado_instalacao,");
			sql.append("     pedido.codigo_portabilidade,pedido.cotacao,pedido_item.numero_provisorio,pedido.numero_simulacao,");
			sql.append("     pedido_categoria.nome categoria_atividade,pedido_sub_categoria.nome sub_categoria_atividade,");
			sql.append("     dados.operadora_cedente,dados.nome_cedente,dados.telefone_cedente,dados.email_cedente,dados.cpf_cnpj_cedente,");
			sql.append("     pedido_item.valor_base_atual,pedido_item.valor_agregado");
		} else {
			// Any return type not handled above yields no query.
			return null;
		}

		// In the grouped modes, quantity counts only for products with soma_quantidade=1 and is 0
		// otherwise, while value is always computed. The row and column positions come along with
		// each row.
		if (!prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append("    if (produto.soma_quantidade=1,pedido_item.quantidade,0) quantidade,");
			sql.append("    if (pedido_item.quantidade=0,pedido_item.valor_unitario-pedido_item.desconto_por_item,");
			sql.append("    pedido_item.quantidade*(pedido_item.valor_unitario-pedido_item.desconto_por_item)) as valor,");
			sql.append("    producao_linhas.posicao_linha,producao_colunas.posicao_coluna");
		}

		sql.append(" FROM");
		sql.append(" pedido");
		sql.append(" join pedido_item on (pedido.id = pedido_item.pedido_id)");
		sql.append(" left join pedido_item_dados dados on (pedido_item.id=dados.pedido_item_id)");
		sql.append(" join produto on (pedido_item.produto_id=produto.id)");
		sql.append(" join produto_categoria on (produto.produto_categoria_id=produto_categoria.id)");
		// The panel is joined by its bound id, with no relation to pedido. Its columns and rows
		// multiply the item rows until the WHERE conditions tie them to the item.
		sql.append(" join producao_painel on (producao_painel.id=:producaoPainelId)");
		sql.append(" join producao_colunas on (producao_colunas.producao_painel_id = producao_painel.id)");
		sql.append(" join producao_pedido_etapa on (producao_colunas.id = producao_pedido_etapa.producao_colunas_id)");
		sql.append(" join producao_pedido_item_etapa on (producao_colunas.id = producao_pedido_item_etapa.producao_colunas_id)");
		sql.append(" join producao_linhas on (producao_linhas.producao_painel_id = producao_painel.id)");
		sql.append(" join producao_tipo_solicitacao on (producao_linhas.id = producao_tipo_solicitacao.producao_linhas_id)");
		sql.append(" join producao_produtos on (producao_linhas.id = producao_produtos.producao_linhas_id)");
		sql.append(" join estrutura_usuario on (pedido.estrutura_usuario_id = estrutura_usuario.id)");
		
		// Joins the hierarchy rows of the current user (euId). The WHERE clause then keeps orders
		// whose owner is one of that user's children. ignoraHierarquia is unboxed and must be
		// non-null.
		if(!ignoraHierarquia) {
		sql.append(" join hierarquia ON (hierarquia.estrutura_usuario_id=:euId)");
		}
		if (prt.equals(ProducaoReturnType.USUARIO) || prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append(" join usuario on (estrutura_usuario.usuario_id = usuario.id)");
		}
		if (prt.equals(ProducaoReturnType.EQUIPE)|| prt.equals(ProducaoReturnType.EXPORTACAO)) {
			// The team must belong to the same structure; otherwise the left join yields null and
			// the label becomes 'NAO DEFINIDO'.
			sql.append("     left  join  equipe on (estrutura_usuario.equipe_id=equipe.id and equipe.estrutura_id=:estruturaId)");
		}
		if (prt.equals(ProducaoReturnType.CIDADE) || prt.equals(ProducaoReturnType.ESTADO) || prt.equals(ProducaoReturnType.DDD) || prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append(" join cliente on (pedido.cliente_id = cliente.id)");
			// mailing is matched by document number. Each mailing row sharing a client's cpf_cnpj
			// repeats that item's rows.
			sql.append(" left join  mailing on (cliente.cpf_cnpj = mailing.cpf_cnpj)");
		}

		if (prt.equals(ProducaoReturnType.EXPORTACAO)) {
			// Export-only joins supply stage, item stage, request type, origins, adm user, address
			// and categories. The stage and adm joins are also restricted to the current
			// structure.
			sql.append(" join pedido_etapa on (pedido.pedido_etapa_id = pedido_etapa.id and pedido_etapa.estrutura_id=:estruturaId )");
			sql.append(" join pedido_item_etapa on (pedido_item.pedido_item_etapa_id = pedido_item_etapa.id)");
			sql.append(" join pedido_item_solicitacao on (pedido_item.pedido_item_solicitacao_id=pedido_item_solicitacao.id)");
			sql.append(" join pedido_origem on (pedido.pedido_origem_id = pedido_origem.id)");
			sql.append(" join pedido_origem pedido_origem_etapa on (pedido_etapa.pedido_origem_id = pedido_origem_etapa.id)");
			sql.append(" left join estrutura_usuario euAdm on (pedido.estrutura_usuario_adm_id = euAdm.id and euAdm.estrutura_id=:estruturaId )");
			sql.append(" left join usuario uAdm on (euAdm.usuario_id = uAdm.id)");
			sql.append(" left join endereco on (pedido_item.endereco_id=endereco.id)");
			sql.append("     left join pedido_categoria on (pedido.pedido_categoria_id=pedido_categoria.id)");
			sql.append("     left join pedido_sub_categoria on (pedido.pedido_sub_categoria_id=pedido_sub_categoria.id)");
		}

		// Bound from eu's structure, the same id used in the join restrictions.
		sql.append(" WHERE estrutura_usuario.estrutura_id=:estruturaId ");


		if (prt.equals(ProducaoReturnType.USUARIO) || prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append("     AND estrutura_usuario.usuario_id=usuario.id");
		}

		if (prt.equals(ProducaoReturnType.CIDADE) || prt.equals(ProducaoReturnType.ESTADO) || prt.equals(ProducaoReturnType.DDD) || prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append("     AND cliente.estrutura_id=:estruturaId");
		}

		if (prt.equals(ProducaoReturnType.EXPORTACAO)) {
			sql.append("     AND pedido_etapa.estrutura_id=:estruturaId");
			sql.append("     AND pedido_item_etapa.estrutura_id=:estruturaId");
			sql.append("     AND produto.estrutura_tipo_id=:estruturaTipoId");
		}
		sql.append("         AND producao_painel.estrutura_id=:estruturaId");
		// Without a load window, AND binds tighter than OR, so the test reads (column ignores
		// dates and the order was updated in the last two months) OR (reference date between
		// dataInicial and dataFinal). The two-month boundary is written as a yyyy-MM-dd literal
		// from the current date.
		if(dataHoraInicioCarga==null && dataHoraFimCarga==null) {
			sql.append("         AND ((producao_colunas.considerar_data = 0 and pedido.data_hora_atualizacao>='" + LocalDate.now().minusMonths(2) + "')");
			sql.append("         OR pedido_item.data_referencia >=" + ":dataInicial");
			sql.append("         AND pedido_item.data_referencia <=" + ":dataFinal" + ")");
		}else {
			sql.append(" AND pedido.data_hora_atualizacao  >=:dataHoraInicioCarga");
			if(dataHoraFimCarga!=null) {
			sql.append(" AND pedido.data_hora_atualizacao  <=:dataHoraFimCarga");
			}
		}
		
		if(!ignoraHierarquia) {
		sql.append("         and estrutura_usuario.id=hierarquia.estrutura_usuario_filho_id");
		}
		


		// Only items flagged for production count. The four equalities tie each item to its
		// column's stage lists and its row's product and request-type lists.
		sql.append("         AND pedido_item.considerar_producao = 1");
		sql.append("         AND pedido.pedido_etapa_id = producao_pedido_etapa.pedido_etapa_id");
		sql.append("         AND pedido_item.pedido_item_etapa_id = producao_pedido_item_etapa.pedido_item_etapa_id");
		sql.append("         AND pedido_item.produto_id = producao_produtos.produto_id");
		sql.append("         AND pedido_item.pedido_item_solicitacao_id = producao_tipo_solicitacao.pedido_item_solicitacao_id");

		// The selected user's structure-user id is appended to the SQL as a literal.
		if (usuarioFiltro != null) {
			sql.append("     AND estrutura_usuario.id=" + usuarioFiltro.getEstruturaUsuarioId());
		}

		if (equipe != null && !equipe.isEmpty()) {
			sql.append("     AND estrutura_usuario.equipe_id in  :equipe");
		}
		// Compared with the names of the given EstruturaSenhas, collected below.
		if (senha != null && !senha.isEmpty()) {
			sql.append("     AND pedido.login_operadora in :senhas");
		}

		Query query;

		// Export rows map to ProducaoExportacaoDTO; every other supported type maps to
		// ProducaoDTO.
		if (prt.equals(ProducaoReturnType.EXPORTACAO)) {
			query = manager.createNativeQuery(sql.toString(), ProducaoExportacaoDTO.class);
		} else {
			query = manager.createNativeQuery(sql.toString(), ProducaoDTO.class);
		}

		// Mirrors the window choice on the SQL side. dataInicial and dataFinal are bound as the
		// strings received.
		if(dataHoraInicioCarga==null && dataHoraFimCarga==null) {
			query.setParameter("dataInicial", dataInicial);
			query.setParameter("dataFinal", dataFinal);
		}else {
			query.setParameter("dataHoraInicioCarga", dataHoraInicioCarga);
			if(dataHoraFimCarga!=null) {
			query.setParameter("dataHoraFimCarga", dataHoraFimCarga);
			}
		}
		
		// Bound only when the hierarchy join was added.
		if(!ignoraHierarquia){
		query.setParameter("euId", eu.getId());
		}
		
		query.setParameter("producaoPainelId", producaoPainel.getId());

		// eu is dereferenced here even when the hierarchy is ignored, so it must be non-null.
		query.setParameter("estruturaId", eu.getEstrutura().getId());

		if (equipe != null && !equipe.isEmpty()) {
			query.setParameter("equipe", equipe);
		}
		if (senha != null && !senha.isEmpty()) {

			// Collected into a HashSet, so duplicate names are bound only once.
			Set<String> senhas = new HashSet<String>();

			for (EstruturaSenhas s : senha) {
				senhas.add(s.getNome());
			}

			query.setParameter("senhas", senhas);
		}

		// Export-only, matching the product-type condition appended for EXPORTACAO.
		if (prt.equals(ProducaoReturnType.EXPORTACAO)) {
			query.setParameter("estruturaTipoId", eu.getEstrutura().getEstruturaTipo().getId());
		}

		return query;
	}

	/**
	 * Returns one row per product assigned to each row of the panel, from an implicit join of
	 * producao_produtos with producao_linhas. The uuid_short id keeps the rows distinct.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoProdutoDTO> getProdutosPainel(ProducaoPainel painel) {

		String sql = "select (select uuid_short()) as id,producao_produtos.produto_id ,producao_produtos.producao_linhas_id linha_id  from producao_produtos,producao_linhas\n" + " where producao_produtos.producao_linhas_id=producao_linhas.id\n"
				+ " and producao_linhas.producao_painel_id=:painelId";

		Query query = manager.createNativeQuery(sql, ProducaoProdutoDTO.class);
		query.setParameter("painelId", painel.getId());

		return query.getResultList();
	}

	/**
	 * Returns one row per order stage assigned to each column of the panel, mapping etapa_id to
	 * coluna_id, with a uuid_short id per row.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoEtapaDTO> getEtapasPainel(ProducaoPainel painel) {
		String sql = "select (select uuid_short()) as id,producao_pedido_etapa.pedido_etapa_id etapa_id ,producao_pedido_etapa.producao_colunas_id coluna_id  from producao_pedido_etapa,producao_colunas\n" + " where producao_pedido_etapa.producao_colunas_id=producao_colunas.id\n"
				+ " and producao_colunas.producao_painel_id=:painelId";

		Query query = manager.createNativeQuery(sql, ProducaoEtapaDTO.class);
		query.setParameter("painelId", painel.getId());

		return query.getResultList();
	}

}
