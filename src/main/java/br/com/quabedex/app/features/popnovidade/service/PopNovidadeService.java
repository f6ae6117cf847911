package br.com.quabedex.app.features.popnovidade.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.popnovidade.model.PopNovidade;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.Serializable;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records which users have seen a news pop-up ("Não ver mais").
 */
@Service
public class PopNovidadeService implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private transient EntityManager manager;

	/**
	 * Adds eu to the users who have seen pn; seeing it twice changes nothing.
	 */
	@Transactional
	public void saveVisto(PopNovidade pn, EstruturaUsuario eu) {
		PopNovidade novidade = manager.find(PopNovidade.class, pn.getId());
		if (novidade == null) {
			return;
		}
		novidade.getVistos().add(manager.getReference(EstruturaUsuario.class, eu.getId()));
	}

}
