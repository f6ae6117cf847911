/*
 * Resolves daily limits for an estrutura from the estrutura's complement record and the global
 * configuration table, parsing configured text with StringUtil.toInt.
 */
package br.com.quabedex.app.features.oportunidade.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OportunidadeLimiteService implements Serializable {

    private static final long serialVersionUID = 1L;
    @Autowired
    private ConfigurationsService configurationService;
    @Autowired
    private EstruturaComplementoService complementoService;

    /**
     * The complement's own limit wins when set. Only a null there falls back to the
     * LIMITE_DIARIO_OPORTUNIDADE configuration, so a configured 500 applies only to estruturas
     * without their own value.
     */
    public Integer getLimiteDiarioOportunidade(Estrutura estrutura) {
        Integer limiteDiario = complementoService.getComplementos(estrutura).getLimiteDiarioOportunidade();
        if (limiteDiario == null) {
            limiteDiario = StringUtil.toInt(configurationService.get(ConfigurationEnum.LIMITE_DIARIO_OPORTUNIDADE).getValor());
        }
        return limiteDiario;
    }

    /**
     * Always reads the global LIMITE_DIARIO_COBERTURA value.
     */
    public Integer getLimiteDiarioCobertura(Estrutura estrutura) {
        return StringUtil.toInt(configurationService.get(ConfigurationEnum.LIMITE_DIARIO_COBERTURA).getValor());
    }
}
