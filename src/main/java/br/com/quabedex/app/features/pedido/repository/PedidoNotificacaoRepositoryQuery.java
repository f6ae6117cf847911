/*
 * Declares the three notification lookups, each returning PedidoNotificacaoDTO rows, which
 * PedidoNotificacaoRepositoryImpl implements with native SQL.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoNotificacaoDTO;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;

public interface PedidoNotificacaoRepositoryQuery  {
	List<PedidoNotificacaoDTO>  findByEstruturaUsuarioId(Long euId, boolean admin);
	List<PedidoNotificacaoDTO> findForExportation(Set<Long> hierarquia, LocalDate inicio,LocalDate fim);
	List<PedidoNotificacaoDTO> findNotificar(LocalDate data,LocalTime hora);
}
