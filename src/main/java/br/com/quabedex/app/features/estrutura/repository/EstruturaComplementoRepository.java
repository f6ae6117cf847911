/*
 * Spring Data derives each query below from its method name.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EstruturaComplementoRepository extends JpaRepository<EstruturaComplemento, Long>, Serializable {

    /**
     * The single-result finders return null when nothing matches and throw
     * IncorrectResultSizeDataAccessException when more than one row does.
     */
    EstruturaComplemento findByEstrutura(Estrutura estrutura);

    EstruturaComplemento findByTokenIntegration(String tokenIntegration);

    EstruturaComplemento findByInstanceChatapi(String instanceChatapi);

    /**
     * EstruturaAtivo walks to the linked Estrutura's ativo property, so both booleans must match.
     */
    List<EstruturaComplemento> findByOportunidadeAutoAndEstruturaAtivo(boolean oportunidadeAuto, boolean estruturaAtiva);

    List<EstruturaComplemento> findByCobrancaAssinaturaAndEstruturaAtivo(CobrancaAssinatura contratoCrm, boolean ativo);


}
