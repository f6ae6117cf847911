/*
 * Declares the custom query operations for EstruturaUsuario records, the links between a user and
 * a structure. Reads come back as HierarquiaDTO rows, as EstruturaUsuario ids, or as permission,
 * team and session DTOs. They are filtered by structure, active flag, profile, tags, teams or
 * free-text search. Writes act in bulk on sets of EstruturaUsuario ids: they flip a named
 * permission, add or remove a team, and save, insert or delete hierarchy entries. Callers pick the
 * filter combination through the method they call; no call order is needed.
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
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import java.util.List;
import java.util.Set;

public interface EstruturaUsuarioRepositoryQuery {

	List<EstruturaUsuarioSimplifyDTO> findSessaoAtiva(
	        Estrutura estrutura,
	        Equipe equipe,
	        String login
	);

	/**
	 * Returns ids, not projections. The Boolean active flag is a wrapper type, so callers can pass
	 * null as well as true or false.
	 */
	List<Long> findByTagUsuario(Estrutura estrutura, String tag, Boolean ativo);

	List<HierarquiaDTO> findByEstruturaAndAtivo(Estrutura estrutura, Boolean ativo);

	List<HierarquiaDTO> findByEstruturaAndAtivoAndPerfil(Estrutura estrutura, Boolean ativo, UsuarioPerfilEnum perfil);

	List<HierarquiaDTO> findByEstrutura(Estrutura estrutura);

	boolean hasPermission(EstruturaUsuario eu, String permissao);

	List<HierarquiaDTO> findRamais(Estrutura estrutura);

	/**
	 * Takes the same parameter list as findOutHierarquiaDto. A new filter added to one of the two
	 * usually needs the same change in the other.
	 */
	List<HierarquiaDTO> findHierarquiaDto(EstruturaUsuario estruturaUsuario, 
										  String filtername, 
										  List<String> tags,
										  List<String> perfis,
										  Set<Equipe> equipes,  
										  Boolean ativo);

	List<HierarquiaDTO> findOutHierarquiaDto(EstruturaUsuario estruturaUsuario, 
										     String filtername, 
										     List<String> tags,
										     List<String> perfis,
										     Set<Equipe> equipes,  
										     Boolean ativo);

	List<EstruturaUsuarioPermissaoDTO> getPermissao(EstruturaUsuario eu, 
			                                        String permissao, 
			                                        PermissaoFilterEnum filtro, 
			                                        String busca, 
			                                        UsuarioPerfilEnum ep, 
			                                        Boolean ativo);

	List<EstruturaUsuarioEquipeDTO> getEquipe(Estrutura estrutura, 
			                                  Equipe equipe, 
			                                  EquipeFilterEnum filtro, 
			                                  String busca,
			                                  Boolean ativo);

	/**
	 * Unlike its neighbours, this takes a bare Long id rather than an EstruturaUsuario entity.
	 */
	List<HierarquiaDTO> findUsuarioNaHierarquia(Long eu);

	/**
	 * Sets or clears the named permission on every id in the set at once. The valor argument is
	 * the new value.
	 */
	void updatePermission(Set<Long> ids, String permissao, Boolean valor);

	/**
	 * The add flag chooses between putting the ids into the team and taking them out of it.
	 */
	void updateEquipe(Set<Long> ids, Equipe equipe, Boolean add);

	/**
	 * Saves a hierarchy for eu made of the given set of ids.
	 */
	void salvarHierarquia(EstruturaUsuario eu, Set<Long> ids);

	/**
	 * Takes a second EstruturaUsuario as the source for the hierarchy that is inserted for eu.
	 */
	void insertHierarquia(EstruturaUsuario eu, EstruturaUsuario euModel);

	void deleteHierarquiaByEstrutura(Estrutura estrutura);

}
