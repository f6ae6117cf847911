/*
 * Turns the rows of a semicolon-separated order export into order records with line items, and
 * hands them to ImportacaoPersistService for storage. importarPedidos first checks the header. It
 * then reads each row through getValue, which takes the cell at the position configured for a
 * field in colunas. getPedido merges rows that share an order number into one VivoPedidoDTO,
 * getStatus derives that order's status, and getItem turns each row into one line item. The import
 * type decides the date formats, the status rule and whether items are built at all.
 */
package br.com.quabedex.app.features.importacoes.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.importacoes.dto.VivoPedidoDTO;
import br.com.quabedex.app.features.importacoes.dto.VivoPedidoItemDTO;
import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesCampoEnum;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VivoPedidoImportacao implements Serializable{

	private static final long serialVersionUID = 1L;

	@Autowired
	private ImportacaoPersistService importacaoPersistService;
	
	@Autowired
	private EstruturaUsuarioService eus;
	
	/**
	 * Looks up the configured column for a field; the header checks and getValue both go through
	 * it.
	 */
	private final ImportacaoUtil util = new ImportacaoUtil();
	
	/**
	 * Accepts the file only if every configured column name appears, after trimming, at exactly
	 * its configured position in the first line. An empty array, a header with too few cells or
	 * any other exception gives false rather than an error.
	 */
	private boolean validar(String[] linhas, List<Importacoes> colunas) {
		try {
			String[] cols = linhas[0].split(";");
			
			for(Importacoes col: colunas) {
				if (!cols[col.getPosicao()].trim().equals(col.getNome())){
					return false;
				}
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Returns "Arquivo inválido" without touching storage when the header check fails, and
	 * otherwise returns whatever text gravar produces; forcar is only passed through to gravar.
	 */
	public String importarPedidos(EstruturaUsuario eu, String[] linhas, List<Importacoes> colunas, boolean forcar, ImportacoesTipoEnum tipo) {
		
		if (!validar(linhas, colunas)) {
			return "Arquivo inválido";
		}
		
		// The master structure is resolved once for the whole file and handed to gravar along with
		// the user's own structure.
		EstruturaUsuario master = eus.getMasterEstrutura(eu.getEstrutura());
		
		
		
		try {
			// Holds one entry per distinct order number; rows of the same order are merged by
			// getPedido's own search rather than by the set's equality.
			Set<VivoPedidoDTO> lista = new HashSet<>(); 
			
			for(String linha: linhas){
				try {
					String[] cols = StringUtil.getCols(linha, ";");
					
					String numero = getValue(cols, ImportacoesCampoEnum.NRO_PEDIDO, colunas) ;
					
					// Skips the header row, whose cell in the order-number column equals that
					// column's configured name.
					if (numero.equals(util.get(ImportacoesCampoEnum.NRO_PEDIDO, colunas).getNome())) {
						continue;
					}
					VivoPedidoDTO dto = getPedido(cols, numero, lista, colunas, tipo);
					
					// VIVO_MVP files carry orders only, so their rows add no item; for every other
					// type each row adds one item to its order.
					if (!tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
						dto.getItens().add(getItem(dto, cols, colunas, tipo));						
					}
					
				}catch (Exception e) {
					// A failing row is dropped and the loop goes on; only messages other than
					// "Ignorar" are logged.
					if (!e.getMessage().equals("Ignorar")) {
						LoggerFactory.getLogger(VivoPedidoImportacao.class).error(e.getMessage()); 
					}
					
				}
			}
			
			
			return importacaoPersistService.gravar(lista, eu, master, forcar, tipo);
			
		} catch (Exception e) {
			// Anything that escapes the loop, including a failure inside gravar, reaches the
			// caller as a BusinessException with the same message.
			throw new BusinessException(e.getMessage());
		}
	}
	
	

	
	/**
	 * Finds or creates the order for a row. Existing orders are found by a linear scan of lista
	 * that compares numbers, so two rows numbered 123 give one order holding both items. An empty
	 * number never matches, so each such row starts a new order.
	 */
	private VivoPedidoDTO getPedido(String[] cols, String numero, Set<VivoPedidoDTO> lista, List<Importacoes> colunas, ImportacoesTipoEnum tipo) throws Exception{
		
		
		
		for(VivoPedidoDTO d: lista) {
			if (d.getNumero() != null && d.getNumero().equals(numero) && !numero.isEmpty()) {
				return d;
			}
		}
		
		VivoPedidoDTO dto = new VivoPedidoDTO();
		
		

		// Only an order whose fields all parse is added to lista. If any step throws, including
		// the "Ignorar" signal from getStatus, the exception stops here and the partly filled
		// object is returned without being recorded.
		try {
			dto.setOrigem(getValue(cols, ImportacoesCampoEnum.ORIGEM, colunas));
			dto.setAdabas(getValue(cols, ImportacoesCampoEnum.ADABAS, colunas));
			dto.setCotacao(getValue(cols, ImportacoesCampoEnum.NRO_COTACAO, colunas));
			dto.setNumeroPedidoVivocorp(getValue(cols, ImportacoesCampoEnum.NRO_PEDIDO, colunas));
			dto.setNumeroSimulacao(getValue(cols, ImportacoesCampoEnum.NUMERO_SIMULACAO, colunas));
			dto.setCpfCnpj(getValue(cols, ImportacoesCampoEnum.CPF_CNPJ, colunas));
			// VIVO_MVP dates are read in the Brazilian date format, and all other types in the US
			// date format.
			if (tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
				dto.setDataInput(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.DATA_INPUT, colunas), FormatDate.DATE_BR));
				dto.setDataAtualizacao(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.DATA_ATUALIZACAO, colunas), FormatDate.DATE_BR));
			}else {
				dto.setDataInput(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.DATA_INPUT, colunas), FormatDate.US_DATE));
				dto.setDataAtualizacao(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.DATA_ATUALIZACAO, colunas), FormatDate.US_DATE));
			}
			
			// A missing update date falls back to the input date. Only when both are absent do
			// non-MVP files try the disconnection date, still in US format.
			if (dto.getDataAtualizacao() == null) {
				dto.setDataAtualizacao(dto.getDataInput());
			}
			
			if (dto.getDataAtualizacao() == null && !tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
				dto.setDataAtualizacao(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.DATA_DESCONEXAO, colunas), FormatDate.US_DATE));
			}
			
			dto.setNomeCliente(getValue(cols, ImportacoesCampoEnum.NOME_CLIENTE, colunas));
			dto.setNumero(numero);
			
			// Joins the order and invoice columns: order 55 and invoice 900 give "OV: 55/NF:900",
			// and absent columns leave their slots empty, as in "OV: /NF:".
			dto.setNotaFiscal("OV: " + getValue(cols, ImportacoesCampoEnum.NRO_ORDEM, colunas) +  "/NF:" + getValue(cols, ImportacoesCampoEnum.NOTA_FISCAL, colunas));

			dto.setStatus(getStatus(cols, colunas, tipo, dto.getOrigem()));
			
			dto.setVendedor(getValue(cols, ImportacoesCampoEnum.NOME_CONSULTOR, colunas));
			
			// Only the exact value "S" sets the flag; any other text, including an empty cell,
			// leaves it false.
			dto.setCnpjFresh(getValue(cols, ImportacoesCampoEnum.CNPJ_FRESH, colunas).equals("S"));
			
			// Items start empty here and are then filled row by row by importarPedidos.
			dto.setItens(new HashSet<>());
			
			lista.add(dto);
		}catch (Exception e) {
		}
		
		return dto;
	}
	

	/**
	 * Builds one line item from a row. The item copies its order's update date, so every item of
	 * an order carries the date taken from that order's first row.
	 */
	private VivoPedidoItemDTO getItem(VivoPedidoDTO dto, String[] cols, List<Importacoes> colunas, ImportacoesTipoEnum tipo) {
		
		VivoPedidoItemDTO item = new VivoPedidoItemDTO();
		
		item.setNumeroLinha(getValue(cols, ImportacoesCampoEnum.NUMERO_LINHA, colunas));
		item.setPlano(getValue(cols, ImportacoesCampoEnum.PLANO, colunas));
		item.setDataAtualizacao(dto.getDataAtualizacao());

		// Decimal commas become points, so "12,50" parses as 12.5. An empty cell gives 0, and
		// other non-numeric text throws, which drops the row in importarPedidos.
		String d = getValue(cols, ImportacoesCampoEnum.VALOR_NEGOCIADO, colunas).replace(",", ".");
		item.setValor(d.isEmpty() ? Double.valueOf("0") : Double.valueOf(d));
		
		// Fixed-line rows have no quantity or line-status columns of their own. Each counts as one
		// concluded line, typed "RENOVACAO" when the solicitation says so and "Alta" otherwise; a
		// "MIGRAÇÃO" solicitation also sets the migration flag.
		if (tipo.equals(ImportacoesTipoEnum.VIVO_FIXA)) {
			
			item.setQuantidade("1");
			item.setStatusLinha("CONCLUIDO");
			if (getValue(cols, ImportacoesCampoEnum.TIPO_SOLICITACAO, colunas).equals("RENOVACAO")) {
				item.setTipo("RENOVACAO");
			}else {
				item.setTipo("Alta");
			}
			
			if (getValue(cols, ImportacoesCampoEnum.TIPO_SOLICITACAO, colunas).equals("MIGRAÇÃO")) {
				item.setMigracao(true);
			}
			
			item.setDataPortabilidade(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.PORTABILIDADE, colunas), FormatDate.US_DATE));
		
		}else {
			// Other types read the portability column as a US date-time and copy the remaining
			// columns as text, with migration true only for "S".
			item.setDataPortabilidade(DateTimeUtil.toDate(getValue(cols, ImportacoesCampoEnum.PORTABILIDADE, colunas), FormatDate.US_DATETIME));
		
			
			item.setDdd(getValue(cols, ImportacoesCampoEnum.DDD, colunas));
			
			item.setMigracao(getValue(cols, ImportacoesCampoEnum.MIGRACAO, colunas).equals("S"));
			
			item.setAparelho(getValue(cols, ImportacoesCampoEnum.APARELHO, colunas));
			
			item.setQuantidade(getValue(cols, ImportacoesCampoEnum.QUANTIDADE, colunas));
			
			item.setStatusLinha(getValue(cols, ImportacoesCampoEnum.STATUS_LINHA, colunas));
			
			item.setTipo(getValue(cols, ImportacoesCampoEnum.TIPO_SOLICITACAO, colunas));
			
			// The device value follows the same comma rule as the negotiated value, and an empty
			// cell reads as 0.
			String vl = getValue(cols, ImportacoesCampoEnum.VALOR_APARELHO, colunas).replace(",", ".");
			
			if (vl == null || vl.isEmpty()) {
				item.setValorAparelho(Double.valueOf("0"));	
			}else {
				item.setValorAparelho(Double.valueOf(vl));	
			}
	
			item.setGestaoEquipe(getValue(cols, ImportacoesCampoEnum.DS_GESTAO_EQUIPE, colunas));
	
			item.setPresencaDigital(getValue(cols, ImportacoesCampoEnum.DS_PRES_DIGITAL, colunas));
			
			item.setOffice365(getValue(cols, ImportacoesCampoEnum.DS_OFFICE365, colunas));
			
			item.setVpol(getValue(cols, ImportacoesCampoEnum.DS_VPOL, colunas));
			
			item.setVgi(getValue(cols, ImportacoesCampoEnum.DS_VGI, colunas));		
			
			item.setApontador(getValue(cols, ImportacoesCampoEnum.DS_APONTADOR, colunas));
	
			item.setOneDrive(getValue(cols, ImportacoesCampoEnum.DS_ONEDRIVE, colunas));
			
			item.setSegProtecao(getValue(cols, ImportacoesCampoEnum.DS_SEG_PROT, colunas));
	
			item.setSegMult(getValue(cols, ImportacoesCampoEnum.DS_SEG_MULT, colunas));
	
			item.setOperadoraDoadora(getValue(cols, ImportacoesCampoEnum.OPERADORA_DOADORA, colunas));
			
			item.setPacote(getValue(cols, ImportacoesCampoEnum.SERVICO_INTERNET, colunas));

			
		}
		
		
		return item;
	}
	
	
	
	
	
	/**
	 * Returns the trimmed cell for a field, or an empty string when the field is not configured,
	 * the row is too short or the lookup fails, so callers never receive null from it.
	 */
	private String getValue(String[] cols, ImportacoesCampoEnum campo, List<Importacoes> colunas) {
		try {
			Importacoes importacoes = util.get(campo, colunas);
			
			if (importacoes == null) {
				return "";
			}
			
			return cols[importacoes.getPosicao()].trim();
			
		} catch (Exception e) {
			
			return "";
		}
		
	}



	/**
	 * Picks the status by type. VIVO_MOVEL copies the order-status cell; VIVO_MVP copies it only
	 * when the origin is "VIVO CORP" and otherwise uses the simulation status. Every other type
	 * maps the solicitation and status columns to a fixed label.
	 */
	private String getStatus(String[] cols, List<Importacoes> colunas, ImportacoesTipoEnum tipo, String origem) throws Exception{
		
		if (tipo.equals(ImportacoesTipoEnum.VIVO_MOVEL)) {
			return getValue(cols, ImportacoesCampoEnum.STATUS_PEDIDO, colunas);
			
		}else if (tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
			
			if (origem.equals("VIVO CORP")) {
				return getValue(cols, ImportacoesCampoEnum.STATUS_PEDIDO, colunas);	
			}
			
			return getValue(cols, ImportacoesCampoEnum.STATUS_SIMULACAO, colunas);
		}
		
		
		String solicitacao = getValue(cols, ImportacoesCampoEnum.TIPO_SOLICITACAO, colunas);
		String status = getValue(cols, ImportacoesCampoEnum.STATUS_PEDIDO, colunas);
		
		// The checks run in this order, so a row with solicitation ATIVACAO and status CANCELADA
		// returns "CONCLUÍDO", not "CANCELADO".
		if (solicitacao.equals("ATIVACAO")) {
			return "CONCLUÍDO";
		}
		
		// contains lets any status that mentions AGENDADA match, while PENDENTE must match
		// exactly.
		if (solicitacao.equals("BACKLOG") && status.contains("AGENDADA")) {
			return "ENVIADO - AGENDADO";
		}
		
		if (solicitacao.equals("BACKLOG") && status.equals("PENDENTE")) {
			return "ENVIADO - PENDENTE";
		}
		
		if (solicitacao.equals("MIGRAÇÃO")) {
			return "MIGRAÇÃO";
		}
		
		
		if (status.equals("CANCELADA") || solicitacao.equals("CANCELAMENTO") || solicitacao.equals("DESCONEXAO")) {
			return "CANCELADO";
		}
		
		// Any other situation marks the line to be skipped
		throw new Exception("Ignorar");
	}
	
}
