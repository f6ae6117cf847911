/*
 * Spring Data repository for Pedido that mixes method-name queries, JPQL and native MySQL
 * statements, and also exposes the hand-written methods of PedidoRepositoryQuery. Most lookups
 * scope orders to an estrutura through the order's estrutura_usuario. The bulk updates change the
 * stage, owner, admin owner or number directly in the database and stamp data_hora_atualizacao.
 * The stage updates also stamp data_hora_ultima_mov. Stage and owner updates come in pairs: a
 * plain variant that requires the current stage to be editavel, and a Forcar variant that skips
 * that check.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoRepository extends JpaRepository<Pedido, Long>,PedidoRepositoryQuery,Serializable {
	/**
	 * Returns ids of orders whose estrutura_usuario belongs to the estrutura and whose last update
	 * lies within dtIni to dtFim, both ends inclusive.
	 */
	@Query(nativeQuery = true,value="select p.id from pedido p,estrutura_usuario eu WHERE p.estrutura_usuario_id=eu.id and eu.estrutura_id=:estruturaId AND p.data_hora_atualizacao>=:dtIni and p.data_hora_atualizacao <=:dtFim")
	public Set<Long> findByEstruturaUsuarioEstruturaAndDataHoraAtualizacaoBetween(@Param("estruturaId") Long estruturaId,@Param("dtIni") LocalDateTime dtIni,@Param("dtFim") LocalDateTime dtFim);
	/**
	 * Latest order of the client in the estrutura, chosen by highest id; null when there is none.
	 */
	Pedido findFirstByEstruturaUsuarioEstruturaAndClienteIdOrderByIdDesc(Estrutura estrutura,Long clienteId);
	List<Pedido> findByNumeroAndEstruturaUsuarioEstrutura(String numero,Estrutura estrutura);
	Pedido findFirstByNumeroSimulacaoAndEstruturaUsuarioEstrutura(@Param("numeroSimulacao") String numeroSimulacao,@Param("estrutura") Estrutura estrutura);
	Pedido findFirstByCotacaoAndEstruturaUsuarioEstrutura(String cotacao,Estrutura estrutura);
	List<Pedido> findByNumeroAndEstruturaUsuarioEstruturaOrderByDataHoraAtualizacaoAscEstruturaUsuarioIdAsc(String numero,Estrutura estrutura);
	/**
	 * Tags containment is a substring match, so tag "vip" also counts orders tagged "vip2".
	 */
	Integer countByEstruturaUsuarioEstruturaAndDataCadastroAndTagsContains(Estrutura estrutura,LocalDate data,String tag);
	Pedido findByHashProposta(String hash);
	List<Pedido> findByCliente(Cliente cliente);
	/**
	 * Skips orders whose tags are null or the empty string.
	 */
	@Query(value = "select p.id from Pedido p where tags is not null and tags !=''")
	List<Long> findAllComTags();
	@Modifying
	@Query(value = "update Pedido p set p.dataHoraAtualizacao=current_timestamp(),p.dataHoraUltimaMov=current_timestamp(),p.pedidoEtapa=:pedidoEtapa where p=:pedido and (p.pedidoEtapa is null or p.pedidoEtapa!=:pedidoEtapa)")
    void updatePedidoEtapa(@Param("pedidoEtapa") PedidoEtapa pedidoEtapa,@Param("pedido") Pedido pedido);

	/**
	 * MySQL multi-table update: an order moves only if its current stage belongs to the same
	 * estrutura as its estrutura_usuario, is editavel=1, and differs from the target. For example,
	 * with ids {1,2} and order 1 on a non-editable stage, only order 2 moves. Orders without a
	 * stage fail the inner join and are never changed.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe,estrutura_usuario eu set p.data_hora_ultima_mov=current_timestamp(),p.data_hora_atualizacao=current_timestamp(),p.pedido_etapa_id=:pedidoEtapaId  where p.estrutura_usuario_id=eu.id and p.pedido_etapa_id=pe.id and pe.estrutura_id=eu.estrutura_id and  pe.editavel=1 AND p.id in :ids and p.pedido_etapa_id!=:pedidoEtapaId")
	void updateListaPedidoEtapa(@Param("pedidoEtapaId") Long pedidoEtapaId,@Param("ids") Set<Long> ids);
	/**
	 * Same as updateListaPedidoEtapa without the editavel condition, so orders on non-editable
	 * stages move as well.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe,estrutura_usuario eu set p.data_hora_ultima_mov=current_timestamp(), p.data_hora_atualizacao=current_timestamp(),p.pedido_etapa_id=:pedidoEtapaId  where p.estrutura_usuario_id=eu.id and p.pedido_etapa_id=pe.id and pe.estrutura_id=eu.estrutura_id AND p.id in :ids and p.pedido_etapa_id!=:pedidoEtapaId")
	void updateListaPedidoEtapaForcar(@Param("pedidoEtapaId") Long pedidoEtapaId,@Param("ids") Set<Long> ids);
	/**
	 * Matches orders by numero instead of id, still with the editavel check; one numero can hit
	 * several orders.
	 */
	@Modifying
	@Transactional
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe,estrutura_usuario eu set p.data_hora_ultima_mov=current_timestamp(), p.data_hora_atualizacao=current_timestamp(),p.pedido_etapa_id=:pedidoEtapaId  where p.estrutura_usuario_id=eu.id and p.pedido_etapa_id=pe.id and pe.estrutura_id=eu.estrutura_id and pe.editavel=1  and p.numero in :numeros and p.pedido_etapa_id!=:pedidoEtapaId")
	void updateListaPedidoEtapaByNumero(@Param("pedidoEtapaId") Long pedidoEtapaId,@Param("numeros") List<String> numero);
	@Modifying
	@Transactional
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe,estrutura_usuario eu set p.data_hora_ultima_mov=current_timestamp(), p.data_hora_atualizacao=current_timestamp(),p.pedido_etapa_id=:pedidoEtapaId  where p.estrutura_usuario_id=eu.id and p.pedido_etapa_id=pe.id and pe.estrutura_id=eu.estrutura_id and p.numero in :numeros and p.pedido_etapa_id!=:pedidoEtapaId")
	void updateListaPedidoEtapaByNumeroForcar(@Param("pedidoEtapaId") Long pedidoEtapaId,@Param("numeros") List<String> numero);
	/**
	 * Reassigns the owner only when the current stage is editavel=1; unlike the stage updates, it
	 * leaves data_hora_ultima_mov alone.
	 */
	@Modifying
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe,estrutura_usuario eu set p.data_hora_atualizacao=current_timestamp(), p.estrutura_usuario_id=:euId  where p.estrutura_usuario_id=eu.id and p.pedido_etapa_id=pe.id and pe.estrutura_id=eu.estrutura_id and pe.editavel=1 and p.id in :ids")
	void updateListaPedidoUsuario(@Param("euId") Long euId,@Param("ids") Set<Long> ids);
	@Modifying
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe,estrutura_usuario eu  set p.data_hora_atualizacao=current_timestamp(), p.estrutura_usuario_id=:euId  where p.estrutura_usuario_id=eu.id and p.pedido_etapa_id=pe.id and  pe.estrutura_id=eu.estrutura_id and p.id in :ids")
	void updateListaPedidoUsuarioForcar(@Param("euId") Long euId,@Param("ids") Set<Long> ids);
	/**
	 * Joins pedido_etapa only to require a stage; there is no estrutura or editavel check for the
	 * admin owner.
	 */
	@Modifying
	@Query(nativeQuery = true,value = "update pedido p,pedido_etapa pe set p.data_hora_atualizacao=current_timestamp(), p.estrutura_usuario_adm_id=:euId  where p.pedido_etapa_id=pe.id and p.id in :ids")
	void updateListaPedidoUsuarioAdm(@Param("euId") Long euId,@Param("ids") Set<Long> ids);
	@Query(value = "SELECT p FROM Pedido p WHERE p.estruturaUsuario.id in :listaEuId AND p.dataHoraAtualizacao >=:dateStart AND p.dataHoraAtualizacao <=:dateEnd ORDER BY p.estruturaUsuario.usuario.nome")
	List<Pedido> findByListaEuAndDateBetween(@Param("listaEuId") Set<Long> listaEuId,@Param("dateStart") LocalDateTime dateStart,@Param("dateEnd") LocalDateTime dateEnd);
	List<Pedido> findByPedidoEtapa(PedidoEtapa pedidoEtapa);
	/**
	 * Changes only the number; neither timestamp is refreshed.
	 */
	@Modifying
	@Query(nativeQuery = true,value = "update pedido set numero=:numero where id=:pedidoId")
	void updateNumero(@Param("pedidoId") Long pedidoId,@Param("numero") String numero);
	/**
	 * Strictly before: a return date equal to data is not included.
	 */
	List<Pedido> findByDataRetornoFuturoBefore(LocalDate data);
	List<Pedido> findByEstruturaUsuarioEstruturaAndNumeroPedidoVinculado(Estrutura estrutura,String numeroPedido);
	Set<Pedido> findByEstruturaUsuarioEstruturaId(Long estruturaId);
}
