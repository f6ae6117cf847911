/*
 * Spring Data JPA repository for CepUf keyed by a String id; findBySigla does an exact-match
 * derived lookup.
 */
package br.com.quabedex.app.features.cep.repository;

import br.com.quabedex.app.features.cep.model.CepUf;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CepUfRepository extends JpaRepository<CepUf, String>, Serializable {

	CepUf findBySigla(String sigla);

}
