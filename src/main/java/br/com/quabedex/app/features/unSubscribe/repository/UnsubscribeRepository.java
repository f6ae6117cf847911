/*
 * Spring Data JPA repository for Unsubscribe entities with Long ids, adding one derived query that
 * returns the entry for an email and EstruturaTipo, or null.
 */
package br.com.quabedex.app.features.unSubscribe.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.unSubscribe.model.Unsubscribe;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UnsubscribeRepository extends JpaRepository<Unsubscribe, Long>, Serializable {

	Unsubscribe findByEmailAndEstruturaTipo(String email, EstruturaTipo estruturaTipo);
	
}
