/*
 * Reads configuration rows by their enum key through the repository and saves them back. get turns
 * a missing row into a BusinessException, so callers such as storageIsGoogle receive a non-null
 * result or an exception.
 */
package br.com.quabedex.app.features.configurations.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.model.Configurations;
import br.com.quabedex.app.features.configurations.repository.ConfigurationsRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationsService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private ConfigurationsRepository configurationRepository;

    /**
     * Case-sensitive exact match against "GOOGLE"; a missing STORAGE row surfaces as the
     * BusinessException thrown by get.
     */
    public boolean storageIsGoogle() {
        return get(ConfigurationEnum.STORAGE).getValor().equals("GOOGLE");
    }

    public Configurations get(ConfigurationEnum configuracao) {
        Configurations config = configurationRepository.findByConfiguracao(configuracao);
        // A null result means no row exists for this key; the message names the key and the table.
        if (config == null) {
            throw new BusinessException("Não encontrei a configuração: "+configuracao.toString()+" na tabela configurations");
        }
        return config;
    }

    public void save(Configurations configurations) {
        configurationRepository.save(configurations);
    }
}
