/*
 * Builds and runs one native SQL query over analise_fatura joined to estrutura_usuario and
 * usuario. The same query fetches a page of AnaliseFaturaDTO rows or counts the rows its filters
 * match. findAnalises and countAnalises differ only in the count flag and whether a Pageable is
 * passed, so getQuery keeps both filter sets in step.
 */
package br.com.quabedex.app.features.analisefatura.repository;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaDTO;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data finds this class by its Impl suffix and merges it into AnaliseFaturaRepository as
 * the body of AnaliseFaturaRepositoryQuery.
 */
public class AnaliseFaturaRepositoryImpl
	implements AnaliseFaturaRepositoryQuery,Serializable {

private static final long serialVersionUID = 1L;
	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional
	public List<AnaliseFaturaDTO> findAnalises(Long faturaId,Set<Long> hierarquia, Set<String> cnpjs,Boolean semAtividade, Pageable pageable) {
		Query query = getQuery(faturaId,hierarquia, cnpjs, pageable, false,semAtividade);
		return query.getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public long countAnalises(Long faturaId,Set<Long> hierarquia,Set<String> cnpjs,Boolean semAtividade) {
		Query query = getQuery(faturaId,hierarquia,cnpjs,null, true,semAtividade);
		// The count comes back as a driver-specific numeric object, so its text is parsed into a
		// long.
		return StringUtil.toLong(query.getSingleResult().toString());
	}

	public Query getQuery(Long faturaId,Set<Long> hierarquia,Set<String> cnpjs,Pageable pageable, boolean count,Boolean semAtividade) {
		StringBuilder sql = new StringBuilder();
		if (count) {
			sql.append(" select count(*) total");
		} else {
			sql.append("select af.id,af.estrutura_usuario_id, u.nome nome_usuario,af.cpf_cnpj,af.nome_cliente,af.status_analise,af.data_hora_importacao,");
			sql.append(
				"af.operadora"
				+ ",af.hash_arquivo_original"
				+ ",af.hash_arquivo_analisado"
				+ ",af.hash_arquivo_analisado_detalhamento"
				+ ",af.nome_arquivo"
				+ ",af.codigo_conta"
				+ ",af.observacao"
				+ ",af.mes_ano"
				+ ",af.valor_total"
				+ ",af.data_vencimento");
		}
		sql.append(" FROM analise_fatura af,estrutura_usuario eu,usuario u ");
		// hierarquia is always bound, and it limits results to analyses of those estrutura_usuario
		// ids.
		sql.append(" WHERE af.estrutura_usuario_id=eu.id and eu.usuario_id=u.id and  af.estrutura_usuario_id in :hierarquia");
		
		// cnpjs must not be null; an empty set skips the CPF/CNPJ filter.
		if (cnpjs.size() > 0) {
			sql.append(" AND af.cpf_cnpj in :cnpjs");
		}
		if(faturaId!=null && faturaId>0) {
			sql.append(" AND af.id=:faturaId");
		}
		// semAtividade is unboxed here, so it must not be null.
		if(semAtividade) {
			sql.append(" AND af.atividade_id is null");
		}
			
		if (!count) {
			sql.append(" order by af.id desc");
		}
		if (pageable != null) {
			// The offset is page number times page size, so page 2 of size 20 skips 40 rows; count
			// queries get a null Pageable and are never limited.
			sql.append(" limit :limit offset :offset");
		}
	 
		Query	query;
		if (!count) {
			query = manager.createNativeQuery(sql.toString(),AnaliseFaturaDTO.class);
		}else  {
			query = manager.createNativeQuery(sql.toString());
		}
		query.setParameter("hierarquia", hierarquia);
		if(faturaId!=null && faturaId>0) {
			query.setParameter("faturaId", faturaId);
		}
		if (!cnpjs.isEmpty()) {
			query.setParameter("cnpjs", cnpjs);
		}			
		if (!count && pageable != null) {
			query.setParameter("limit", pageable.getPageSize());
			query.setParameter("offset", pageable.getOffset());
		}
	
		return query;
	}
}
