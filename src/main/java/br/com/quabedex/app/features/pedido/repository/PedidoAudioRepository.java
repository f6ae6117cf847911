/*
 * Spring Data repository for a pedido's audio records: it lists them per pedido and deletes them
 * all for one pedido, inside a transaction that joins the caller's if one is open.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAudio;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoAudioRepository extends JpaRepository<PedidoAudio, Long>, Serializable{

	public List<PedidoAudio> findByPedido(Pedido pedido);
	
	@Transactional
	public void deleteByPedido(Pedido pedido);
}
