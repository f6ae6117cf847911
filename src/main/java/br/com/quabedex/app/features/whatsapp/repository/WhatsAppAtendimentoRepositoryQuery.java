/*
 * Custom query contract merged into WhatsAppAtendimentoRepository and implemented with native SQL
 * by WhatsAppAtendimentoRepositoryImpl.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFiltroEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

public interface WhatsAppAtendimentoRepositoryQuery {

	/**
	 * filtro must be non-null; null or empty cnpjs and numeros, and any null date bound, turn that
	 * filter off.
	 */
	List<WhatsAppAtendimentoDTO> findAtendimento(LocalDateTime dIni, LocalDateTime dFim, Estrutura estrutura,
			EstruturaUsuario eu, WhatsAppEtapaEnum etapa, WhatsAppFiltroEnum filtro, Set<String> cnpjs,
			Set<String> numeros);
	
	List<Long> findInativos(LocalDateTime dataHoraUltimaMensagem);

	/**
	 * Writes rows, unlike the two reads.
	 */
	void sincronizarPedidoAtendimento(Set<Long> pedidos);
	
}
