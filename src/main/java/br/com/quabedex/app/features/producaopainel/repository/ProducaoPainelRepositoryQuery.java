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

/**
 * These queries are too complex for derived method names. Spring Data routes them to the class
 * that implements this interface.
 */
public interface ProducaoPainelRepositoryQuery {


	List<ProducaoDTO> getProducao(EstruturaUsuario eu, ProducaoPainel painel, 
			  String pesquisa, String order, 
			  HierarquiaDTO box, Set<Long> ids, 
			  Set<EstruturaSenhas> pedidos,
			  ProducaoReturnType type,Boolean all);


	/**
	 * countProducaoByPedido takes the same user and filter, without a page, to give the total for
	 * these rows.
	 */
	List<ProducaoPedidoDTO> getProducaoByPedido(EstruturaUsuario estruturaUsuario,
			ProducaoPedidoFilter filter, Boolean pageable, Pageable page);
	
	Integer countProducaoByPedido(EstruturaUsuario estruturaUsuario,ProducaoPedidoFilter filter);

	/**
	 * Takes the same filter arguments as getProducao, plus the importacao and now timestamps, and
	 * returns rows shaped for export.
	 */
	List<ProducaoExportacaoDTO> getProducaoExportacao(EstruturaUsuario eu, ProducaoPainel painel, String pesquisa,
			String other, HierarquiaDTO box, Set<Long> hierarquia, Set<EstruturaSenhas> senhas,
			ProducaoReturnType type, LocalDateTime importacao, LocalDateTime now,Boolean all);

	List<ProducaoProdutoDTO>getProdutosPainel(ProducaoPainel painel);

	List<ProducaoEtapaDTO> getEtapasPainel(ProducaoPainel painel);

}
