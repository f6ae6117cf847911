/*
 * Thin service over ClienteVencimentoRepository for clients' due-day records. It reads them per
 * client, per set of client DTOs, or per structure and day within a validity window. It also
 * saves, bulk-saves and deletes them.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteVencimento;
import br.com.quabedex.app.features.cliente.repository.ClienteVencimentoRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClienteVencimentoService {

	@Autowired
	private ClienteVencimentoRepository repository;

	/**
	 * Ids are gathered into a HashSet, so repeated clients are queried once.
	 */
	public Set<ClienteVencimento> getByClienteList(Set<ClienteDTO> clientes) {
		Set<Long> ids = new HashSet<>();
		for (ClienteDTO d : clientes)
			ids.add(d.getId());
		return repository.findByClienteIdIn(ids);
	}

	public Set<ClienteVencimento> getByCliente(Cliente c) {
		return repository.findByCliente(c);
	}

	public ClienteVencimento save(ClienteVencimento cv) {
		return repository.save(cv);
	}

	/**
	 * By the derived query name, a record matches when its day equals dia, its apartir is at or
	 * before aPartir and its ate is at or after ate. The record's window must therefore cover the
	 * whole requested range.
	 */
	public Set<ClienteVencimento> getByDia(Estrutura estrutura, Integer dia, LocalDate aPartir, LocalDate ate) {
		return repository.findByClienteEstruturaAndDiaAndApartirLessThanEqualAndAteGreaterThanEqual(estrutura, dia, aPartir, ate);
	}

	@Transactional
	public void delete(ClienteVencimento cv) {
		repository.delete(cv);
	}

	/**
	 * Runs in a transaction because the repository's derived delete query removes rows in bulk.
	 */
	@Transactional
	public void deleteByCliente(Cliente c) {
		repository.deleteByCliente(c);
	}

	public void saveAll(List<ClienteVencimento> vencs) {
		repository.saveAll(vencs);		
	}
}
