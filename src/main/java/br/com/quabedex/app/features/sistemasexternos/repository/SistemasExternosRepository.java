/*
 * Spring Data repository that is also Serializable, so it can be kept in serializable fields.
 */
package br.com.quabedex.app.features.sistemasexternos.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.sistemasexternos.model.SistemasExternos;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Access to the outside systems offered per estrutura type.
 */
public interface SistemasExternosRepository extends JpaRepository<SistemasExternos, Long>, Serializable {

	/**
	 * Derived query on the estruturaTipo foreign key; it returns an empty list when nothing
	 * matches.
	 */
	List<SistemasExternos> findByEstruturaTipo(EstruturaTipo estruturaTipo);

}
