/*
 * Spring Data JPA repository giving standard CRUD and paging for SacEtapa entities keyed by Long
 * ids.
 */
package br.com.quabedex.app.features.sac.repository;

import br.com.quabedex.app.features.sac.model.SacEtapa;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SacEtapaRepository extends JpaRepository<SacEtapa, Long>, Serializable {

}
