/*
 * Records and checks opt-outs, where each Unsubscribe row ties an email to one EstruturaTipo. Both
 * methods first resolve the type by its id and then look up the email and type pair through the
 * repository. They differ when the type id is unknown: unsubscribe returns false, while
 * inUnsubscribeList throws.
 */
package br.com.quabedex.app.features.unSubscribe.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.repository.EstruturaTipoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.unSubscribe.model.Unsubscribe;
import br.com.quabedex.app.features.unSubscribe.repository.UnsubscribeRepository;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnsubscribeService implements Serializable {
	private static final long serialVersionUID = 1L;
	@Autowired
	private EstruturaTipoRepository estruturaTipoRepository;
	
	@Autowired
	private UnsubscribeRepository unsubscribeRepository;
	
	/**
	 * Returns true only when a new row is saved; false covers both an unknown type id and an email
	 * already listed for that type, so the result alone does not show which case happened.
	 */
	public boolean unsubscribe(String email, Long tipoEstruturaID) {
		EstruturaTipo estruturaTipo = estruturaTipoRepository.findById(tipoEstruturaID).orElse(null);
		if(estruturaTipo != null) {
			
			Unsubscribe unsubscribe = unsubscribeRepository.findByEmailAndEstruturaTipo(email, estruturaTipo);
			if(unsubscribe == null) {
				unsubscribe = new Unsubscribe();
				unsubscribe.setEmail(email);
				unsubscribe.setEstruturaTipo(estruturaTipo);
				unsubscribeRepository.save(unsubscribe);
				return true;
			}
		}
		
		return false;
	}
	
	public boolean inUnsubscribeList(String email, Long tipoEstruturaID) {
		EstruturaTipo estruturaTipo = estruturaTipoRepository.findById(tipoEstruturaID).orElse(null);
		
		// An unknown type id is an error here rather than a false result, unlike in unsubscribe.
		if(estruturaTipo == null) {
			throw new BusinessException("Tipo de estrutura não encontrado");
		}
		
		Unsubscribe unsubscribe = unsubscribeRepository.findByEmailAndEstruturaTipo(email, estruturaTipo);
		return unsubscribe != null;
	}
}
