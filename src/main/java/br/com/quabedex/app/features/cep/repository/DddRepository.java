/*
 * Spring Data JPA repository for Ddd rows. Both JPQL queries return bare DDD strings, each value
 * once. findFirstByEstadoAndCidade returns the first match or null.
 */
package br.com.quabedex.app.features.cep.repository;

import br.com.quabedex.app.features.cep.model.Ddd;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DddRepository extends JpaRepository<Ddd, Long>, Serializable {
	
	/**
	 * GROUP BY acts as DISTINCT: a state whose cities share one DDD lists it once.
	 */
	@Query(value = "SELECT d.ddd from Ddd as d WHERE d.estado=:siglaUf GROUP BY d.ddd")
	List<String> getByEstado(@Param("siglaUf") String siglaUf);
	
	@Query(value = "SELECT d.ddd from Ddd as d GROUP BY d.ddd")
	List<String> getAll();

	Ddd findFirstByEstadoAndCidade(String estado, String cidade);
	
	
}
