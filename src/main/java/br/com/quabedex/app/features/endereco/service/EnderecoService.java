/*
 * Spring service that saves Endereco records and loads one by id through EnderecoRepository.
 */
package br.com.quabedex.app.features.endereco.service;

import br.com.quabedex.app.features.endereco.model.Endereco;
import br.com.quabedex.app.features.endereco.repository.EnderecoRepository;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnderecoService implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private EnderecoRepository enderecoRepository;

	public Endereco gravar(Endereco endereco) {
		// Callers should use the returned instance, which carries the generated id after saving.
		return this.enderecoRepository.save(endereco);
	}

	public Endereco getById(Long id) {
		// Optional.get() throws NoSuchElementException when no row has this id.
		return this.enderecoRepository.findById(id).get();
	}
}
