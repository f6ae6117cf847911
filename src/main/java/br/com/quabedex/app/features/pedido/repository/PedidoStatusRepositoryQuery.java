package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoStatusDTO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.repository.query.Param;

/**
 * Custom method implemented in PedidoStatusRepositoryImpl.
 */
public interface PedidoStatusRepositoryQuery {	
	/**
	 * A null or empty lista and a null dataUltimaCarga or dataFimCarga each drop their filter.
	 */
	List<PedidoStatusDTO> findByListPedido(	Long  eId,@Param("lista") Set<Long> lista,LocalDateTime dataUltimaCarga,LocalDateTime dataFimCarga);
}
