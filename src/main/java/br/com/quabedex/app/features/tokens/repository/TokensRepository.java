/*
 * Spring Data repository for Tokens with Long ids that adds a lookup by hash.
 */
package br.com.quabedex.app.features.tokens.repository;

import br.com.quabedex.app.features.tokens.model.Tokens;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TokensRepository extends JpaRepository<Tokens, Long>, Serializable
{

    Tokens findByHash(String hash);

}
