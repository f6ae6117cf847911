/*
 * Spring Data JPA repository for Oauth2offToken rows with Long ids; findByToken is derived from
 * its name and yields null when no row matches.
 */
package br.com.quabedex.app.features.oauth2off.repository;

import br.com.quabedex.app.features.oauth2off.model.Oauth2offToken;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface Oauth2offTokenRepository extends JpaRepository<Oauth2offToken, Long>, Serializable {

    Oauth2offToken findByToken(String token);
}
