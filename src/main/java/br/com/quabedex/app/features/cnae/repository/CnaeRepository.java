/*
 * Spring Data JPA repository for Cnae entities keyed by a String id, adding a lookup and a
 * deletion by codigo.
 */
package br.com.quabedex.app.features.cnae.repository;

import br.com.quabedex.app.features.cnae.model.Cnae;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface CnaeRepository extends JpaRepository<Cnae, String>, Serializable {

	/**
	 * The query itself sorts by codigo, so the Pageable only picks which slice of that ordered
	 * list comes back.
	 */
	@Query("SELECT cnae FROM Cnae cnae order by codigo ")
	List<Cnae> findAllOrderByCodigo(Pageable p);

	Cnae findByCodigo(String codigo);

	@Modifying
	void deleteByCodigo(String codigo);
}
