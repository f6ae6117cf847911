/*
 * Moves existing orders to new stages based on a comma-separated status file. atualizarStatus
 * checks that every configured column name appears somewhere in the header, finds the order,
 * status and revision columns by name, and keeps only the status of each order's highest revision.
 * Each remaining status is looked up as a stage and applied through atualizar to the order with
 * that number and to orders linked to it. When no order carries the number, it is applied to the
 * order found by quotation number. The result is a text log with one line per order.
 */
package br.com.quabedex.app.features.importacoes.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesCampoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VivoPedidoImportacaoStatus implements Serializable{

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoService pedidoService;
	
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	
	@Autowired
	private EstruturaUsuarioService eus;
	
	@Autowired
	private PedidoItemService pedidoItemService;
	
	private final ImportacaoUtil util = new ImportacaoUtil();
	
	/**
	 * Unlike the order import, names may sit in any column; a missing name or any exception makes
	 * the file invalid.
	 */
	private boolean validar(String[] linhas, List<Importacoes> colunas) {
		try {
			String[] cols = linhas[0].split(",");
			
			for(Importacoes col: colunas) {
				
				boolean achou = false;
				for(int i = 0; i < cols.length; i++) {
					if (cols[i].trim().equals(col.getNome())) {
						achou = true;
						break;
					}
				}
				
				if (!achou) {
					return false;
				}
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	public String atualizarStatus(EstruturaUsuario eu, String[] linhas, List<Importacoes> colunas) {
		
		if (!validar(linhas, colunas)) {
			return "Arquivo inválido";
		}
		
		EstruturaUsuario master = eus.getMasterEstrutura(eu.getEstrutura());
		
		String log = "";
		// -1 marks a column not yet found; a name that appears twice in the header keeps its last
		// position.
		Integer posicaoPedido = -1;
		Integer posicaoStatus = -1;
		Integer posicaoRevision = -1;
		
		String[] cab = linhas[0].split(",");
		for(int i = 0; i < cab.length; i++) {
			String c = cab[i].trim();
			// The three fields are dereferenced directly, so colunas must configure NRO_PEDIDO,
			// STATUS_PEDIDO and REVISION.
			if (c.equals( util.get(ImportacoesCampoEnum.NRO_PEDIDO, colunas).getNome())) {
				posicaoPedido = i;
			}
			
			if (c.equals( util.get(ImportacoesCampoEnum.STATUS_PEDIDO, colunas).getNome())) {
				posicaoStatus = i;
			}
			
			if (c.equals( util.get(ImportacoesCampoEnum.REVISION, colunas).getNome())) {
				posicaoRevision = i;
			}
		}
		
		if (posicaoPedido < 0 || posicaoStatus < 0 || posicaoRevision < 0) {
			throw new BusinessException("Nao localizei as colunas Numero de pEdido e Status Pedido e Revisão");
		}
		
		// Keeps, for each order, the status of its highest revision
		HashMap<String, RevisaoStatus> mapPedidos = new HashMap<String, RevisaoStatus>();
		
		for(String linha: linhas) {
			
			String[] cols = StringUtil.getCols(linha, ",");
			
			String numeroPedido = cols[posicaoPedido].trim();
			String statusPedido = cols[posicaoStatus];
			Integer revision = StringUtil.toInt(cols[posicaoRevision].trim());
			
			// The header row is recognised by its order-number cell and skipped.
			if (numeroPedido.equals(util.get(ImportacoesCampoEnum.NRO_PEDIDO, colunas).getNome())) {
				continue;
			}
			
			
			RevisaoStatus rs = mapPedidos.get(numeroPedido);
			
			// A first sighting is stored as it is. Later rows replace it only with a strictly
			// higher revision, so revisions 1, 3 and 2 keep revision 3's status, and an equal
			// revision keeps the earlier row.
			if (rs == null) {
				rs = new RevisaoStatus();
				rs.setRevisao(revision);
				rs.setStatus(statusPedido);
				mapPedidos.put(numeroPedido, rs);
				continue;
			}
			
			if (rs.getRevisao() < revision) {
				rs.setRevisao(revision);
				rs.setStatus(statusPedido);
				mapPedidos.put(numeroPedido, rs);
			}
		}
		
		
		for(Map.Entry<String, RevisaoStatus> entry: mapPedidos.entrySet()) {
			try {
				
				String numeroPedido = entry.getKey();
				// The status goes through StringUtil.normalize and is upper-cased before it is
				// matched against stage names.
				String statusPedido = StringUtil.normalize(entry.getValue().getStatus()).toUpperCase();
				
				// Entries with an empty number or status are skipped and leave no log line.
				if (numeroPedido.isEmpty() || statusPedido.isEmpty()) {
					continue;
				}
				
				log += "Pedido: " + numeroPedido + " " + statusPedido;
				
				boolean atualizou = false;
				
				Pedido pedido = pedidoService.getByNumeroAndEstrutura(numeroPedido, eu.getEstrutura());
				
				if (pedido != null){
					PedidoEtapa pe = pedidoEtapaService.getByNome(eu.getEstrutura(), statusPedido, pedido.getPedidoOrigem(), pedido.getPedidoTipo());
					// A stage equal to the current one is not applied again, so importing the same
					// file twice reports the second run as not updated.
					if (pe != null && !pe.getId().equals(pedido.getPedidoEtapa().getId())) {
						atualizar(pedido, pe, master);
						atualizou = true;
					}
				}
				
				
				// Orders linked to this number are updated whether or not an order with the number
				// itself exists.
				List<Pedido> listaOrigem =  pedidoService.getByNumeroVinculado(eu.getEstrutura(), numeroPedido);
				
				for(Pedido origem: listaOrigem) {
					PedidoEtapa pe = pedidoEtapaService.getByNome(eu.getEstrutura(), statusPedido, origem.getPedidoOrigem(), origem.getPedidoTipo());
					if (pe != null && !pe.getId().equals(origem.getPedidoEtapa().getId())) {
						atualizar(origem, pe, master);
						atualizou = true;
					}
				}
				
				
				Pedido pedidoCotacao = pedidoService.getPedidoByNumeroCotacao(eu, numeroPedido);
				
				// The quotation path is used only when no order has this number. It reloads that
				// order by its own number and updates it only if it has no linked number.
				if (pedidoCotacao != null && pedido == null) {
					Pedido atividade = pedidoService.getByNumeroAndEstrutura(pedidoCotacao.getNumero(), eu.getEstrutura());
					
					if (atividade.getNumeroPedidoVinculado() == null || atividade.getNumeroPedidoVinculado().isEmpty()) {
						PedidoEtapa pe = pedidoEtapaService.getByNome(eu.getEstrutura(), statusPedido, pedidoCotacao.getPedidoOrigem(), pedidoCotacao.getPedidoTipo());
						if (pe != null && !pe.getId().equals(pedidoCotacao.getPedidoEtapa().getId())) {
							atualizar(pedidoCotacao, pe, master);
							atualizou = true;
						}
					}
				}
				
				// Each processed entry ends one log line, such as "Pedido: 123 APROVADO
				// Atualizado".
				log += (atualizou ? " Atualizado\n" : " Não atualizado\n");
			}catch (Exception e) {
				// One order's failure does not stop the others. The error text ends with a line
				// break, so the next entry starts on its own line.
				log += " ERRO: " + e.getMessage() + "\n";
			}
			
			
		}
		
		
		return log;
	}
	
	
	/**
	 * The message is built before the stage changes, so it names the old stage, as in "Atualizado
	 * de EM ANALISE para APROVADO". The order is saved with master and that message. Item dates
	 * move to today only when the new stage's flag is TRUE; a null flag counts as false.
	 */
	private void atualizar(Pedido pedido, PedidoEtapa pe, EstruturaUsuario master) {
		
		String msg = "Atualizado de " + pedido.getPedidoEtapa().getNome() + " para " + pe.getNome();
		pedido.setPedidoEtapa(pe);
		pedido.setDataHoraUltimaMov(LocalDateTime.now());
		
		pedidoService.salvar(pedido,msg , master, false);
		
		if (Boolean.TRUE.equals(pe.getAtualizaDataReferencia())) {
			pedidoItemService.updateData(pedido.getId(), LocalDate.now());
		}
		
		
	}
	
}
