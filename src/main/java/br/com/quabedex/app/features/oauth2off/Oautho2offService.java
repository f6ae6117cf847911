/*
 * Rejects a token with a BusinessException reading "Token inválido" unless the repository finds a
 * record for it whose getValido is true.
 */
package br.com.quabedex.app.features.oauth2off;

import br.com.quabedex.app.features.oauth2off.model.Oauth2offToken;
import br.com.quabedex.app.features.oauth2off.repository.Oauth2offTokenRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Oautho2offService implements Serializable {

    private static final long serialVersionUID = 1L;
    @Autowired
    private Oauth2offTokenRepository oauth2offTokenRepository;

    public void validation(String token) {
        try {
            Oauth2offToken o2t = oauth2offTokenRepository.findByToken(token);
            if (o2t == null || !o2t.getValido()) {
                throw new BusinessException("Token inválido");
            }
        } catch (Exception e) {
            // This also catches the BusinessException thrown just above. Every failure, including
            // a lookup error or a null getValido that fails on unboxing, ends as the same message,
            // so callers cannot tell a missing token from a broken lookup.
            throw new BusinessException("Token inválido");
        }
    }

}
