/*
 * Manages order items: saving and removing them while writing a text entry to the order's change
 * log, loading items, and moving item dates. On update, salvar builds its log text through getLog,
 * which reloads the stored item by id and uses compare to list each field whose value changed.
 * Deleting one item, or all items of an order, also removes the related PedidoItemDados through
 * PedidoItemDadosService. Date changes go to the repository first and then to
 * ProducaoPainelResumoDatasService, which receives the same date for its summary.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemDados;
import br.com.quabedex.app.features.pedido.repository.PedidoItemRepository;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelResumoDatasService;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoItemService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private PedidoLogService pedidoLogService;
	@Autowired
	private PedidoItemRepository pedidoItemRepository;
	@Autowired
	private PedidoItemDadosService pedidoItemDadosService;
	@Autowired
	private ProducaoPainelResumoDatasService producaoPainelResumoDatasService;

	/**
	 * A null id marks a new item, which is logged with only the product name. Otherwise the change
	 * text is built before save, because getLog reads the stored row to get the old values.
	 */
	public PedidoItem salvar(PedidoItem item, EstruturaUsuario eu) {

		if (item.getId() == null) {
			String alt = "Item INSERIDO " + item.getProduto().getNome();
			pedidoLogService.salvar(item.getPedido(), eu, alt);

		} else {
			String alt = getLog(item);
			// When getLog finds no difference the text stays empty, and the log entry is still
			// saved with that empty text.
			if(!alt.isEmpty()) alt = "Item ALTERADO\n"+ alt;
			
			// An existing item without its own estrutura takes the estrutura of the user who owns
			// the order; new items skip this step.
			if ( item.getEstrutura() == null) {
				item.setEstrutura(item.getPedido().getEstruturaUsuario().getEstrutura());
			}
			pedidoLogService.salvar(item.getPedido(), eu, alt);
		}
		
		return pedidoItemRepository.save(item);
	}

	public Set<PedidoItem> getByPedido(Pedido pedido) {
		return pedidoItemRepository.findByPedido(pedido);
	}

	@Transactional
	public void removeItem(PedidoItem item, EstruturaUsuario eu) {
		// The log text is built from the item before anything is deleted, since the request type,
		// product, quantity and number are read from it.
		String alt = "Item EXCLUIDO, " + item.getPedidoItemSolicitacao().getNome() + ", "
				+ item.getProduto().getNome() + " qtde " + item.getQuantidade() + " numero " + item.getNumero();
		pedidoLogService.salvar(item.getPedido(), eu, alt);
		// Item data rows are removed before the item itself, inside the same transaction as the
		// log entry.
		pedidoItemDadosService.deleteByItem(item);
		pedidoItemRepository.delete(item);
	}

	public PedidoItem getById(Long id) {
		// Optional.get throws NoSuchElementException when no item has this id.
		return pedidoItemRepository.findById(id).get();
	}

	public void deleteByPedido(Pedido pedido) {
		// The order's item data goes first and then its items, the same order removeItem uses for
		// a single item.
		pedidoItemDadosService.deleteByPedido(pedido);
		pedidoItemRepository.deleteByPedido(pedido);
	}

	@Transactional
	public void updateData(Long pedidoId, LocalDate data) {
		pedidoItemRepository.updateData(pedidoId, data);
		
		// The panel summary receives the date as midnight of that day, for the same order id.
		producaoPainelResumoDatasService.atualizarDatas(pedidoId, data.atStartOfDay());
	}

	public void updateData(Set<Long> lista, LocalDate data) {
		// The ids to refresh in the panel summary are read before the update, so the query sees
		// the rows with their previous dates; the update itself still covers the whole input set.
		Set<Long> atualizar = pedidoItemRepository.findForUpdateData(lista);
		pedidoItemRepository.updateData(lista, data);
		
		producaoPainelResumoDatasService.atualizarDatas(atualizar, data.atStartOfDay());
	}

	public void updateDataForce(Set<Long> lista, LocalDate data) {
		// Same flow as updateData for a set; only the query that picks the ids for the panel
		// refresh differs.
		Set<Long> atualizar = pedidoItemRepository.findForUpdateDataForce(lista);
		pedidoItemRepository.updateData(lista, data);
		
		producaoPainelResumoDatasService.atualizarDatas(atualizar, data.atStartOfDay());
	}

	private String getLog(PedidoItem i) {

		// Old values come from a fresh load of the stored item. Each changed field adds a line
		// such as "Quantidade 2 para 3", so an unchanged item yields an empty string.
		PedidoItem io = getById(i.getId());
		StringBuilder s = new StringBuilder();

		if (compare(io.getDataInstalacao(), i.getDataInstalacao()))
			s.append("Data Instalação ").append(StringUtil.getString(io.getDataInstalacao())).append(" para ")
					.append(StringUtil.getString(i.getDataInstalacao())).append("\n");

		if (compare(io.getDataPortabilidade(), i.getDataPortabilidade()))
			s.append("Data Portabilidade ").append(StringUtil.getString(io.getDataPortabilidade())).append(" para ")
					.append(StringUtil.getString(i.getDataPortabilidade())).append("\n");

		if (compare(io.getDataReferencia(), i.getDataReferencia()))
			s.append("Data Referencia ").append(StringUtil.getString(io.getDataReferencia())).append(" para ")
					.append(StringUtil.getString(i.getDataReferencia())).append("\n");

		// The discounts are passed as boxed doubles, not BigDecimal, so compare checks them
		// through their text form.
		if (compare(io.getDescontoPorItem().doubleValue(), i.getDescontoPorItem().doubleValue()))
			s.append("Desconto ").append(StringUtil.getString(io.getDescontoPorItem())).append(" para ")
					.append(StringUtil.getString(i.getDescontoPorItem())).append("\n");

		if (compare(io.getNumero(), i.getNumero()))
			s.append("Número ").append(StringUtil.getString(io.getNumero())).append(" para ")
					.append(StringUtil.getString(i.getNumero())).append("\n");

		if (compare(io.getNumeroProvisorio(), i.getNumeroProvisorio()))
			s.append("Número Provisório ").append(StringUtil.getString(io.getNumeroProvisorio())).append(" para ")
					.append(StringUtil.getString(i.getNumeroProvisorio())).append("\n");

		// Products are compared by id but logged by name.
		if (compare(io.getProduto().getId(), i.getProduto().getId()))
			s.append("Produto ").append(StringUtil.getString(io.getProduto().getNome())).append(" para ")
					.append(StringUtil.getString(i.getProduto().getNome())).append("\n");

		if (compare(io.getQuantidade(), i.getQuantidade()))
			s.append("Quantidade ").append(StringUtil.getString(io.getQuantidade())).append(" para ")
					.append(StringUtil.getString(i.getQuantidade())).append("\n");

		if (compare(io.getValorUnitario(), i.getValorUnitario()))
			s.append("Valor Unitário ").append(StringUtil.getString(io.getValorUnitario())).append(" para ")
					.append(StringUtil.getString(i.getValorUnitario())).append("\n");

		if (compare(io.getPeriodo(), i.getPeriodo()))
			s.append("Periodo ").append(StringUtil.getString(io.getPeriodo())).append(" para ")
					.append(StringUtil.getString(i.getPeriodo())).append("\n");

		if (compare(io.getRpon(), i.getRpon()))
			s.append("RPON ").append(StringUtil.getString(io.getRpon())).append(" para ")
					.append(StringUtil.getString(i.getRpon())).append("\n");

		if (compare(io.getInstancia(), i.getInstancia()))
			s.append("Instancia ").append(StringUtil.getString(io.getInstancia())).append(" para ")
					.append(StringUtil.getString(i.getInstancia())).append("\n");

		if (compare(io.getComplementos(), i.getComplementos()))
			s.append("Informações ").append(StringUtil.getString(io.getComplementos())).append(" para ")
					.append(StringUtil.getString(i.getComplementos())).append("\n");

		return s.toString();
	}

	public PedidoItemDados getItemDados(PedidoItem pi) {
		return pedidoItemDadosService.getByPedidoItem(pi);
	}

	public PedidoItemDados saveItemDados(PedidoItemDados pid) {
		return pedidoItemDadosService.save(pid);
	}

	@Transactional
	public void deleteItemDados(PedidoItem pi) {
		pedidoItemDadosService.deleteByItem(pi);
	}

	/**
	 * Returns true when the two values differ. A BigDecimal first value is compared with
	 * compareTo, which ignores scale: 10.50 against 10.5 gives 0, so no change is reported. Every
	 * other value is compared by the text StringUtil.getString produces for it.
	 */
	public boolean compare(Object oo, Object o) {

		if (oo instanceof BigDecimal) {
			return ((BigDecimal) oo).compareTo((BigDecimal) o) != 0;
		}

		String soo = StringUtil.getString(oo);
		String so = StringUtil.getString(o);
		return !soo.equals(so);
	}
}
