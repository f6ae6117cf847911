/*
 * Spring Data JPA repository for ProducaoPainelResumo rows, which also takes on the chart and
 * summary queries of ProducaoPainelResumoRepositoryQuery. Its own methods delete or restamp every
 * row of one or several pedidos, each in its own transaction.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelResumo;

import java.time.LocalDateTime;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ProducaoPainelResumoRepository extends JpaRepository<ProducaoPainelResumo, Long> , ProducaoPainelResumoRepositoryQuery{

	/**
	 * Derived deletes load the matching entities and remove them one by one within this
	 * transaction.
	 */
	@Transactional
	@Modifying
	void deleteByPedidoIdIn(Set<Long> ids);
	
	@Transactional
	@Modifying
	void deleteByPedidoId(Long id);

	/**
	 * Native update that sets data_atualizacao and mes_ano on every row of the pedido; it bypasses
	 * the persistence context, so entities already loaded keep their old values.
	 */
	@Transactional
	@Modifying
	@Query(nativeQuery = true,value="update producao_painel_resumo set data_atualizacao=:dataHora,mes_ano=:mesAno where pedido_id=:id ")
	void updateDataByid(@Param("dataHora") LocalDateTime now,@Param("id") Long id,@Param("mesAno") String mesAno);

	/**
	 * Same as updateDataByid but for a set of pedido ids bound to the IN list.
	 */
	@Transactional
	@Modifying
	@Query(nativeQuery = true,value="update producao_painel_resumo set data_atualizacao=:dataHora,mes_ano=:mesAno where pedido_id in :id ")
	void updateDataByLista(@Param("dataHora") LocalDateTime now,@Param("id") Set<Long> ids,@Param("mesAno") String mesAno);	
	
}
