/*
 * Passes template reads and writes, scoped to an Estrutura, straight to
 * WhatsAppTemplateRepository: full and paged lists, a count, a single save and a delete of all
 * templates for one Estrutura.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppTemplateRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppTemplateService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppTemplateRepository repository;

	public List<WhatsAppTemplate> getByEstrutura(Estrutura e) {
		return repository.findByEstrutura(e);
	}

	/**
	 * Runs the same query as the list above, limited to the page and sort the Pageable asks for;
	 * countByEstrutura gives the total across pages.
	 */
	public List<WhatsAppTemplate> getByEstrutura(Estrutura e, Pageable pageable) {
		return repository.findByEstrutura(e, pageable);
	}

	public long countByEstrutura(Estrutura e) {
		return repository.countByEstrutura(e);
	}

	public WhatsAppTemplate save(WhatsAppTemplate template) {
		return repository.save(template);
	}

	public void deleteByEstrutura(Estrutura e) {
		repository.deleteByEstrutura(e);
	}

}
