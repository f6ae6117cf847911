/*
 * Fragment interface that `CreditosFaturaRepositoryImpl` implements by hand.
 */
package br.com.quabedex.app.features.creditos.repository;

import br.com.quabedex.app.features.creditos.model.CreditosFaturaDTO;

import java.util.List;

public interface CreditosFaturaRepositoryQuery {

    List<CreditosFaturaDTO> findNotaEmitida();

}
