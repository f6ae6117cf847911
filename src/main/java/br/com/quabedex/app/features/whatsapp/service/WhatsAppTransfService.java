/*
 * Hands a set of pedido ids to the atendimento repository, whose sincronizarPedidoAtendimento
 * operation does all the work; this service adds no checks of its own.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.whatsapp.repository.WhatsAppAtendimentoRepository;

import java.io.Serializable;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppTransfService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppAtendimentoRepository whatsAppAtendimentoRepository;

	public void sincronizarAtendimentoPedido(Set<Long> pedidos) {
		whatsAppAtendimentoRepository.sincronizarPedidoAtendimento(pedidos);
	}

}
