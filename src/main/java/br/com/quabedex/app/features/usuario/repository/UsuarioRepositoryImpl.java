/*
 * Native SQL implementation of UsuarioRepositoryQuery, which Spring Data attaches to
 * UsuarioRepository through the Impl suffix. countUsuarios and findUsuarios share getQuery, which
 * adds one WHERE clause for each filter that is set and binds its parameter, so a total and its
 * pages always apply the same criteria. removeAllTags and updateTags rewrite the comma-separated
 * usuario.tags column in bulk for ids passed as a comma list. findForBi returns the users of one
 * structure that changed since a given time.
 */
package br.com.quabedex.app.features.usuario.repository;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.dto.UsuarioBIDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public class UsuarioRepositoryImpl implements UsuarioRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional(readOnly = true)
	public long countUsuarios(EstruturaUsuario eu, String login, String nome, String email, Set<String> perfil,
			Boolean onlyAtivos, Equipe equipe, String ramal, String tags) {
		// Passes no pageable, so the count covers all matches. The result goes through its string
		// form because the numeric type a native count(*) returns depends on the driver.
		Query query = getQuery(eu, login, nome, email, perfil, onlyAtivos, equipe, ramal, null, true, tags);
		return StringUtil.toLong(query.getSingleResult().toString());
	}

	@Override
	@Transactional(readOnly = true)
	public List<UsuarioDTO> findUsuarios(EstruturaUsuario eu, String login, String nome, String email,
			Set<String> perfil, Boolean onlyAtivos, Equipe equipe, String ramal, String tags, Pageable pageable) {
		// A null pageable leaves out the limit clause and returns every match.
		Query query = getQuery(eu, login, nome, email, perfil, onlyAtivos, equipe, ramal, pageable, false, tags);
		return query.getResultList();
	}

	/**
	 * eu, its usuario and estrutura, login, nome, email, perfil and onlyAtivos must be non-null,
	 * since they are dereferenced or unboxed. tags and ramal may be null, and a null equipe means
	 * any team. An empty string or an empty perfil set drops that filter.
	 */
	private Query getQuery(EstruturaUsuario eu, String login, String nome, String email, Set<String> perfil,
			Boolean onlyAtivos, Equipe equipe, String ramal, Pageable pageable, boolean count, String tags) {
		StringBuilder sql = new StringBuilder();
		if (count) {
			sql.append("select count(*)");
		} else {
			sql.append(" Select u.id,u.nome,u.email,u.login,u.master,u.tags,u.saldo,u.data_cadastro,");
			sql.append(" u.celular,u.perfil,u.url_bi,");
			sql.append(" eu.id estrutura_usuario_id,eu.ativo,eu.rules,e.nome nome_equipe,u.cpf,u.rg,");
			sql.append(" u.salario,u.ajuda_custo,u.vale_refeicao,u.data_admissao,");
			sql.append(" u.token_integration,u.email_alternativo,u.celular_alternativo,u.sessao_unica,");
			sql.append(" u.ip_fixo,u.ramal,u.whatsapp_conta_id,u.recebe_notificacao_whats,");
			sql.append(" u.vendedor,u.trava_qrcode,u.notificacao_na_view");
		}
		sql.append(" from usuario u");
		sql.append(" join estrutura_usuario eu on (eu.usuario_id=u.id)");
		sql.append(" left join equipe e on (e.id=eu.equipe_id)");
		sql.append(" WHERE eu.estrutura_id=:estruturaId");
		// Callers who are not master never see master users.
		if (!eu.getUsuario().isMaster()) {
			sql.append(" and u.master!=1");
		}
		// tags is checked only for null, so an empty string still adds this clause, binding '%%',
		// which matches any non-null tags value.
		if (tags != null) {
			sql.append(" AND u.tags like :tags");
		}
		// login, nome and email are substring matches; the % wildcards are added when binding
		// below.
		if (!login.isEmpty()) {
			sql.append(" AND u.login like :login");
		}
		if (!nome.isEmpty()) {
			sql.append(" AND u.nome like :nome");
		}
		if (!email.isEmpty()) {
			sql.append(" AND u.email like :email");
		}
		// The profiles are bound as one comma list; e.g. {COMERCIAL, ADMINISTRATIVO} binds
		// 'COMERCIAL,ADMINISTRATIVO' and matches users whose perfil is either value.
		if (!perfil.isEmpty()) {
			sql.append(" AND find_in_set(u.perfil,:perfil)");
		}
		if (equipe != null) {
			sql.append(" and e.id=:equipeId");
		}
		if (onlyAtivos) {
			sql.append(" and eu.ativo=1");
		}
		if (ramal != null && !ramal.isEmpty()) {
			sql.append(" and u.ramal=:ramal");
		}
		if (pageable != null) {
			sql.append(" limit :limit offset :offset");
		}
		Query query;
		if (count) {
			query = manager.createNativeQuery(sql.toString());
		} else {
			query = manager.createNativeQuery(sql.toString(), UsuarioDTO.class);
		}
		query.setParameter("estruturaId", eu.getEstrutura().getId());
		if (!login.isEmpty()) {
			query.setParameter("login", "%" + login + "%");
		}
		if (tags != null) {
			query.setParameter("tags", "%" + tags + "%");
		}
		if (!nome.isEmpty()) {
			query.setParameter("nome", "%" + nome + "%");
		}
		if (!email.isEmpty()) {
			query.setParameter("email", "%" + email + "%");
		}
		if (!perfil.isEmpty()) {
			query.setParameter("perfil", StringUtils.join(perfil, ","));
		}
		if (equipe != null) {
			query.setParameter("equipeId", equipe.getId());
		}
		if (ramal != null && !ramal.isEmpty()) {
			query.setParameter("ramal", ramal);
		}
		// Binds only when the limit clause was added; e.g. page index 2 of size 20 gives limit 20
		// offset 40.
		if (!count && pageable != null) {
			query.setParameter("limit", pageable.getPageSize());
			query.setParameter("offset", pageable.getOffset());
		}
		return query;
	}

	/**
	 * Sets tags to an empty string for each id in listaIds, a comma list such as '3,7,12' that
	 * find_in_set matches.
	 */
	@Override
	@Transactional
	public void removeAllTags(String listaIds) {
		StringBuilder sql = new StringBuilder();
		sql.append("update usuario set tags=''");
		sql.append(" where find_in_set(id,:listaIds) ");
		Query query = manager.createNativeQuery(sql.toString());
		query.setParameter("listaIds", listaIds);
		query.executeUpdate();
	}

	@Override
	@Modifying
	@Transactional
	public void updateTags(String listaIds, String tag, Boolean incluir) {
		StringBuilder sql = new StringBuilder();
		sql.append("update usuario set ");
		// CONCAT_WS skips a null tags value, and the WHERE clause leaves out users who already
		// have the tag, so adding it again creates no duplicate; e.g. 'a,b' becomes 'a,b,x'.
		if (incluir) {
			sql.append("tags=CONCAT_WS(',',tags,:tag)");
			sql.append(" where find_in_set(id,:listaIds) AND not find_in_set(:tag,COALESCE(tags,'')) ");
		} else {
			// Wraps tags in commas, replaces ',tag,' with a single comma and trims the edge
			// commas; e.g. 'a,x,b' becomes ',a,x,b,', then ',a,b,', then 'a,b'.
			sql.append("tags=trim(both ',' from replace(CONCAT(',',tags,','),CONCAT(',',:tag,','),','))");
			sql.append(" where find_in_set(id,:listaIds) and find_in_set(:tag,tags) ");
		}
		Query query = manager.createNativeQuery(sql.toString());
		query.setParameter("tag", tag);
		query.setParameter("listaIds", listaIds);
		query.executeUpdate();
	}

	@Override
	@Transactional(readOnly = true)
	public List<UsuarioBIDTO> findForBi(Long estruturaId, LocalDateTime dataHoraUltimaCarga) {
		StringBuilder sql = new StringBuilder();
		// eu.id is returned as the id, so each row stands for one membership in a structure, not
		// for the user.
		sql.append(" Select eu.id,eu.estrutura_id,u.nome,u.email,u.login,u.celular,u.perfil,");
		sql.append(" eu.ativo,e.nome nome_equipe");
		sql.append(" from usuario u");
		sql.append(" join estrutura_usuario eu on (eu.usuario_id=u.id)");
		sql.append(" left join equipe e on (e.id=eu.equipe_id)");
		sql.append(" WHERE eu.estrutura_id=:estruturaId");
		// The >= comparison includes rows updated exactly at dataHoraUltimaCarga.
		sql.append(" and u.data_hora_atualizacao>=:dataHoraUltimaCarga");
		Query query = manager.createNativeQuery(sql.toString(), UsuarioBIDTO.class);
		query.setParameter("estruturaId", estruturaId);
		query.setParameter("dataHoraUltimaCarga", dataHoraUltimaCarga);

		return query.getResultList();
	}

}
