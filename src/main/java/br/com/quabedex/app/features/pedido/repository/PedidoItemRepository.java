/*
 * Spring Data repository for pedido items. Beyond listing and deleting the items of one pedido,
 * its native queries pick which pedidos have items, optionally only those in an editable stage,
 * and bulk-update the reference date or item stage of every item of the given pedidos. It also
 * inherits the custom queries of PedidoItemRepositoryQuery.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoItemRepository extends JpaRepository<PedidoItem, Long>,PedidoItemRepositoryQuery, Serializable {

	public Set<PedidoItem> findByPedido(Pedido pedido);
	
	@Transactional
	@Modifying
	public void deleteByPedido(Pedido pedido);
	
	/**
	 * A pedido with several items appears once per item in the join, and the Set return collapses
	 * these to one id. A pedido from the list with no items, or whose stage has editavel other
	 * than 1, is left out.
	 */
	@Query(nativeQuery = true, value="select pedido.id from pedido,pedido_item,pedido_etapa where pedido.id=pedido_item.pedido_id and pedido.pedido_etapa_id=pedido_etapa.id and pedido_etapa.editavel=1 and pedido_item.pedido_id IN :lista")
	public Set<Long> findForUpdateData(@Param("lista") Set<Long>lista);
	
	/**
	 * Same as findForUpdateData without the editable-stage filter, so it only drops pedidos that
	 * have no items.
	 */
	@Query(nativeQuery = true, value="select pedido.id from pedido,pedido_item where pedido.id=pedido_item.pedido_id and pedido_item.pedido_id IN :lista")
	public Set<Long> findForUpdateDataForce(@Param("lista") Set<Long>lista);
	
	/**
	 * A bulk SQL update: it changes rows directly and does not refresh PedidoItem entities already
	 * loaded in the persistence context.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true, value="update pedido_item set pedido_item.data_referencia=:data  WHERE pedido_item.pedido_id IN :lista")
	public void updateData(@Param("lista") Set<Long>lista,@Param("data") LocalDate data);
	
	/**
	 * Single-pedido overload of the bulk date update above, with the same persistence-context
	 * caveat.
	 */
	@Transactional
	@Modifying
	@Query(nativeQuery = true, value="update pedido_item pi set pi.data_referencia=:data WHERE pi.pedido_id =:id")
	public void updateData(@Param("id") Long id,@Param("data") LocalDate data);
	
	/**
	 * Moves every item of the pedido to the same item stage in one statement.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true, value="update pedido_item pi set pi.pedido_item_etapa_id=:etapaId WHERE pi.pedido_id =:pedidoId")
	public void updateEtapa(@Param("pedidoId") Long pedidoId,@Param("etapaId") Long etapaId);
	
}
