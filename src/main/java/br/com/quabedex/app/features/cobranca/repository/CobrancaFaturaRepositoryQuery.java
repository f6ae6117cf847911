/*
 * Declares a single custom repository query that returns a list of CobrancaFaturaEnotasDTO rows.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaFaturaEnotasDTO;

import java.util.List;

public interface CobrancaFaturaRepositoryQuery {

  List<CobrancaFaturaEnotasDTO> findNotaEmitida();

}
