/*
 * Declares the custom contact lookup that ClienteContatoRepository inherits and
 * ClienteContatoRepositoryImpl implements with native SQL, limited to one Estrutura.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteContatoDTO;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.util.List;
import java.util.Set;

public interface ClienteContatoRepositoryQuery {

	List<ClienteContatoDTO> findCnpjs(Estrutura estrutura, Set<String> cnpjs);
	
}
