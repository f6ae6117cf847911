/*
 * Repository for ClienteContato that merges Spring Data's derived finders with findCnpjs from
 * ClienteContatoRepositoryQuery, which Spring wires to ClienteContatoRepositoryImpl by the Impl
 * naming convention.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteContatoRepository extends JpaRepository<ClienteContato, Long>, ClienteContatoRepositoryQuery, Serializable {

	/**
	 * Yields null when no contact has this type and value.
	 */
	ClienteContato findFirstByTipoAndValor(TipoContatoEnum tipo, String valor);

	List<ClienteContato> findByClienteId(Long id);

}
