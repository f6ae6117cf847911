/*
 * Spring service that exposes token lookup by hash through TokensRepository.
 */
package br.com.quabedex.app.features.tokens.service;

import br.com.quabedex.app.features.tokens.model.Tokens;
import br.com.quabedex.app.features.tokens.repository.TokensRepository;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokensService implements Serializable
{
    private static final long serialVersionUID = 1L;
    @Autowired
    private TokensRepository tokensRepository;


    /**
     * Delegates directly to findByHash; a hash with no stored token yields null, as Spring Data
     * returns for single-entity queries.
     */
    public Tokens getToken(String hash)
    {
        return tokensRepository.findByHash(hash);
    }


}
