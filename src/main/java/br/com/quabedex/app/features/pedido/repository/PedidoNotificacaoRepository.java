/*
 * Spring Data repository for pedido notifications marked for a date. It lists them per pedido, by
 * date for one owning structure user or a set of them, and returns pedido ids marked on a date for
 * one pedido or for a whole structure. It also deletes all notifications of a pedido and inherits
 * the queries of PedidoNotificacaoRepositoryQuery.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacao;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoNotificacaoRepository extends JpaRepository<PedidoNotificacao, Long>,PedidoNotificacaoRepositoryQuery,Serializable{
	
	public List<PedidoNotificacao> findByPedido(Pedido pedido);
	public List<PedidoNotificacao> findByPedidoId(Long id);
	
	/**
	 * Filters on the structure user that owns the pedido, not the notification, and on the exact
	 * date.
	 */
	@Query("SELECT pn FROM PedidoNotificacao pn WHERE pn.pedido.estruturaUsuario.id=:euId AND pn.data=:data")
	public List<PedidoNotificacao> findMarcadoByDataBYUsuario(@Param("euId") Long euId,@Param("data")LocalDate data);
	
	/**
	 * Hierarchy variant: the same date filter over every pedido owned by any structure user id in
	 * the set.
	 */
	@Query("SELECT pn FROM PedidoNotificacao pn WHERE pn.pedido.estruturaUsuario.id in :listaEuId AND pn.data=:data")
	public List<PedidoNotificacao> findMarcadoByDataBYHierarquia(@Param("listaEuId") Set<Long>listaEuId,@Param("data")LocalDate data);
	
	/**
	 * Returns a set holding pedidoId when that pedido has a notification on the date and an empty
	 * set otherwise, so callers can test emptiness as an existence check.
	 */
	@Query(nativeQuery = true, value="SELECT pedido_id FROM pedido_notificacao pn WHERE pn.pedido_id=:pedidoId AND pn.data=:data")
	public Set<Long> findAtividadeMarcada(@Param("pedidoId")Long pedidoId,@Param("data")LocalDate data);
	
	
	/**
	 * Joins through the pedido's owning structure user to reach the structure id; the Set removes
	 * repeats when a pedido has several notifications on the same date.
	 */
	@Query(nativeQuery = true, value="SELECT pedido_id FROM pedido_notificacao pn,pedido p,estrutura_usuario eu WHERE pn.pedido_id=p.id "
			                       + " and p.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId AND pn.data=:data")
	public Set<Long> findMarcadoByData(@Param("estruturaId") Long estruturaId,@Param("data")LocalDate data);
	
	@Modifying
	@Transactional
	public void deleteByPedido(Pedido pedido);
}
