/*
 * Contract for the custom queries that ProducaoPainelResumoRepository takes on. Each method takes
 * the user, a ProducaoPainelBox holding fila, grupo and equipe filters, a set of estrutura_usuario
 * ids and a month in MMyyyy. It returns aggregated ProducaoPainelResumoDTO rows, detail rows or
 * raw entities for the panel's charts and export.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelDetalhamentoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelResumoDTO;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelResumo;

import java.util.List;
import java.util.Set;

public interface ProducaoPainelResumoRepositoryQuery {

	/**
	 * Gives one counted row per client cpf_cnpj and month.
	 */
	List<ProducaoPainelResumoDTO> getByCnpj(EstruturaUsuario eu, ProducaoPainelBox painelBox, Set<Long> hierarquia,String mesAno);
	
	List<ProducaoPainelResumoDTO> getGraficoAnual(EstruturaUsuario eu, ProducaoPainelBox painelBox, Set<Long> hierarquia,String mesAno);

	List<ProducaoPainelResumoDTO> getGraficoGrupo(EstruturaUsuario eu, ProducaoPainelBox painelBox,Set<Long> hierarquia,String mesAno);

	List<ProducaoPainelResumoDTO> getGraficoFila(EstruturaUsuario eu, ProducaoPainelBox painelBox,Set<Long> hierarquia,String mesAno);

	/**
	 * Restricted to vendedor users and ordered by summed valor, highest first.
	 */
	List<ProducaoPainelResumoDTO> getRanking(EstruturaUsuario eu, ProducaoPainelBox painelBox, Set<Long> hierarquia,String mesAno);

	/**
	 * Returns entity rows unaggregated, unlike the other methods.
	 */
	List<ProducaoPainelResumo> getExportacao(EstruturaUsuario eu, ProducaoPainelBox painelBox,	Set<Long> hierarquia,String mesAno);

	/**
	 * Gives one summed row per pedido, newest update first.
	 */
	List<ProducaoPainelDetalhamentoDTO> getDetalhamento(EstruturaUsuario eu, ProducaoPainelBox painelBox, Set<Long> hierarquia,String mesAno);

	List<ProducaoPainelResumoDTO> getResumo(EstruturaUsuario eu,ProducaoPainelBox painelBox,Set<Long> hierarquia,String mesAno);

	List<ProducaoPainelResumoDTO> getByConsultor(EstruturaUsuario eu, ProducaoPainelBox painelBox,Set<Long> hierarquia,String mesAno);

}
