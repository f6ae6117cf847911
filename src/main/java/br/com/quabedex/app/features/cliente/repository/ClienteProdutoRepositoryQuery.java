/*
 * Declares the custom product lookup that ClienteProdutoRepository inherits and
 * ClienteProdutoRepositoryImpl implements with native SQL over a set of client ids.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteProdutoDTO;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.util.List;
import java.util.Set;

public interface ClienteProdutoRepositoryQuery {

	List<ClienteProdutoDTO> findProdutos(EstruturaUsuario eu, Set<Long> clientesIds);
	

}
