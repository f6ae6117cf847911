/*
 * Spring Data repository for subscription log entries. findByCobrancaAssinatura is derived from
 * its name and returns every log of a subscription, in no guaranteed order, or an empty list when
 * none exist.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinaturaLog;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CobrancaAssinaturaLogRepository extends JpaRepository<CobrancaAssinaturaLog,Long> , Serializable {
    List<CobrancaAssinaturaLog> findByCobrancaAssinatura(CobrancaAssinatura cobrancaAssinatura);
}
