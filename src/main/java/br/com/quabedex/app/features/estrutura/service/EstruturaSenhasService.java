/*
 * Spring service over EstruturaSenhas, the saved external-system logins of a structure. It saves,
 * fetches by id, lists active entries, deletes all entries of a structure, and finds the entry
 * whose comma-separated login field holds a given login.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.repository.EstruturaSenhasRepository;
import br.com.quabedex.app.features.sistemasexternos.model.SistemaExternoEnum;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstruturaSenhasService implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@Autowired
	private EstruturaSenhasRepository estruturaSenhasRepository;
  
	public EstruturaSenhas save(EstruturaSenhas es) {
		return estruturaSenhasRepository.save(es);
	}
	
	public EstruturaSenhas getById(Long id) {
		// Optional.get() throws NoSuchElementException when no row has this id. It never returns
		// null.
		return estruturaSenhasRepository.findById(id).get();
	}
	
	public List<EstruturaSenhas> getAtivosByEstrutura(Estrutura estrutura) {
		return estruturaSenhasRepository.findByEstruturaAndAtivo(estrutura, true);
	}
	
	public void deleteByEstrutura(Estrutura estrutura) {
		estruturaSenhasRepository.deleteByEstrutura(estrutura);
	}
	
	// o campo login pode conter vários logins separados por vírgula
	public EstruturaSenhas getByLogin(Estrutura estrutura, SistemaExternoEnum sistema, String login) {
		
		// Only active entries for this structure and external system are searched.
		List<EstruturaSenhas> es = estruturaSenhasRepository.findByEstruturaAndSistemasExternosAndAtivo(estrutura, sistema, true);
		
		for (EstruturaSenhas e : es) {
			
			// Splitting is on the bare comma with no trimming. "ana,bia" matches "BIA" because the
			// comparison ignores case, but "ana, bia" yields " bia", which does not match "bia".
			String[] arr = e.getLogin().split(",");
			
			for (String l : arr) {
				
				if (l.equalsIgnoreCase(login))
					return e;
				
			}			
		}
		
		// Returns null when no entry matches. When several entries hold the login, the first one
		// in repository order wins.
		return null;
		
	}
  
}
