/*
 * Builds and runs the hand-written mailing search as native SQL, and records which records a user
 * has viewed. getQuery assembles one WHERE clause from the MailingFilter, then binds each named
 * parameter only if its placeholder ended up in the SQL text. count and filter share that clause,
 * so the total always matches the rows that filter pages through. inserMailingView writes view
 * rows for a result list in a single multi-row insert.
 */
package br.com.quabedex.app.features.mailing.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.model.MailingMeiFilterEnum;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilterRodouEnum;
import br.com.quabedex.app.features.mailing.util.SqlBuilder;
import br.com.quabedex.app.features.shared.handle.HandlerCepNumero;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data links this class to MailingRepository through the Impl suffix on the interface name,
 * so these methods are served by the repository bean.
 */
public class MailingRepositoryImpl implements MailingRepositoryQuery,Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The container injects a transaction-bound EntityManager proxy, which makes it safe to keep
	 * in a field of the singleton repository.
	 */
	@PersistenceContext
	private EntityManager manager;


	@Override
	@Transactional(readOnly = true)
	public Long count(MailingFilter filter, EstruturaUsuario estruturaUsuario) {
		// Passing true produces SELECT COUNT(*) over the same conditions, with no limit or offset.
		Query query = getQuery(filter, estruturaUsuario, null, true);
		return (Long) query.getSingleResult();
	}

	@Override
	@Transactional(readOnly = true)
	public List<MailingLimited> filter(MailingFilter filter, EstruturaUsuario estruturaUsuario, Pageable pageable) {
		// Passing false selects the listed columns and appends limit and offset. Each row is
		// mapped to MailingLimited through the column aliases.
		Query query = getQuery(filter, estruturaUsuario, pageable, false);
		return query.getResultList();
	}

	/**
	 * The count flag switches both the select list and the paging. The pageable is read only on
	 * the non-count path, so it may be null when count is true.
	 */
	private Query getQuery(MailingFilter filter, EstruturaUsuario estruturaUsuario, Pageable pageable, boolean count) {

		SqlBuilder builder = new SqlBuilder();

		Set<String> hmCepNumero = new HashSet<String>();

		StringBuilder sql = new StringBuilder();

		if (count) {
			sql.append("SELECT COUNT(*) as total ");
		} else {
			sql.append("SELECT  ");
			sql.append("    mailing.id as id,");
			sql.append("    mailing.cpf_cnpj AS cnpj,");
			sql.append("    mailing.nome,");
			sql.append("    mailing.ddd,");
			sql.append("    mailing.cep,");
			sql.append("    mailing.numero,");
			sql.append("    mailing.situacao,");
			sql.append("    mailing.cidade,");
			sql.append("    mailing.bairro,");
			sql.append("    mailing.estado,");
			sql.append("    mailing.porte,");
			sql.append("    mailing.capital_social ,");
			sql.append("    mailing.data_abertura ,");
			// MySQL's if() turns the raw flag into SIM or NÃO under the alias mei, so any flag
			// other than 'S' is shown as NÃO.
			sql.append("    if(mailing.opcao_mei='S','SIM','NÃO') mei");
		}

		sql.append(" FROM mailing ");
		// The always-true condition lets every optional condition below start with AND, whichever
		// of them are present.
		sql.append(" WHERE 1 = 1");

		if (filter.isSomenteComCobertura()) {
			// This subquery uses :estruturaId, which is bound later from the user's estrutura.
			sql.append(" AND mailing.cpf_cnpj in (select vivo_prospect_bi_estrutura.cpf_cnpj from vivo_prospect_bi_estrutura where estrutura_id=:estruturaId and vivo_prospect_bi_estrutura.flag_disp=3)");
		}

		if (filter.isFilterStatus()) {
			sql.append(" AND mailing.situacao = 'ATIVA'");
		} 

		if (filter.getDocsFilters() != null && !filter.getDocsFilters().isEmpty()) {
			sql.append(" AND mailing.cpf_cnpj in :cnpj");
		}
		
		if (filter.getEstado() != null && !filter.getEstado().isEmpty()) {
			sql.append(" AND mailing.estado = :estado");
		}
		if (!ValidationUtil.isBlank(filter.getCidadeFilters())) {
			sql.append(" AND mailing.cidade in :cidade");
		}
		// IGNORAR_MEI uses !=, which in SQL also drops rows where opcao_mei is NULL. A null filter
		// or any other enum value adds no condition.
		if (filter.getFilterMei() != null) {
			if (filter.getFilterMei().equals(MailingMeiFilterEnum.IGNORAR_MEI)) {
				sql.append(" AND mailing.opcao_mei !='S'");
			} else if (filter.getFilterMei().equals(MailingMeiFilterEnum.SOMENTE_MEI)) {
				sql.append(" AND mailing.opcao_mei ='S'");
			}
		}
		if (filter.isOnlyParent()) {
			sql.append(" AND mailing.matriz_filial = 'MATRIZ'");
		}
		if (!ValidationUtil.isBlank(filter.getNome())) {
			// The binding adds a trailing % to the name, so this is a prefix match. For example,
			// "ABC" matches every name that starts with ABC.
			sql.append(" AND (mailing.nome LIKE :nome ) ");
		}
		if (!ValidationUtil.isBlank(filter.getPorteFilters())) {
			sql.append(" AND mailing.porte in :porte");
		}
		if (!ValidationUtil.isBlank(filter.getCepFilters())) {
			sql.append(" AND mailing.cep in :cep");
		}
		if (!ValidationUtil.isBlank(filter.getBairroFilters())) {
			sql.append(" AND mailing.bairro in :bairro");
		}
		if (!ValidationUtil.isBlank(filter.getDddFilters())) {
			sql.append(" AND mailing.ddd in :ddd");
		}
		// A null or zero bound adds no condition, so a capital bound of 0 cannot be expressed.
		if (filter.getCapitalInicial() != null && filter.getCapitalInicial() > 0) {
			sql.append(" AND mailing.capital_social >=:capitalInicial");
		}
		if (filter.getCapitalFinal() != null && filter.getCapitalFinal() > 0) {
			sql.append(" AND mailing.capital_social <=:capitalFinal");
		}
		if (filter.getMesesAberturaMax() != null && filter.getMesesAberturaMax() > 0) {
			// The date is written into the SQL as a literal rather than bound as a parameter. With
			// mesesAberturaMax 12 and mesesAberturaMin 3, the records kept are those opened
			// between 12 and 3 months before today.
			sql.append(" AND mailing.data_abertura >='").append(LocalDate.now().minusMonths(filter.getMesesAberturaMax()))
					.append("'");
		}
		if (filter.getMesesAberturaMin() != null && filter.getMesesAberturaMin() > 0) {
			sql.append(" AND mailing.data_abertura <='").append(LocalDate.now().minusMonths(filter.getMesesAberturaMin()))
					.append("'");
		}

		if (filter.getNumero() != null && !filter.getNumero().isBlank()) {
			sql.append(" AND mailing.numero=:numero");
		}

			// Enum que diz se ja rodou ou não nessas tabelas
		
		if(filter.getOportunidade()!=null && filter.getOportunidade().equals(MailingFilterRodouEnum.RODOU)) {
			// RODOU keeps documents that appear in items of opportunity files uploaded by any user
			// of the same estrutura, and NAO_RODOU keeps those that do not. The enrichment and
			// prospect checks below follow the same pattern.
			sql.append(" AND mailing.cpf_cnpj IN (select cpf_cnpj from oportunidade_file ofx,oportunidade_file_item oi,estrutura_usuario eu where oi.oportunidade_file_id=ofx.id and ofx.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId)");
		} else if(filter.getOportunidade()!=null && filter.getOportunidade().equals(MailingFilterRodouEnum.NAO_RODOU)){
			sql.append(" AND mailing.cpf_cnpj NOT IN (select cpf_cnpj from oportunidade_file ofx,oportunidade_file_item oi,estrutura_usuario eu where oi.oportunidade_file_id=ofx.id and ofx.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId)");
		}
	
		if(filter.getEnriquecimento()!=null && filter.getEnriquecimento().equals(MailingFilterRodouEnum.RODOU)) {
			// ENRIQUECIMENTO RELATORIO
			sql.append(" AND mailing.cpf_cnpj IN (select cpf_cnpj from enriquecimento f,enriquecimento_itens i,estrutura_usuario eu where i.enriquecimento_id=f.id and f.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId)");
		}else if(filter.getEnriquecimento()!=null && filter.getEnriquecimento().equals(MailingFilterRodouEnum.NAO_RODOU)) {
			sql.append(" AND mailing.cpf_cnpj NOT IN (select cpf_cnpj from enriquecimento f,enriquecimento_itens i,estrutura_usuario eu where i.enriquecimento_id=f.id and f.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId)");
		}
		
		
		
		if(filter.getProspectBi()!=null && filter.getProspectBi().equals(MailingFilterRodouEnum.RODOU)) {
			sql.append(" AND mailing.cpf_cnpj IN (select cpf_cnpj from vivo_prospect_bi_file vpb,vivo_prospect_bi_itens oi,estrutura_usuario eu where oi.vivo_prospect_bi_file_id=vpb.id and vpb.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId)");
		} else if(filter.getProspectBi()!=null && filter.getProspectBi().equals(MailingFilterRodouEnum.NAO_RODOU)){
			sql.append(" AND mailing.cpf_cnpj NOT IN (select cpf_cnpj from vivo_prospect_bi_file vpb,vivo_prospect_bi_itens oi,estrutura_usuario eu where oi.vivo_prospect_bi_file_id=vpb.id and vpb.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId)");
		}
		
		
		if (!ValidationUtil.isBlank(filter.getCnaeFilters())) {
			sql.append(" AND exists (select 1 from mailing_atividade where mailing_id=mailing.id and mailing_atividade.codigo in :cnae)");
		}

		if (filter.getFilterCep() != null && !filter.getFilterCep().isEmpty()) {
			for (HandlerCepNumero mfc : filter.getFilterCep()) {
				// Each pair is encoded as cep-numero; for example, cep 12345 with numero 7 becomes
				// "12345-7" to match mailing_cep.cep_numero. The Set collapses duplicate pairs.
				hmCepNumero.add(mfc.getCep() + "-" + mfc.getNumero());
			}
			sql.append(" AND exists (select 1 from mailing_cep where mailing_id=mailing.id and cep_numero in :postalCodAndNumber)");
		}

		// This must run before the limit is appended, so that any clause the builder adds stays
		// inside the WHERE part.
		builder.GET_FILTER_VIEW(sql, filter.getSelectedView());

		Query query;

		String sqlExecute = sql.toString();

		if (count) {
			query = manager.createNativeQuery(sqlExecute);
		} else {
			// Placed last so the paging follows every condition.
			sqlExecute += " limit :limit offset :offset";
			query = manager.createNativeQuery(sqlExecute, MailingLimited.class);
		}

		// Binding a name the SQL does not contain is rejected by JPA, so each binding is guarded
		// by a check on the final text. Every placeholder appended above has a matching guard
		// here.
		if (sqlExecute.contains(":cnpj")) {
			query.setParameter("cnpj", filter.getDocsFilters());
		}

		if (sqlExecute.contains(":estado")) {
			query.setParameter("estado", filter.getEstado());
		}

		if (sqlExecute.contains(":nome")) {
			query.setParameter("nome", filter.getNome() + '%');
		}

		if (sqlExecute.contains(":numero")) {
			query.setParameter("numero", filter.getNumero());
		}

		if (sqlExecute.contains(":cep")) {
			query.setParameter("cep", filter.getCepFilters());
		}

		if (sqlExecute.contains(":bairro")) {
			query.setParameter("bairro", filter.getBairroFilters());
		}

		if (sqlExecute.contains(":porte")) {
			query.setParameter("porte", filter.getPorteFilters());
		}

		if (sqlExecute.contains(":cnae")) {
			query.setParameter("cnae", filter.getCnaeFilters());
		}

		if (sqlExecute.contains(":ddd")) {
			query.setParameter("ddd", filter.getDddFilters());
		}

		if (sqlExecute.contains(":cidade")) {
			query.setParameter("cidade", filter.getCidadeFilters());
		}

		if (sqlExecute.contains(":capitalInicial")) {
			query.setParameter("capitalInicial", filter.getCapitalInicial());
		}

		if (sqlExecute.contains("capitalFinal")) {
			query.setParameter("capitalFinal", filter.getCapitalFinal());
		}

		if (sqlExecute.contains(":postalCodAndNumber")) {
			query.setParameter("postalCodAndNumber", hmCepNumero);
		}

		if (sqlExecute.contains(":estruturaId")) {
			// Requires a user with a non-null estrutura whenever any subquery scoped to the
			// estrutura was added.
			query.setParameter("estruturaId", estruturaUsuario.getEstrutura().getId());
		}
		
		// None of the clauses appended in this method add this placeholder, so it is bound only
		// when the builder's output contains it.
		if (sqlExecute.contains(":estruturaUsuario")) {
			query.setParameter("estruturaUsuario", estruturaUsuario.getId());
		}

		if (sqlExecute.contains(":limit")) {
			query.setParameter("limit", pageable.getPageSize());
			// The offset comes from Spring, calculated as page number times page size. For
			// example, page 2 with size 50 gives offset 100.
			query.setParameter("offset", pageable.getOffset());
		}

		return query;
	}

	@Modifying
	@Transactional																								
	@Override
	public void inserMailingView(List<MailingLimited> lista, EstruturaUsuario eu) {
		StringBuilder sql = new StringBuilder();
		sql.append(
				"insert ignore into mailing_view (mailing_id,estrutura_usuario_id,data_view) values");
		
		for (int i = 0; i < (lista.size() > 5000 ? 5000 : lista.size()); i++) {
			MailingLimited mailingLimited = lista.get(i);
			// Each tuple ends with a comma, and the removeLastChar call is applied to the finished
			// text before it is executed.
			sql.append("('").append(mailingLimited.getId()).append("','").append(eu.getId())
					.append("',current_date()),");
		}
		// CASO VENHA COM PELO MENOS 01 OU MAIS REGISTROS MONTA A QUERY
		if (!lista.isEmpty()) {
			// executeUpdate needs an active transaction, which the read-write @Transactional on
			// this method provides.
			manager.createNativeQuery(StringUtil.removeLastChar(sql.toString())).executeUpdate();
		}
	}

}
