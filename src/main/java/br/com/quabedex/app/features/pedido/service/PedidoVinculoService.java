/*
 * Links an order to an order number in an operator's external system, and removes that link.
 * Linking stores the login credentials, negotiation data and invoice details on the order, builds
 * a history message from whatever values were supplied, and saves through PedidoService with that
 * message. When the linked number already exists as an order in the same Estrutura and that
 * Estrutura is of the Vivo type, that order is also pointed back at this one, and this order takes
 * a stage with the same name. The two unlink methods differ in which fields they clear and in
 * whether they touch the operator-side order.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoTipoNegociacaoEnum;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoVinculoService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoEtapaService pedidoEtapaService;

	@Autowired
	private PedidoService pedidoService;
	
	@Autowired
	private EstruturaTipoService estruturaTipoService;

	/**
	 * Overload for callers without a simulation number; it passes null, so the simulation number
	 * is cleared and not logged.
	 */
	public Pedido vincularSingle(Pedido pedido, EstruturaSenhas es, EstruturaUsuario eu, String numeroPedidoOperadora,
			String notaFiscal, PedidoTipoNegociacaoEnum tipo, String cluster, Integer percentualDesconto,
			String cotacao, String codigoPortabilidade, Boolean aparelhoCartaoCredito) {
		return vincularSingle(pedido, es, eu, numeroPedidoOperadora, notaFiscal, tipo, cluster, percentualDesconto, cotacao, codigoPortabilidade, aparelhoCartaoCredito, null);
	}

	public Pedido vincularSingle(Pedido pedido, EstruturaSenhas es, EstruturaUsuario eu, String numeroPedidoOperadora,
			String notaFiscal, PedidoTipoNegociacaoEnum tipo, String cluster, Integer percentualDesconto,
			String cotacao, String codigoPortabilidade, Boolean aparelhoCartaoCredito, String numeroSimulacao) {
		// The operator order is looked up by number within the user's Estrutura. If it is not
		// found, the cross-link step is skipped and the rest still runs.
		Pedido pedOp = pedidoService.getByNumeroAndEstrutura(numeroPedidoOperadora, eu.getEstrutura());
		if (pedOp != null && estruturaTipoService.isVivo(eu.getEstrutura())) {
			// Moves this order to a stage named like the operator order's stage, created if needed
			// for this order's Estrutura, origin and type. The operator order is then given this
			// order's users and records this order's number as its origin.
			pedido.setPedidoEtapa(pedidoEtapaService.getAndCreate(pedido.getEstruturaUsuario().getEstrutura(), pedOp.getPedidoEtapa().getNome(),pedido.getPedidoOrigem(),pedido.getPedidoTipo()));
			pedOp.setEstruturaUsuario(pedido.getEstruturaUsuario());
			pedOp.setEstruturaUsuarioAdm(pedido.getEstruturaUsuarioAdm());
			pedOp.setNumeroPedidoOrigem(pedido.getNumero());
			pedOp.setTipoNegociacao(tipo);
			pedidoService.salvar(pedOp);
		}
		pedido.setNumeroPedidoVinculado(numeroPedidoOperadora);
		// A null or empty simulation number is stored as null rather than as an empty string.
		pedido.setNumeroSimulacao(numeroSimulacao != null && !numeroSimulacao.isEmpty() ? StringUtil.normalize(numeroSimulacao) : null);
		pedido.setEstruturaSenhas(es);
		// es must not be null here, because its name becomes the operator login and appears in
		// every link line of the message.
		pedido.setLoginOperadora(es.getNome());
		pedido.setTipoNegociacao(tipo);
		pedido.setDataHoraAtualizacao(LocalDateTime.now());
		// Each supplied value adds text. For example, number "123", tipo X and invoice "NF1" in a
		// TIM Estrutura give "Vinculado ao <system> 123 Login: <login>\n Tipo: X\nP2B: NF1".
		String msg = "";
		if (numeroPedidoOperadora != null && !numeroPedidoOperadora.isEmpty()) {
			msg += "Vinculado ao " + es.getSistemasExternos().getSistemaExternoName() + " "
					+ numeroPedidoOperadora + " Login: " + es.getNome() + "\n";
		}
		if (numeroSimulacao != null && !numeroSimulacao.isEmpty()) {
			msg += "Vinculado a simulação: " + numeroSimulacao + " Login: " + es.getNome() + "\n";
		}
		if (cotacao != null && !cotacao.isEmpty()) {
			msg += "Vinculado a cotação: " + cotacao + " Login: " + es.getNome() + "\n";
		}
		if (tipo != null) {
			msg += " Tipo: " + tipo.name();
		}
		if (notaFiscal != null && !notaFiscal.isBlank()) {
			pedido.setNotasFiscais(notaFiscal);
			// In the history, TIM Estruturas label the invoice value as P2B and all others label
			// it as Nota Fiscal.
			if(estruturaTipoService.isTim(eu.getEstrutura())) {
				msg += "\nP2B: " + notaFiscal;
			} else {
				msg += "\nNota Fiscal: " + notaFiscal;
			}			
		}
		if (cluster != null && !cluster.isBlank()) {
			pedido.setClusterOrigem(cluster);
			msg += "\nCluster: " + cluster;
		}
		// A zero or negative discount is neither stored nor logged, so any earlier value stays on
		// the order.
		if (percentualDesconto != null && percentualDesconto > 0) {
			pedido.setPercentualDesconto(percentualDesconto);
			msg += "\n% Desconto: " + percentualDesconto;
		}
		// The quote is stored even when empty, although the message above includes it only when
		// non-empty.
		if (cotacao != null) {
			pedido.setCotacao(cotacao);
		}
		if (codigoPortabilidade != null) {
			pedido.setCodigoPortabilidade(codigoPortabilidade);
			msg += "\nCodigo Portabilidade: " + codigoPortabilidade;
		}
		if (aparelhoCartaoCredito != null) {
			pedido.setAparelhoCartaoCredito(aparelhoCartaoCredito);
			msg += "\nAparelho Cartão Crédito: " + (aparelhoCartaoCredito ? "SIM" : "NÃO");
		}
		return pedidoService.salvar(pedido, msg, eu, true);

	}

	/**
	 * Clears every link field that vincularSingle sets, including negotiation type, discount,
	 * login and the card flag, and leaves the operator-side order untouched.
	 */
	public void desvincularSingle(Pedido pedido, EstruturaUsuario eu) {
		pedido.setNumeroPedidoVinculado(null);
		pedido.setEstruturaSenhas(null);
		pedido.setNotasFiscais(null);
		pedido.setNumeroPedidoVinculado(null);
		pedido.setEstruturaSenhas(null);
		pedido.setClusterOrigem(null);
		pedido.setTipoNegociacao(null);
		pedido.setPercentualDesconto(null);
		pedido.setLoginOperadora(null);
		pedido.setEstruturaSenhas(null);
		pedido.setCodigoPortabilidade(null);
		pedido.setCotacao(null);
		pedido.setAparelhoCartaoCredito(null);
		pedido.setNumeroSimulacao(null);
		pedidoService.salvar(pedido, "Desvinculado com sucesso ", eu, true);
	}

	/**
	 * First clears the back-link on the operator-side order, then clears a subset of the link
	 * fields. Negotiation type, discount, operator login and the card flag keep their values.
	 */
	public Pedido desvincular(Pedido pedido, EstruturaUsuario euContext) {
		Pedido pedidoOperadora = pedidoService.getByNumeroAndEstrutura(pedido.getNumeroPedidoVinculado(),
				pedido.getEstruturaUsuario().getEstrutura());
		if (pedidoOperadora != null) {
			pedidoOperadora.setNumeroPedidoOrigem(null);
			pedidoService.salvar(pedidoOperadora);
		}
		pedido.setNumeroPedidoVinculado(null);
		pedido.setEstruturaSenhas(null);
		pedido.setNotasFiscais(null);
		pedido.setClusterOrigem(null);
		pedido.setCodigoPortabilidade(null);
		pedido.setCotacao(null);
		pedido.setNumeroSimulacao(null);
		return pedidoService.salvar(pedido, "Desvinculado com sucesso", euContext, true);
	}
}
