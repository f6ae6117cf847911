/*
 * Repository for ClienteLog entries, combining derived finders with the custom bulk tagLog insert
 * from ClienteLogRepositoryQuery; a client's history comes back newest id first.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteLog;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteLogRepository extends JpaRepository<ClienteLog, Long>, ClienteLogRepositoryQuery, Serializable{

	List<ClienteLog> findByClienteOrderByIdDesc(Cliente cliente);

	void deleteByCliente(Cliente cliente);

}
