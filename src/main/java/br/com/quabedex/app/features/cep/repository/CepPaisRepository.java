/*
 * Spring Data JPA repository for CepPais, with one derived lookup of a country by exact siglaPais.
 */
package br.com.quabedex.app.features.cep.repository;

import br.com.quabedex.app.features.cep.model.CepPais;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CepPaisRepository extends JpaRepository<CepPais, Long>, Serializable {

	
	CepPais findBySiglaPais(String siglaPais);
}
