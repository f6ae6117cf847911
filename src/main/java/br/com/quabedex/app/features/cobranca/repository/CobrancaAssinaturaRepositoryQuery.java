/*
 * Declares the hand-written subscription queries that CobrancaAssinaturaRepository inherits and
 * CobrancaAssinaturaRepositoryImpl implements: a filtered page with a matching count, the
 * delinquency recalculation, and totals returned as CobrancaValorDTO.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaValorDTO;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;

public interface CobrancaAssinaturaRepositoryQuery {

    List<CobrancaAssinatura> filter(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes, boolean divergentes, LocalDate pagamentoIni, LocalDate pagamentoFim, Pageable pageable);

    /**
     * Takes the same filters as filter without paging, so callers pass identical values to get a
     * total that matches the pages.
     */
    long count(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes, boolean divergentes,LocalDate pagamentoIni, LocalDate pagamentoFim);

    void checarInadimplencia(String cpfCnpj);

    List<CobrancaValorDTO> findAssinaturasVencidas();


    List<CobrancaValorDTO> findAssinaturasAtivas();

    CobrancaValorDTO findMensalPago();

    CobrancaValorDTO findMensalAvencer();

    CobrancaValorDTO findFaturasVencidos();

    CobrancaValorDTO findAGerar();
}
