/*
 * Spring Data repository for subscription attachments. findByCobrancaAssinatura is derived from
 * its name and returns every attachment of one subscription, or an empty list when there are none.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinaturaAnexo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CobrancaAssinaturaAnexoRepository extends JpaRepository<CobrancaAssinaturaAnexo,Long>, Serializable {

    List<CobrancaAssinaturaAnexo> findByCobrancaAssinatura(CobrancaAssinatura cobrancaAssinatura);
}
