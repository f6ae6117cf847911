/*
 * Manages teams inside an Estrutura: lookup, create or update, member replacement, deletion and
 * membership checks. Writes that take an Estrutura first check that the team belongs to it and
 * throw BusinessException if not. Members live on estrutura_usuario rows and are detached before a
 * team's members are rewritten or the team is deleted. Readers such as getById, findEquipe and
 * getByIds do not check ownership.
 */
package br.com.quabedex.app.features.equipe.service;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.repository.EquipeRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EquipeService implements Serializable {
	
	private static final long serialVersionUID = 1L;
	@Autowired
	private EquipeRepository equipeRepository;
	
	public Equipe getById(Long id) {
		// Optional.get throws NoSuchElementException when no team has this id.
		return equipeRepository.findById(id).get();
	}
	
	public List<Equipe> getEquipes(Estrutura estrutura) {
		return equipeRepository.findByEstrutura(estrutura);
	}
	
	/**Filtrar Equipes com base no nome do usuario*/
	public List<Equipe> getEquipesFilterName(Estrutura estrutura, String nomeUsuario) {
		// Wraps the name in % so it matches anywhere in a user's name, e.g. ana becomes %ana%; a
		// null name becomes the text %null%.
		String nomeToLike = "%"+nomeUsuario+"%";
		return equipeRepository.findByEstruturaAndNomeUsuario(estrutura.getId(), nomeToLike);
	}
		
	public Equipe salvar(Equipe equipe, Estrutura estrutura) {
		Equipe equipeSalvo;
		// An id above zero means update, and the stored team must belong to estrutura; a null,
		// zero or negative id creates a new team in estrutura with the current time.
		if(equipe.getId() != null && equipe.getId() > 0) {
			equipeSalvo = equipeRepository.findByIdAndEstrutura(equipe.getId(), estrutura);
			if(equipeSalvo == null)
				throw new BusinessException("Equipe não encontrado");
		}else {
			equipeSalvo = new Equipe();
			equipeSalvo.setEstrutura(estrutura);
			equipeSalvo.setDataHoraCriacao(LocalDateTime.now());
		}
		// Copies the other properties from the incoming object but keeps the stored id, owner,
		// creation time and member list, so this call cannot move a team to another Estrutura or
		// rewrite its members.
		BeanUtils.copyProperties(equipe, equipeSalvo, new String[] {"id", "estrutura", "dataHoraCriacao", "listaEstruturaUsuario"});
		equipeSalvo = equipeRepository.save(equipeSalvo);
		return equipeSalvo;
	}
	
	/**
	 * Replaces the team's members: all current rows are detached first, then each id in
	 * listaEstruturaUsuario is attached, so an empty set leaves the team with no members.
	 */
	public void salvarEstruturaUsuario(Long equipeId, Estrutura estrutura, Set<Long> listaEstruturaUsuario) {
		Equipe equipe = equipeRepository.findById(equipeId).orElse(null);
		if(equipe == null)
			throw new BusinessException("Equipe não encontrado");
		if(!equipe.getEstrutura().getId().equals(estrutura.getId()))
			throw new BusinessException("Equipe não pertence a esta estrutura.");
		// Remove os Usuarios Associado a Equipe
		equipeRepository.deleteEquipeUsuarios(equipeId);
		// Atualiza os Usuarios selecionados
		for(Long euId : listaEstruturaUsuario)
			equipeRepository.insertEquipeUsuarios(equipeId, euId);
	}
	
	public void deletarEquipe(Long equipeId, Estrutura estrutura){
		Equipe equipe = equipeRepository.findById(equipeId).orElse(null);
		// A missing id yields null, which the overload turns into a BusinessException.
		deletarEquipe(equipe, estrutura);
	}
		
	public void deletarEquipe(Equipe equipe, Estrutura estrutura){
		
		if(equipe == null)
			throw new BusinessException("Equipe não encontrado");
		if(!equipe.getEstrutura().getId().equals(estrutura.getId()))
			throw new BusinessException("Equipe não pertence a esta estrutura.");
		// Remove os Usuarios Associado a Equipe
		equipeRepository.deleteEquipeUsuarios(equipe.getId());
		// The team is deleted only after its members are detached, so no estrutura_usuario row
		// still points at it.
		equipeRepository.delete(equipe);
	}
	
	/**Retorna equipe ignorando equipe é de outra estrutura*/
	public Equipe findEquipe(Long equipeId) {
		return equipeRepository.findById(equipeId).orElse(null);
	}
	
	public List<Equipe> getByIds(String ids) {
		List<Equipe> ret = new ArrayList<Equipe>();
		// Parses a list such as 3,7,9 and returns the existing teams in that order, skipping
		// unknown ids; an empty or non-numeric item, including one with spaces, makes Long.valueOf
		// throw NumberFormatException.
		for(String s : ids.split(",")) {
			Optional<Equipe> optE = equipeRepository.findById(Long.valueOf(s));
			if(optE.isPresent())
				ret.add(optE.get());
		}
		return ret;
	}
	
	/**Retorna Estrutura Usuario da Equipe*/
	public Set<Long> getEstruturaUsuario(Equipe equipe, Long[] hierarquia) {
		// Intersects the team's estrutura_usuario ids with hierarquia, e.g. team {4,5,9} and
		// hierarchy {5,9,12} give {5,9}; break ends the inner loop at the first match.
		Set<Long> retorno = new HashSet<Long>();
		Long[] euEquipe = equipeRepository.findEquipeUsuarios(equipe.getId());
		// Percorre os Usuarios da Equipe
		for(Long ide : euEquipe) {
			// Percorre a hierarquia de Usuarios e verifica quais estão na Equipe
			for(Long idh : hierarquia) {
				if(ide.equals(idh)) {
					retorno.add(idh);
					break; 
				}
			}
		}
		return retorno;
	}
	
	public void deleteByEsturura(Estrutura e) {
		// Derived bulk delete of every team owned by e.
		equipeRepository.deleteByEstrutura(e);
	}
	
}
