package br.com.quabedex.app.features.pessoa.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.pessoa.model.Pessoa;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for Pessoa; the paged finds and the counts filter by Cliente, and by a part of the
 * nome in their NomeContains forms.
 */
public interface PessoaRepository extends JpaRepository<Pessoa, Long>, Serializable 
{

	List<Pessoa> findByCliente(Cliente cliente, Pageable pageable);
	
	long countByCliente(Cliente cliente);
	
	List<Pessoa> findByClienteAndNomeContains(Cliente cliente, String nome, Pageable pageable);
	
	long countByClienteAndNomeContains(Cliente cliente, String nome);
	
	List<Pessoa> findByClienteId(Long clienteId);
	
	@Transactional
    @Modifying
	public void delete(Pessoa pessoa);
	
}
