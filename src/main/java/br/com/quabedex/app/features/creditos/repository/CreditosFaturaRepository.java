/*
 * Spring Data repository for `CreditosFatura` whose queries are derived from the method names. It
 * also takes on `findNotaEmitida` from the `CreditosFaturaRepositoryQuery` fragment.
 */
package br.com.quabedex.app.features.creditos.repository;

import br.com.quabedex.app.features.creditos.model.CreditosFatura;
import br.com.quabedex.app.features.creditos.model.CreditosFaturaStatusEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CreditosFaturaRepository extends JpaRepository<CreditosFatura, Long>, CreditosFaturaRepositoryQuery, Serializable {

	List<CreditosFatura> findByEstruturaUsuarioOrderByIdDesc(EstruturaUsuario eu);

	List<CreditosFatura> findByStatus(CreditosFaturaStatusEnum status);

	/**
	 * Returns null when no row matches. Spring Data throws if more than one row matches.
	 */
	CreditosFatura findByStarkId(String starkId);

}
