/*
 * Spring Data JPA repository with standard CRUD and paging for SacChamado entities keyed by Long.
 */
package br.com.quabedex.app.features.sac.repository;

import br.com.quabedex.app.features.sac.model.SacChamado;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SacRepository extends JpaRepository<SacChamado, Long>, Serializable {

}
