/*
 * Declares the custom email query that PedidoEmailRepositoryImpl implements and
 * PedidoEmailRepository inherits.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoEmailDTO;

import java.util.List;
import java.util.Set;

public interface PedidoEmailRepositoryQuery {

	public List<PedidoEmailDTO> findByCliente(Set<ClienteDTO>clientes);
}
