/*
 * Spring Data repository for kanban rows whose finders are derived queries. Each method name
 * spells its filter path, such as EstruturaUsuarioUsuarioNome for estruturaUsuario.usuario.nome,
 * and Contains matches a substring. It also inherits the hand-written export query of
 * KanbanPedidosRepositoryQuery, which Spring Data binds to KanbanPedidosRepositoryImpl through the
 * Impl suffix.
 */
package br.com.quabedex.app.features.kanbanpedidos.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface KanbanPedidosRepository extends JpaRepository<KanbanPedidos, Long>, KanbanPedidosRepositoryQuery, Serializable {

	/**
	 * Returns a single row, and Spring Data raises an error if the pair matches more than one.
	 */
	KanbanPedidos findByEstruturaUsuarioAndPedidoEtapa(EstruturaUsuario estruturaUsuario, PedidoEtapa pedidoEtapa);

	List<KanbanPedidos> findByEstruturaUsuarioId(Long estruturaUsuarioId);

	List<KanbanPedidos> findByEstruturaUsuarioEstrutura(Estrutura e);

	List<KanbanPedidos> findByEstruturaUsuario(EstruturaUsuario eu);

	/**
	 * Returns one user's rows for one order type, sorted by position with the lowest first.
	 */
	List<KanbanPedidos> findByEstruturaUsuarioIdAndPedidoEtapaPedidoTipoOrderByPosition(Long estruturaUsuarioId,
			PedidoTipoEnum pte);

	/**
	 * The list and count methods come in pairs with identical filters, so a page and its total
	 * agree. The service picks a pair by which text filters are non-empty.
	 */
	List<KanbanPedidos> findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaPedidoTipo(Estrutura e,
			Boolean ativo, PedidoTipoEnum pte, Pageable pageable);

	long countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaPedidoTipo(Estrutura e, Boolean ativo,
			PedidoTipoEnum pte);

	List<KanbanPedidos> findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaPedidoTipo(
			Estrutura e, Boolean ativo, String filterUsuario, PedidoTipoEnum pte, Pageable pageable);

	long countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaPedidoTipo(
			Estrutura e, Boolean ativo, String filterUsuario, PedidoTipoEnum pte);

	List<KanbanPedidos> findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
			Estrutura e, Boolean ativo, String filterEtapa, PedidoTipoEnum pte, Pageable pageable);

	long countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
			Estrutura e, Boolean ativo, String filterEtapa, PedidoTipoEnum pte);

	List<KanbanPedidos> findByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
			Estrutura e, Boolean ativo, String filterUsuario, String filterEtapa, PedidoTipoEnum pte, Pageable pageable);

	long countByEstruturaUsuarioEstruturaAndEstruturaUsuarioAtivoAndEstruturaUsuarioUsuarioNomeContainsAndPedidoEtapaNomeContainsAndPedidoEtapaPedidoTipo(
			Estrutura e, Boolean ativo, String filterUsuario, String filterEtapa, PedidoTipoEnum pte);

	/**
	 * Derived delete: Spring Data loads the matching rows and removes them one by one.
	 */
	void deleteByEstruturaUsuario(EstruturaUsuario eu);

}
