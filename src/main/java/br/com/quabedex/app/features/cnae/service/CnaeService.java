/*
 * Spring service that passes Cnae saves, deletes and full listings straight through to
 * CnaeRepository and returns the repository's results unchanged.
 */
package br.com.quabedex.app.features.cnae.service;

import br.com.quabedex.app.features.cnae.model.Cnae;
import br.com.quabedex.app.features.cnae.repository.CnaeRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;

@Service
public class CnaeService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private CnaeRepository cnaeRepository;

	public Cnae save(Cnae cnae) {
		return cnaeRepository.save(cnae);
	}

	@Modifying
	public void delete(final Cnae cnae) {
		cnaeRepository.delete(cnae);
	}

	
	/**
	 * Returns every Cnae with no ordering or paging; the repository's findAllOrderByCodigo
	 * provides both.
	 */
	public List<Cnae> getAll() {
		return cnaeRepository.findAll();
	}


}
