/*
 * Gives database access to TrescxChamada call records through Spring Data. The query methods look
 * up calls by order, by document within an estrutura, or by extension and destination.
 */
package br.com.quabedex.app.features.trescx.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.trescx.model.TrescxChamada;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface TrescxChamadaRepository extends JpaRepository<TrescxChamada, Long>, Serializable {

	/**
	 * Returns only calls that have a recording hash, so calls without a recording are left out.
	 */
	@Query("SELECT t FROM TrescxChamada t WHERE t.pedidoId=:pedidoId AND t.hashGravacao is not null")
	List<TrescxChamada> findByAtividade(@Param("pedidoId") Long pedidoId);

	/**
	 * Narrows by document and by the estrutura reached through the call's estruturaUsuario.
	 */
	@Query("SELECT t FROM TrescxChamada t WHERE t.cpfCnpj=:cpfCnpj AND t.estruturaUsuario.estrutura=:estrutura AND t.hashGravacao is not null")
	List<TrescxChamada> findByCpfCnpjAndEstrutura(@Param("cpfCnpj") String cpfCnpj,
			@Param("estrutura") Estrutura estrutura);

	@Query("SELECT t FROM TrescxChamada t WHERE t.ramal=:ramal AND t.destino=:destino AND t.trescxLog is null order By t.id Desc")
	List<TrescxChamada> findFirstByRamalAndDestino(@Param("ramal") String ramal, @Param("destino") String destino);
	
	/**
	 * The derived delete removes every call whose estruturaUsuario belongs to the given estrutura.
	 */
	@Modifying
	@Transactional
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
