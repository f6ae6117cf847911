/*
 * Answers which EstruturaUsuario records sit in a user's hierarchy inside a structure, handing
 * every query and write to EstruturaUsuarioRepository. The id-returning methods add the caller's
 * own record to what the repository returns. The getHierarquiaDto overloads fill in defaults and
 * funnel into the seven-argument version, which turns tags and profiles into strings before
 * choosing between the in-hierarchy and out-of-hierarchy queries.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsuarioHierarquiaService implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired private EstruturaUsuarioRepository repository;
	
	public void setHierarquia(EstruturaUsuario eu, Set<Long> hierarquia) {
		repository.salvarHierarquia(eu, hierarquia);
	}
	
	public void insertHierarquia(EstruturaUsuario eu, EstruturaUsuario euModelo) {
		repository.insertHierarquia(eu, euModelo);
	}
	
	/**
	 * Returns null, not an empty set, when the id matches no record.
	 */
	public Set<Long> getHierarquia(Long euId) {
		EstruturaUsuario eu = repository.findById(euId).orElse(null);
		if(eu==null) return null;
		return getHierarquia(eu);
	}

	public Set<Long> getHierarquia(EstruturaUsuario eu) {
		if(eu==null) return null;
		
		// Because this is a set, the caller's own id appears only once even if the repository also
		// returns it.
		Set<Long> hierarquia = new HashSet<Long>();
		hierarquia.add(eu.getId());
		hierarquia.addAll(repository.findHierarchy(eu.getUsuario().getId(), eu.getEstrutura().getId()));
		return hierarquia;
	}

	public Long[] getHierarquiaLongArray(EstruturaUsuario eu) {
		Long[] hierarquia = repository.findHierarchyLongArray(eu.getUsuario().getId(), eu.getEstrutura().getId());
		// Here the caller's id is appended last with no duplicate check: a repository result of
		// [5, 7] for record 3 gives [5, 7, 3].
		Long[] hierarquiaWithme = Arrays.copyOf(hierarquia, hierarquia.length + 1);
		hierarquiaWithme[hierarquia.length] = eu.getId();
		return hierarquiaWithme;
	}
	
	/**
	 * Defaults to no name filter and active records only.
	 */
	public List<HierarquiaDTO> getHierarquiaDto(EstruturaUsuario estruturaUsuario) {
		return getHierarquiaDto(estruturaUsuario, "", true);
	}
	
	public List<HierarquiaDTO> getHierarquiaDto(EstruturaUsuario estruturaUsuario, Boolean onlyActives	) {
		return getHierarquiaDto(estruturaUsuario, "", onlyActives);
	}
	
	public List<HierarquiaDTO> getHierarquiaDto(EstruturaUsuario estruturaUsuario, String filtername, Boolean onlyActives) {
		// Passes empty tag, profile and team sets and sets outHierarchy to false, so this path
		// always runs the in-hierarchy query.
		return getHierarquiaDto(estruturaUsuario, filtername, new HashSet<UsuarioTag>(), new HashSet<UsuarioPerfilEnum>(), new HashSet<Equipe>(), onlyActives, false);
	}
	
	public List<HierarquiaDTO> getHierarquiaDto(EstruturaUsuario estruturaUsuario, String filtername, Set<UsuarioTag> tag, Set<UsuarioPerfilEnum> perfil, Boolean onlyActives) {
		return getHierarquiaDto(estruturaUsuario, filtername, tag, perfil, new HashSet<Equipe>(), onlyActives, false);
	}

	/**
	 * outHierarchy is a boxed Boolean that is unboxed below, so it must not be null. Tags are
	 * passed by their getTag text and profiles by their enum name.
	 */
	public List<HierarquiaDTO> getHierarquiaDto(EstruturaUsuario estruturaUsuario, String filtername, Set<UsuarioTag> tag, Set<UsuarioPerfilEnum> perfil, Set<Equipe> equipe, Boolean onlyActives, Boolean outHierarchy) {
		List<String> lTag = new ArrayList<>();
		for(UsuarioTag t : tag) {
			lTag.add(t.getTag());
		}
		List<String> lPerfil = new ArrayList<>();
		for(UsuarioPerfilEnum p : perfil) {
			lPerfil.add(p.name());
		}
		if(outHierarchy)
			return repository.findOutHierarquiaDto(estruturaUsuario, filtername, lTag, lPerfil, equipe, onlyActives);
		return repository.findHierarquiaDto(estruturaUsuario, filtername, lTag, lPerfil, equipe, onlyActives);
	}
	
	public List<HierarquiaDTO> getUsuarioNaHierarquia(Long euId) {
		return repository.findUsuarioNaHierarquia(euId);
	}
}
