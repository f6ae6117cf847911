package br.com.quabedex.app.features.portabilidade.service;

import br.com.quabedex.app.features.portabilidade.model.Portabilidade;
import br.com.quabedex.app.features.portabilidade.repository.PortabilidadeRepository;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up the portability record of a phone number (DDD + number).
 */
@Service
public class PortabilidadeConsultaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PortabilidadeRepository repository;

	/**
	 * Null when the number is null or has no record.
	 */
	@Transactional(readOnly = true)
	public Portabilidade getPortabilidade(Long telefone) {
		if (telefone == null)
			return null;
		Portabilidade p = repository.findById(telefone).orElse(null);
		// loads the carrier while the session is open
		if (p != null && p.getOperadora() != null)
			p.getOperadora().getNome();
		return p;
	}
}
