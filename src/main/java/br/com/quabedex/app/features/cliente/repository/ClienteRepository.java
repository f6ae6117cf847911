/*
 * Spring Data repository for Cliente records scoped to an Estrutura, offering lookup by CPF/CNPJ,
 * paged or full listing and counting, plus the queries from ClienteRepositoryQuery.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteRepository extends JpaRepository<Cliente, Long>, ClienteRepositoryQuery, Serializable {

	/**
	 * Returns null when no client of the Estrutura has that document; several matches make Spring
	 * Data throw.
	 */
	Cliente findByCpfCnpjAndEstrutura(String cpfCnpj, Estrutura estrutura);

	/**
	 * Pageable supplies offset, page size and sort for the derived query.
	 */
	List<Cliente> findByEstrutura(Estrutura estrutura, Pageable pageable);

	Long countByEstrutura(Estrutura estrutura);

	List<Cliente> findByEstrutura(Estrutura estrutura);


}
