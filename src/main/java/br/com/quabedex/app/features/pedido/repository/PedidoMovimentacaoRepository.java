/*
 * Spring Data repository for a pedido's movement history. Its derived lists run newest first by
 * id, and a JPQL constructor query builds movement DTOs for a set of pedido ids, including the
 * user login and client data.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoMovimentacaoDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoMovimentacao;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PedidoMovimentacaoRepository extends JpaRepository<PedidoMovimentacao, Long>,Serializable{
   
	public List<PedidoMovimentacao> findByPedidoOrderByIdDesc(Pedido pedido);
	public List<PedidoMovimentacao> findByPedidoNumeroOrderByIdDesc(String numero);
	/**
	 * The latest movement by id, or null when the pedido has none.
	 */
	public PedidoMovimentacao findFirstByPedidoOrderByIdDesc(Pedido pedido);
	/**
	 * Matches a movement when either the pedido id or the pedido number matches, so callers
	 * holding only one of the two can pass null or a placeholder for the other.
	 */
	public List<PedidoMovimentacao> findByPedidoIdOrPedidoNumeroOrderByIdDesc(Long id,String numero);
	
	/**
	 * The path navigations become inner joins, so movements with no estruturaUsuario, usuario or
	 * client are left out. The results carry no ORDER BY.
	 */
	@Query("SELECT NEW br.com.quabedex.app.features.pedido.dto.PedidoMovimentacaoDTO("
			+ " pm.pedido.id, "
			+ "pm.pedido.numero, "
			+ "pm.estruturaUsuario.usuario.login, "
			+ "pm.pedido.cliente.cpfCnpj, "
			+ "pm.pedido.cliente.nome, "
			+ "pm.dataHora, "
			+ "pm.descricao) "
			+ "FROM PedidoMovimentacao pm "
			+ "WHERE pm.pedido.id in :lista")
	public List<PedidoMovimentacaoDTO> findByListPedido(@Param("lista") Set<Long>lista);
}
