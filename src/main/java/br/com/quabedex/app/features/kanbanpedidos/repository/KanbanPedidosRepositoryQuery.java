/*
 * Declares the custom export query that KanbanPedidosRepositoryImpl implements and the repository
 * exposes.
 */
package br.com.quabedex.app.features.kanbanpedidos.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidosDTO;

import java.util.List;

public interface KanbanPedidosRepositoryQuery {

	List<KanbanPedidosDTO> findForExportation(Estrutura e);

}
