/*
 * Keeps each order's stage history as PedidoStatus rows, each with an entry time and user and,
 * once closed, an exit time and user. A move first closes the row for the order's current stage
 * with sair, then opens a new row for the target stage with entrar. The other methods read this
 * history per order, per structure and order set, or per time window for the integration export,
 * and delete it per order.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoStatusDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoStatus;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoStatusRepository;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoStatusService implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private PedidoRepository pedidoRepository;
	@Autowired
	private PedidoStatusRepository pedidoStatusRepository;
	
	/**
	 * Orders already in the target stage are skipped. The others move only when their current
	 * stage is editable or forcar is true, and they get an empty movement text.
	 */
	public void movimentar(Set<Long> pedidos,PedidoEtapa pe,EstruturaUsuario eu,boolean forcar)
	{
	 			for(Long pedidoId : pedidos)
	 			{	
	 				// Throws NoSuchElementException if an id in the set has no order.
	 				Pedido p = pedidoRepository.findById(pedidoId).get();
	 				
	 				if ((forcar || p.getPedidoEtapa().isEditavel()) && !p.getPedidoEtapa().getId().equals(pe.getId())) {
	 					movimentar(p,pe,eu,"");
	 				p= null;
	 				}
	 			}
	}
	
	public void movimentar(Pedido pedido,PedidoEtapa pe,EstruturaUsuario eu,String movimentacao)
	{
		// sair runs first and closes the row for the stage read from pedido. entrar then opens the
		// row for pe; neither call changes the order's own stage field.
		sair(pedido,eu);
		entrar(pedido,pe,eu,movimentacao);
	}
	
	public void entrar(Pedido pedido, PedidoEtapa pe, EstruturaUsuario eu, String movimentacao) 
	{
		PedidoStatus psEntrou = new PedidoStatus();
		
		psEntrou.setPedido(pedido);
		psEntrou.setPedidoEtapa(pe);
		// The entry time is the server clock at the moment the row is built.
		psEntrou.setDataHoraEntrou(LocalDateTime.now());
		psEntrou.setEstruturaUsuarioEntrou(eu);
		psEntrou.setMovimentacao(movimentacao);
	
		pedidoStatusRepository.save(psEntrou);
	}
	
	public void sair(Pedido pedido,EstruturaUsuario eu)
	{
		sair(pedido,null,eu);
	}

	public void sair(Pedido pedido,PedidoEtapa pe,EstruturaUsuario eu)
	{
		// With no stage given, the order's current stage is the one closed.
		if (pe == null) {pe = pedido.getPedidoEtapa();}
	
		PedidoStatus psSaiu = pedidoStatusRepository.findFirstByPedidoAndPedidoEtapaOrderByIdDesc(pedido,pe);
		
		// When no open row exists for this stage (none at all, or the latest already has an exit),
		// a row is built from the order's own stage, update time and owner, so the exit is still
		// recorded.
		if (psSaiu == null || psSaiu.getDataHoraSaiu() != null) 
		{
			psSaiu = new PedidoStatus();
			
			psSaiu.setPedido(pedido);
			psSaiu.setPedidoEtapa(pedido.getPedidoEtapa());
			psSaiu.setDataHoraEntrou(pedido.getDataHoraAtualizacao());
			psSaiu.setEstruturaUsuarioEntrou(pedido.getEstruturaUsuario());
		}			
		
		psSaiu.setDataHoraSaiu(LocalDateTime.now());
		psSaiu.setEstruturaUsuarioSaiu(eu);		

		pedidoStatusRepository.save(psSaiu);
	}
	
	public List<PedidoStatus> getByPedido(Pedido pedido)
	{
		return pedidoStatusRepository.findByPedidoOrderByDataHoraEntrou(pedido);
	}

	/**
	 * Both time bounds are null, so only the structure and the order set filter the rows; getForBi
	 * instead passes null orders and a time window.
	 */
	public List<PedidoStatusDTO> getByListaPedido(Estrutura e,Set<Long> pedidos)
	{
		return pedidoStatusRepository.findByListPedido(e.getId(),pedidos,null,null);
	}
	
	public List<PedidoStatusDTO> getForBi(Long eId,LocalDateTime dataHoraUltimaCarga,LocalDateTime dataHoraFimCarga)
	{
		return pedidoStatusRepository.findByListPedido(eId,null,dataHoraUltimaCarga,dataHoraFimCarga);
	}
	
	/**
	 * Runs the repository's delete-by-order inside a transaction.
	 */
	@Transactional
	public void deleteByPedido(Pedido pedido)
	{
		pedidoStatusRepository.deleteByPedido(pedido);
	}
}
