/*
 * Declares the hand-written production queries that ProducaoPainelRepository takes on as a custom
 * fragment. They read production data for a panel or by pedido, scoped by user, hierarchy, team
 * and senha sets. They also list the products and stages tied to a panel.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoEtapaDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoExportacaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoProdutoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;

public interface ProducaoPainelRepositoryQuery {


	/**
	 * Dates arrive as Strings, not as date types; prt picks the shape of the result and
	 * ignoraHierarquia is a nullable Boolean flag.
	 */
	List<ProducaoDTO> getProducao(EstruturaUsuario eu, ProducaoPainel producaoPainel, 
			  String dataInicial, String dataFinal, 
			  HierarquiaDTO usuarioFiltro, Set<Long> equipe, 
			  Set<EstruturaSenhas> senha,
			  ProducaoReturnType prt,Boolean ignoraHierarquia);


	/**
	 * Paged by the given Pageable, with orderAsc choosing the sort direction.
	 */
	List<ProducaoPedidoDTO> getProducaoByPedido(EstruturaUsuario estruturaUsuario,
			ProducaoPedidoFilter filter, Boolean orderAsc, Pageable pageable);
	
	/**
	 * Takes the same user and filter as getProducaoByPedido but no ordering or Pageable, and
	 * returns an Integer rather than a long.
	 */
	Integer countProducaoByPedido(EstruturaUsuario estruturaUsuario,ProducaoPedidoFilter filter);

	/**
	 * Takes the same filter arguments as getProducao, plus the dataHoraInicioCarga and
	 * dataHoraFimCarga timestamps, and returns rows shaped for export.
	 */
	List<ProducaoExportacaoDTO> getProducaoExportacao(EstruturaUsuario eu, ProducaoPainel producaoPainel, String dataInicial,
			String dataFinal, HierarquiaDTO usuarioFiltro, Set<Long> equipe, Set<EstruturaSenhas> senha,
			ProducaoReturnType prt, LocalDateTime dataHoraInicioCarga, LocalDateTime dataHoraFimCarga,Boolean ignoraHierarquia);

	/**
	 * Takes only the panel, with no user or date scoping.
	 */
	List<ProducaoProdutoDTO>getProdutosPainel(ProducaoPainel painel);

	/**
	 * Like getProducaoPainel's product list, keyed by the panel alone.
	 */
	List<ProducaoEtapaDTO> getEtapasPainel(ProducaoPainel painel);

}
