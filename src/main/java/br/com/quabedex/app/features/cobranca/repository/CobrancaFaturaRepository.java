/*
 * Spring Data repository for invoices. Its finders are derived from method names,
 * findInadimplentes uses explicit JPQL, and the CobrancaFaturaRepositoryQuery methods come from
 * CobrancaFaturaRepositoryImpl.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.StatusPagamento;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CobrancaFaturaRepository extends JpaRepository<CobrancaFatura, Long>,CobrancaFaturaRepositoryQuery, Serializable {

    List<CobrancaFatura> findByCobrancaAssinaturaAndStatus(CobrancaAssinatura cobrancaAssinatura, StatusPagamento status);

    /**
     * The property path CobrancaAssinaturaAtivo joins the subscription and filters on its ativo
     * flag.
     */
    List<CobrancaFatura> findByCobrancaAssinaturaAtivoAndStatus(boolean ativo, StatusPagamento status);

    List<CobrancaFatura> findByCobrancaAssinaturaAndDataHoraCriacaoGreaterThanOrderByDataHoraCriacaoDesc(CobrancaAssinatura cobrancaAssinatura, LocalDateTime dataCriacao);

    List<CobrancaFatura> findByCobrancaAssinaturaAndStatusAndDataVencimentoGreaterThan(CobrancaAssinatura cobrancaAssinatura, StatusPagamento status, LocalDate data);

    /**
     * An invoice counts as overdue here when dataPagamento is null and the due date is before
     * today, whatever its status; results are sorted by subscriber name.
     */
    @Query("SELECT cf FROM CobrancaFatura cf WHERE cf.dataPagamento is null AND cf.dataVencimento <(current_date()) ORDER BY cf.cobrancaAssinatura.nome")
    List<CobrancaFatura> findInadimplentes();

    /**
     * Returns null when no invoice has this starkId; more than one match makes Spring Data throw
     * an exception.
     */
    CobrancaFatura findByStarkId(String starkId);

}
