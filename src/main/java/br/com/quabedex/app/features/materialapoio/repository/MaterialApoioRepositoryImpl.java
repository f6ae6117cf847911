/*
 * Builds and runs one native SQL query over material_apoio, estrutura_usuario and usuario. It
 * either lists a page of MaterialApoioDTO rows or counts the rows that match the same filters.
 * Both public methods go through getQuery, whose count flag picks the column list, the ordering
 * and the result mapping, so a listing and its count always share one WHERE clause.
 */
package br.com.quabedex.app.features.materialapoio.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public class MaterialApoioRepositoryImpl implements MaterialApoioRepositoryQuery,Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;
	
	@Transactional(readOnly=true)
	@Override
	public List<MaterialApoioDTO> findByEstruturaAndNome(EstruturaUsuario eu,
			String nome,Pageable pageable) {
		
		var query=getQuery(eu, nome, pageable, false);
		return query.getResultList();
	}

	@Transactional(readOnly=true)
	@Override
	public long countByEstruturaAndNome(EstruturaUsuario eu,String nome) {
		var query=getQuery(eu,nome,null,true);
		// The single count result is turned into a long through its string form.
		return StringUtil.toLong(query.getSingleResult().toString());
	}
	
	/**
	 * nome must not be null, since isBlank is called on it. pageable may be null, and then the
	 * query has no paging.
	 */
	public Query getQuery(EstruturaUsuario eu,String nome,Pageable pageable,boolean count) {
		
		var sql=new StringBuilder();
		
		if(count) {
			sql.append(" select count(*) total");
		}
		else {
			sql.append("select m.id,u.login login_usuario,m.data_upload,m.perfis,m.hash_arquivo,m.nome_arquivo,m.descricao");
		}
		sql.append(" FROM material_apoio m, estrutura_usuario eu,usuario u ");
		sql.append(" WHERE m.estrutura_usuario_id=eu.id");
		sql.append(" AND eu.usuario_id=u.id");
		sql.append(" AND eu.estrutura_id=:estruturaId");
		
		// A blank nome adds no name filter. Otherwise the value is bound later with wildcards, so
		// nome "rel" becomes "%rel%" and matches any file name that contains it.
		if(!nome.isBlank()) {
			sql.append(" AND m.nome_arquivo like :nome");
		}
		// Users other than PROPRIETARIO only see materials that have no perfis list or whose
		// comma-separated perfis contains their own profile name, checked with find_in_set.
		if(!eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO)) {
			sql.append(" AND (m.perfis is null or m.perfis='' or find_in_set('").
			append(eu.getUsuario().getPerfil().name()).append("',m.perfis))");
		}
		if(!count) {
			sql.append(" ORDER BY m.id desc");
		}
		// Count calls pass a null pageable, so the limit clause and its parameters appear only in
		// listings. For example, page 2 with size 10 binds limit 10 and offset 20.
		if(pageable!=null) {
			sql.append(" limit :limit offset :offset");
		}
		Query query;
		if(!count) {
			query=this.manager.createNativeQuery(sql.toString(), MaterialApoioDTO.class);
		}
		else {
			query=this.manager.createNativeQuery(sql.toString());
		}
		
		query.setParameter("estruturaId", eu.getEstrutura().getId());
		
		if(!nome.isBlank()) {
			query.setParameter("nome", "%"+ nome +"%");
		}
		if(!count && pageable!=null) {
			query.setParameter("limit", pageable.getPageSize());
			query.setParameter("offset", pageable.getOffset());
		}
		return query;
	}

	
}
