/*
 * Native SQL repository for the links between users and structures (estrutura_usuario), their
 * teams, comma-separated permission rules, and a parent/child table called hierarquia whose rows
 * pair a superior (estrutura_usuario_id) with a subordinate (estrutura_usuario_filho_id). Every
 * method builds an SQL string, binds named parameters and runs it on the one injected
 * EntityManager, so each call joins the caller's transaction. Writes replace a user's children
 * (salvarHierarquia), copy a model user's superiors onto another user (insertHierarquia), or wipe
 * a structure's links. Reads return projections such as HierarquiaDTO and filter on team, profile,
 * tags and the rules column, whose format the permission writers and readers share.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.model.EquipeFilterEnum;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioEquipeDTO;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioPermissaoDTO;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioSimplifyDTO;
import br.com.quabedex.app.features.estrutura.dto.PermissaoFilterEnum;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method overrides EstruturaUsuarioRepositoryQuery, and the only state is the
 * EntityManager below.
 */
public class EstruturaUsuarioRepositoryImpl implements EstruturaUsuarioRepositoryQuery,Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Injected by the container and shared by every method; all queries run through it and so take
	 * part in the caller's transaction.
	 */
	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional(readOnly = true)
	public List<Long> findByTagUsuario(Estrutura estrutura,String tagUsuario,Boolean ativo) {
		StringBuilder sql=new StringBuilder("select eu.id FROM estrutura_usuario eu,usuario u where eu.usuario_id=u.id ");
		// Only nullness is checked: a non-null ativo of either value restricts to rows with
		// ativo=1, while null leaves inactive rows in.
		if(ativo!=null)
			sql.append(" and eu.ativo=1");
		// find_in_set matches whole list elements, so tag "ab" matches tags "x,ab" but not "abc".
		sql.append(" and eu.estrutura_id=:estrutura AND find_in_set(:tagUsuario,u.tags)");
		Query q = manager.createNativeQuery(sql.toString());
		q.setParameter("estrutura", estrutura.getId());
		q.setParameter("tagUsuario", tagUsuario);
		return (List<Long>)q.getResultList();
	}
	
	@Override
	@Modifying
	@Transactional
	public void salvarHierarquia(EstruturaUsuario eu, Set<Long> hierarquia) {
		if (eu==null || hierarquia==null)
			throw new BusinessException("EstruturaUsuario e Hierarquia são obrigatorios");

		// The delete must run before the insert so children missing from the new set disappear;
		// skipping it would only ever add links.
		Query queryUpdate = manager.createNativeQuery("delete from hierarquia where estrutura_usuario_id=:euId");
		queryUpdate.setParameter("euId", eu.getId());
		queryUpdate.executeUpdate();
		// Guards the insert because "values" followed by no tuples is invalid SQL.
		if (hierarquia.size()>0){
			StringBuilder sql=new StringBuilder("insert ignore into hierarquia(estrutura_usuario_id,estrutura_usuario_filho_id) values");
			hierarquia.forEach(item->{
				// For eu id 5 and set {7,9} this builds "(5,7),(5,9)," and removeLastChar drops
				// the trailing comma; insert ignore skips rows the table's keys reject instead of
				// failing the batch.
				sql.append("(").append(eu.getId()).append(",").append(item).append("),");
			});
			manager.createNativeQuery(StringUtil.removeLastChar(sql.toString())).executeUpdate();
		}
	}

	@Override
	@Transactional
	public void insertHierarquia(EstruturaUsuario eu, EstruturaUsuario euModel) {
		
		// Example: with rows (3,8), (8,8) and (4,8), euModel 8 yields ll = [3,4], and eu 12 then
		// gets rows (3,12) and (4,12).
		String s="select estrutura_usuario_id from hierarquia where estrutura_usuario_filho_id="+euModel.getId()+" and estrutura_usuario_id!="+euModel.getId();
		Query query = manager.createNativeQuery(s,Long.class);
        List<Long> ll=(List<Long>) query.getResultList();
        // No superiors found means nothing is inserted.
        if (ll.size()<=0)
        	return;
        
        StringBuilder sql=new StringBuilder("insert ignore into hierarquia(estrutura_usuario_id,estrutura_usuario_filho_id) values");
		for (Long bi : ll) {
			sql.append("(").append(bi.toString()).append(",").append(eu.getId()).append("),");
		}
		manager.createNativeQuery(StringUtil.removeLastChar(sql.toString())).executeUpdate();
	}

	@Override
	@Transactional
	public void updateEquipe(Set<Long> listaIds,Equipe equipe,Boolean incluir) {
        // A null team returns early even when clearing, and so does an empty id set; a null
        // listaIds throws NullPointerException here.
        if (equipe==null || listaIds.isEmpty())
	        	return;
		StringBuilder sql=new StringBuilder();
		// Comparing the Boolean with true unboxes it, so a null incluir throws
		// NullPointerException.
		if (incluir==true)
			sql.append("update estrutura_usuario set equipe_id=:equipeId");
		else   
			sql.append("update estrutura_usuario set equipe_id=null");
		// The provider expands the collection bound to :listaIds into one placeholder per id.
		sql.append(" where id in :listaIds ");
	    // The result class is unused, since the query only runs executeUpdate.
	    Query query = manager.createNativeQuery(sql.toString(),EstruturaUsuarioPermissaoDTO.class);
		if (incluir==true)
		   query.setParameter("equipeId", equipe.getId());
		query.setParameter("listaIds", listaIds);
		query.executeUpdate();
	}
	
	@Override
	@Transactional
	public void updatePermission(Set<Long> listaIds,String rule, Boolean ativar) {
		StringBuilder sql=new StringBuilder();		
		sql.append("update estrutura_usuario set ");
		// CONCAT_WS skips NULL, so null rules becomes just the rule, while "A" plus "B" becomes
		// "A,B".
		if (ativar)
			sql.append("rules=CONCAT_WS(',',rules,:rule)");
		else
			// remove a regra inteira da lista separada por vírgulas (cercada de vírgulas, sem partir outras regras)
			sql.append("rules=trim(both ',' from replace(CONCAT(',',rules,','),CONCAT(',',:rule,','),','))");
		if (ativar)	
		      sql.append(" where id in :listaIds AND (rules is null or not find_in_set(:rule,rules)) ");
		else   
			  sql.append(" where id in :listaIds ");
	    Query query = manager.createNativeQuery(sql.toString(),EstruturaUsuarioPermissaoDTO.class);
		query.setParameter("rule", rule);
		query.setParameter("listaIds", listaIds);
		query.executeUpdate();
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<EstruturaUsuarioEquipeDTO> getEquipe(Estrutura estrutura, Equipe equipe, EquipeFilterEnum filter ,String filterName, Boolean apenasAtivos) {
		StringBuilder sql=new StringBuilder();
		sql.append("select estrutura_usuario.id estrutura_usuario_id, usuario.nome as nome_usuario,equipe.id as equipe_id,equipe.nome nome_equipe,usuario.login,");
		sql.append(" estrutura_usuario.ativo,usuario.perfil");
		sql.append(" FROM");
		sql.append(" estrutura_usuario");
		sql.append(" LEFT JOIN usuario ON (estrutura_usuario.usuario_id = usuario.id)");
		sql.append(" LEFT OUTER JOIN equipe ON (estrutura_usuario.equipe_id = equipe.id)");
	    sql.append(" WHERE estrutura_usuario.estrutura_id=:estruturaId");
	    if (filter.equals(EquipeFilterEnum.NA_EQUIPE))
	    	sql.append(" and estrutura_usuario.equipe_id=:equipeId");
 	    if (filter.equals(EquipeFilterEnum.FORA_EQUIPE))
 	    	sql.append(" and estrutura_usuario.equipe_id is not null and estrutura_usuario.equipe_id !=:equipeId");
	    if (filter.equals(EquipeFilterEnum.SEM_EQUIPE))
	    	sql.append(" and estrutura_usuario.equipe_id is null");
	    if (apenasAtivos)
	    	sql.append(" and estrutura_usuario.ativo=1");
	    // filterName must be non-null; an empty one adds no name filter, and otherwise it is
	    // wrapped in % for a substring match.
	    if(!filterName.isEmpty())
	        sql.append(" and usuario.nome like :filterName");
 	    
		Query query = manager.createNativeQuery(sql.toString(),EstruturaUsuarioEquipeDTO.class);
		// The structure id is bound as text.
		query.setParameter("estruturaId", estrutura.getId().toString());
		// The team is bound only when one of the clauses above uses :equipeId, so equipe must be
		// non-null for NA_EQUIPE and FORA_EQUIPE, and this test must stay in step with those
		// clauses.
		if (!filter.equals(EquipeFilterEnum.TODOS) &&
			!filter.equals(EquipeFilterEnum.SEM_EQUIPE))			
		   query.setParameter("equipeId", equipe.getId());
	    if(!filterName.isEmpty())
 	        query.setParameter("filterName", "%"+filterName+"%");
		return (List<EstruturaUsuarioEquipeDTO>) query.getResultList();
	}
	
	@Override
	@Transactional(readOnly = true)
	public boolean hasPermission(EstruturaUsuario eu,String permissao) {
    	String sql="select rules from estrutura_usuario where id=:euId";
		Query query = manager.createNativeQuery(sql.toString(),String.class);
		query.setParameter("euId", eu.getId());
		// getSingleResult throws when no row has that id, and a NULL rules column means no
		// permission.
		Object result=query.getSingleResult();
		if (result==null)
			return false;
		String rules=result.toString();
		for (String rule:rules.split(","))			
			if (rule.toUpperCase().equals(permissao.toUpperCase())){
		        return true;
			}

        return false;
     }
	
	@Override
	@Transactional(readOnly = true)
    public List<EstruturaUsuarioPermissaoDTO> getPermissao(EstruturaUsuario eu,String permissao, PermissaoFilterEnum filter,String filterLogin,UsuarioPerfilEnum perfil, Boolean apenasAtivos) {
    	StringBuilder sql=new StringBuilder();		
    	sql.append("select estrutura_usuario.id estrutura_id, usuario.login,estrutura_usuario.rules,usuario.perfil from estrutura_usuario,usuario");
    	sql.append(" WHERE estrutura_usuario.usuario_id=usuario.id");
		if (!eu.getUsuario().isMaster())
	        sql.append(" AND estrutura_usuario.estrutura_id=:estruturaId");
        // SEM_PERMISSAO tests rules for NULL explicitly because find_in_set on NULL is NULL, and
        // negating that would drop users with no rules at all.
        if (filter.equals(PermissaoFilterEnum.COM_PERMISSAO))
 	    	sql.append(" and find_in_set(:permissao,estrutura_usuario.rules)");
 	    if (filter.equals(PermissaoFilterEnum.SEM_PERMISSAO))
 	    	sql.append(" and (not find_in_set(:permissao,estrutura_usuario.rules) or estrutura_usuario.rules is null)");	    
 	    if (apenasAtivos)
   	    	sql.append(" and estrutura_usuario.ativo=1");	    

 	    if(!filterLogin.isEmpty())
 	        sql.append(" and usuario.login like :filterLogin"); 	    
 	   if(perfil!=null)
	        sql.append(" and usuario.perfil=:perfil");

		Query query = manager.createNativeQuery(sql.toString(),EstruturaUsuarioPermissaoDTO.class);
		// Must mirror the master test above so the parameter is bound only when :estruturaId is in
		// the SQL.
		if (!eu.getUsuario().isMaster())
            query.setParameter("estruturaId", eu.getEstrutura().getId().toString());
 		if (!filter.equals(PermissaoFilterEnum.TODOS))			
 		   query.setParameter("permissao",permissao); 
 		if(!filterLogin.isEmpty())
 	        query.setParameter("filterLogin",  "%"+filterLogin+"%"); 
        if(perfil!=null)
 	        query.setParameter("perfil", perfil.name());
		return (List<EstruturaUsuarioPermissaoDTO>) query.getResultList();
    } 
	
	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findHierarquiaDto(EstruturaUsuario estruturaUsuario,String filtername,List<String> filterTags,List<String> perfil,Set<Equipe> equipe,Boolean onlyActives) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT h.estrutura_usuario_filho_id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM hierarquia h");
		sql.append(" join estrutura_usuario eu on (h.estrutura_usuario_filho_id=eu.id)");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		sql.append(" WHERE h.estrutura_usuario_id= :estruturaUsuario ");
		if(!filtername.isEmpty())
	        sql.append(" AND usu.nome like :filtername");
		if (onlyActives)
			sql.append(" AND eu.ativo=1");
		if (perfil!=null && !perfil.isEmpty())
			sql.append(" AND usu.perfil in :perfil");
		if (equipe!=null && !equipe.isEmpty()){
			Set<Long> ids = new HashSet<>();
	    	for (Equipe e:equipe)
	    		ids.add(e.getId());
	    	// Team ids are written into the SQL as a literal list, so teams 3 and 7 give
	    	// find_in_set(eu.equipe_id,'3,7'), and users without a team never match.
	    	sql.append(" AND find_in_set(eu.equipe_id,'").append(StringUtils.join(ids,",")).append("')");
		}
		// Each tag gets its own named parameter and the tests are joined with AND, so a user must
		// carry every tag; for example, ["a","b"] gives "(find_in_set(:tag0,usu.tags) AND
		// find_in_set(:tag1,usu.tags))".
		if(filterTags!=null && !filterTags.isEmpty()){
		   sql.append(" AND (");
	       for (int i=0;i<filterTags.size();i++){
			 sql.append("find_in_set(:tag").append(i).append(",usu.tags)");
			 if (i<filterTags.size()-1)
				sql.append(" AND ");			
		   }
		   sql.append(")");
		}
		
		sql.append(" order by usu.nome");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
		if(!filtername.isEmpty())
 	        query.setParameter("filtername", "%"+filtername+"%");	
		if (perfil!=null && !perfil.isEmpty())
			query.setParameter("perfil", perfil);		
		// Binds tag0, tag1 and so on with the same indices used when the SQL was built.
		if(filterTags!=null && !filterTags.isEmpty())
			for (int i=0;i<filterTags.size();i++)
				query.setParameter("tag"+i, filterTags.get(i));
		query.setParameter("estruturaUsuario", estruturaUsuario.getId());
		return (List<HierarquiaDTO>) query.getResultList();
	}
	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findOutHierarquiaDto(EstruturaUsuario estruturaUsuario,String filtername,List<String> filterTags,List<String> perfil,Set<Equipe> equipe,Boolean onlyActives) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT eu.id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM estrutura_usuario eu ");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		// The subquery collects the current children; every row not in that set qualifies.
		sql.append(" WHERE eu.id not in (select estrutura_usuario_filho_id from hierarquia where estrutura_usuario_id=:estruturaUsuarioId)");
		sql.append(" AND eu.estrutura_id=:estruturaId");
		if (onlyActives)
			sql.append(" AND eu.ativo=1");
		if (equipe!=null && equipe.size()>0){
			Set<Long> ids = new HashSet<>();
	    	for (Equipe e:equipe)
	    		ids.add(e.getId());
	    	sql.append(" AND find_in_set(eu.equipe_id,'").append(StringUtils.join(ids,",")).append("')");
		}		
        if(!filtername.isEmpty())
	        sql.append(" AND usu.nome like :filtername");
		if (perfil!=null && !perfil.isEmpty())
			sql.append(" AND usu.perfil in :perfil");
		if(filterTags!=null && !filterTags.isEmpty()){
		   sql.append(" AND (");
	       for (int i=0;i<filterTags.size();i++){
			 sql.append("find_in_set(:tag").append(i).append(",usu.tags)");
			 if (i<filterTags.size()-1)
			     sql.append(" AND ");
		   }
		   sql.append(")");
		}
		
		sql.append(" order by usu.nome");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
 		if(!filtername.isEmpty())
 	        query.setParameter("filtername", "%"+filtername+"%");		
		if (perfil!=null && !perfil.isEmpty())
			query.setParameter("perfil", perfil);		
		if(filterTags!=null && !filterTags.isEmpty())
			for (int i=0;i<filterTags.size();i++)
				query.setParameter("tag"+i, filterTags.get(i));
		query.setParameter("estruturaUsuarioId", estruturaUsuario.getId());
		query.setParameter("estruturaId",estruturaUsuario.getEstrutura().getId());

		return (List<HierarquiaDTO>) query.getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findByEstruturaAndAtivo(Estrutura estrutura, Boolean ativo) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT eu.id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM estrutura_usuario eu");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		sql.append(" WHERE eu.estrutura_id=:estruturaId");
		sql.append(" AND eu.ativo=:ativo");
		sql.append(" order by usu.nome");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
		query.setParameter("estruturaId",estrutura.getId());
		query.setParameter("ativo",ativo);
		return (List<HierarquiaDTO>) query.getResultList(); 
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findByEstruturaAndAtivoAndPerfil(Estrutura estrutura, Boolean ativo,UsuarioPerfilEnum perfil) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT eu.id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM estrutura_usuario eu");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		sql.append(" WHERE eu.estrutura_id=:estruturaId");
		sql.append(" AND usu.perfil=:perfil");
		sql.append(" AND eu.ativo=:ativo");
		sql.append(" order by usu.nome");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
		query.setParameter("estruturaId",estrutura.getId());
		query.setParameter("ativo",ativo);
		query.setParameter("perfil",perfil.name());
		return (List<HierarquiaDTO>) query.getResultList(); 
	}	

	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findByEstrutura(Estrutura estrutura) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT eu.id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM estrutura_usuario eu");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		sql.append(" WHERE eu.estrutura_id=:estruturaId");
		sql.append(" order by usu.nome");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
		query.setParameter("estruturaId",estrutura.getId());
		return (List<HierarquiaDTO>) query.getResultList(); 
	}

	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findRamais(Estrutura estrutura) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT eu.id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM estrutura_usuario eu");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		sql.append(" WHERE eu.estrutura_id=:estruturaId");
		sql.append(" AND usu.ramal is not null");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
		query.setParameter("estruturaId",estrutura.getId());
		return (List<HierarquiaDTO>) query.getResultList(); 
	}

	@Override
	@Transactional(readOnly = true)
	public List<EstruturaUsuarioSimplifyDTO> findSessaoAtiva(Estrutura estrutura, Equipe equipe, String nomeOuLogin) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT eu.id,e.id estrutura_id,u.id usuario_id,u.login,u.nome,u.email,u.master,eu.ativo,equipe.nome equipe_nome");
		sql.append(" FROM estrutura_usuario eu");
		sql.append(" join estrutura e on (eu.estrutura_id=e.id)");
		sql.append(" join usuario u on (eu.usuario_id=u.id)");
		sql.append(" join sessions s on (eu.id=s.estrutura_usuario_id)");
		sql.append(" left join equipe on (eu.equipe_id=equipe.id)");
		// The cutoff comes from the JVM clock and is written into the SQL as text, so it only
		// matches the stored heartbeats when both use the same time zone.
		sql.append(" WHERE s.last_heartbeat >='").append(LocalDateTime.now().minusMinutes(7)).append("'");
		sql.append(" AND eu.estrutura_id=:estruturaId");
		if(equipe!=null)
		   sql.append(" AND eu.equipe_id=:equipeId");
		if(nomeOuLogin!=null && !nomeOuLogin.isEmpty())
		   sql.append(" AND (u.nome like :nomeOuLogin or u.login like :nomeOuLogin)");
		// A user with several recent sessions joins to several rows; grouping by eu.id returns one
		// row per user.
		sql.append(" group by eu.id");
		
		Query query = manager.createNativeQuery(sql.toString(),EstruturaUsuarioSimplifyDTO.class);
		query.setParameter("estruturaId",estrutura.getId());
		if(equipe!=null)
			query.setParameter("equipeId",equipe.getId());
		if(nomeOuLogin!=null && !nomeOuLogin.isEmpty())
		   query.setParameter("nomeOuLogin","%"+nomeOuLogin+"%");
		
		return (List<EstruturaUsuarioSimplifyDTO>) query.getResultList(); 
	}

	@Override
	@Transactional(readOnly = true)
	public List<HierarquiaDTO> findUsuarioNaHierarquia(Long euId) {
		StringBuilder sql=new StringBuilder();
		sql.append("SELECT h.estrutura_usuario_id as estrutura_usuario_id,usu.nome as usuario_nome,usu.login,usu.perfil,");
		sql.append(" eq.nome as equipe_nome,eu.ativo ,usu.id usuario_id,if (usu.tags is null,'',usu.tags) tags,eu.rules,usu.email,usu.master,usu.celular");
		sql.append(" FROM hierarquia h");
		sql.append(" join estrutura_usuario eu on (h.estrutura_usuario_id=eu.id)");
		sql.append(" join usuario usu on (eu.usuario_id=usu.id) ");
		sql.append(" left join equipe eq on (eu.equipe_id=eq.id)");
		sql.append(" WHERE h.estrutura_usuario_filho_id= :euId ");

		Query query = manager.createNativeQuery(sql.toString(),HierarquiaDTO.class);
		query.setParameter("euId", euId);
		return (List<HierarquiaDTO>) query.getResultList();
	}

	@Override
	@Transactional
	@Modifying
	public void deleteHierarquiaByEstrutura(Estrutura estrutura) {
	    StringBuilder sql=new StringBuilder("select eu.id from estrutura_usuario eu where eu.estrutura_id=:estruturaId ");
	    Query q = manager.createNativeQuery(sql.toString());   
	    q.setParameter("estruturaId", estrutura.getId());
		// The Hibernate read-only hint keeps the streamed rows out of dirty checking.
		q.setHint("org.hibernate.readOnly", true);
		// try-with-resources closes the stream and frees its result set even if a delete throws.
		try (Stream<?> stream = q.getResultStream()) {
			stream.forEach(e -> {
				Query queryDelete = manager.createNativeQuery("delete from hierarquia where estrutura_usuario_id=:euId");
				// The cast requires the driver to return the id column as Long, otherwise it
				// throws ClassCastException; each id runs its own delete statement.
				queryDelete.setParameter("euId", (Long) e);
				queryDelete.executeUpdate();
			});
		}		
	}
}
