/*
 * Spring Data repository for subscriptions, with finder queries derived from method names. It also
 * exposes the hand-written queries of CobrancaAssinaturaRepositoryQuery, which Spring wires to
 * CobrancaAssinaturaRepositoryImpl by the Impl suffix.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CobrancaAssinaturaRepository extends JpaRepository<CobrancaAssinatura, Long>, CobrancaAssinaturaRepositoryQuery, Serializable {

    List<CobrancaAssinatura> findByAtivo(Boolean ativo);

    List<CobrancaAssinatura> findByCpfCnpj(String cpfCnpj);

    List<CobrancaAssinatura> findByInadimplenteAndAtivo(Boolean inadimplente, Boolean ativo);

    /**
     * The comparison is strict, so subscriptions due exactly on the given date are excluded.
     */
    List<CobrancaAssinatura> findByAtivoAndProximoVencimentoLessThan(Boolean ativo, LocalDate ultimoVencimento);

}
