/*
 * Custom query fragment that EstruturaRepository extends and EstruturaRepositoryImpl implements.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.estrutura.dto.EstruturaBIDTO;

import java.util.List;

public interface EstruturaRepositoryQuery {

    public List<EstruturaBIDTO> findForBi();
}
