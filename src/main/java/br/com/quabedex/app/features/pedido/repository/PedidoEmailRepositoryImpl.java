/*
 * Implements the custom email search by client: it reduces the given client DTOs to their ids and
 * runs one native SQL join of pedido_email, pedido and cliente restricted to those ids. Spring
 * Data attaches it to PedidoEmailRepository because of the Impl suffix on the fragment name.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoEmailDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class PedidoEmailRepositoryImpl implements PedidoEmailRepositoryQuery, Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Injected by the container, so it is bound to the current transaction's persistence context.
	 */
	@PersistenceContext
    private EntityManager manager;

	@Transactional(readOnly = true)
	@Override
	public List<PedidoEmailDTO> findByCliente(Set<ClienteDTO>clientes) {
		
		// A HashSet collapses duplicate client ids, so the IN list holds each id once; a null
		// clientes set fails here with a NullPointerException.
		Set<Long>clientesId=new HashSet<Long>();
		for(ClienteDTO dto:clientes) {
			clientesId.add(dto.getId());
		}
		
		// The aliases name the selected columns handed to the PedidoEmailDTO result mapping. Every
		// email of every pedido whose client id is in the set is returned, with no ordering.
		String sql="select pe.id,p.numero numero_atividade,c.cpf_cnpj,"
				+ "c.nome,pe.data_hora_envio,pe.assunto,pe.destinatarios "
				+ "from pedido_email pe,pedido p,cliente c\n"
				+ " WHERE pe.pedido_id=p.id and p.cliente_id=c.id and c.id in :clientesId";
		
	    Query query=this.manager.createNativeQuery(sql,PedidoEmailDTO.class);
	    query.setParameter("clientesId",clientesId);
		return query.getResultList();
	}
	
	
	
}
