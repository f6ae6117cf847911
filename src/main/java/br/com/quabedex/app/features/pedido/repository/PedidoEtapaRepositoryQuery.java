/*
 * Declares the BI stage query that PedidoEtapaRepositoryImpl implements and PedidoEtapaRepository
 * inherits.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoEtapaBIDTO;

import java.time.LocalDateTime;
import java.util.List;

public interface PedidoEtapaRepositoryQuery {

	public List<PedidoEtapaBIDTO> findForBi(Long estruturaId,LocalDateTime dataHoraUltimaCarga);
}
