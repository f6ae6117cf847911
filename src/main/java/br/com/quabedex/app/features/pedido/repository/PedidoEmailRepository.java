/*
 * Spring Data repository for emails sent about a pedido. It pages them per pedido with a matching
 * count and deletes them per pedido. It also exposes findByCliente, which Spring Data routes to
 * PedidoEmailRepositoryImpl through the PedidoEmailRepositoryQuery fragment.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEmail;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoEmailRepository extends JpaRepository<PedidoEmail, Long>, PedidoEmailRepositoryQuery,Serializable{

	/**
	 * Pass the same pedido to countByPedido to get the total the page belongs to.
	 */
	public List<PedidoEmail> findByPedido(Pedido pedido,Pageable pegeable);
	public long countByPedido(Pedido pedido);
	
	@Modifying
	@Transactional
	public void deleteByPedido(Pedido pedido);
	
}
