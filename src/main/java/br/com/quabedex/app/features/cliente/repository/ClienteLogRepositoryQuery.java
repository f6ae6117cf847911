/*
 * Declares the bulk tag-logging operation that ClienteLogRepository exposes and
 * ClienteLogRepositoryImpl implements as one native INSERT covering the given clients.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.util.Set;

public interface ClienteLogRepositoryQuery {

	void tagLog(Set<ClienteDTO> clientes, ClienteTagsActionEnum action, EstruturaUsuario eu, String tags);

}
