/*
 * Repository for ClienteProduto links between a client, a supplier and a product definition. It
 * adds derived finders and a client-wide delete to the native findProdutos query inherited from
 * ClienteProdutoRepositoryQuery.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.cliente.model.ClienteProduto;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface ClienteProdutoRepository extends JpaRepository<ClienteProduto, Long>, ClienteProdutoRepositoryQuery, Serializable {

	List<ClienteProduto> findByCliente(Cliente cliente);

	/**
	 * Matches all three references and returns one link, or null when none exists.
	 */
	ClienteProduto findFirstByClienteAndClienteFornecedorAndClienteProdutoCadastro(Cliente cliente, ClienteFornecedor clienteFornecedor, ClienteProdutoCadastro clienteProdutoCadastro);

	/**
	 * A derived delete needs an active transaction; Spring Data loads the client's products and
	 * removes each one, so entity lifecycle callbacks run.
	 */
	@Transactional
	@Modifying
	void deleteByCliente(Cliente cliente);

}
