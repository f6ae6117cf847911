/*
 * Looks up, for a structure and a document number, the item row from the most recent enrichment
 * job of that structure by delegating to a single derived query.
 */
package br.com.quabedex.app.features.enriquecimento.service;

import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.enriquecimento.repository.EnriquecimentoItensRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnriquecimentoFindService {

    @Autowired
    private EnriquecimentoItensRepository enriquecimentoItensRepository;

    public EnriquecimentoItens getByEstruturaAndCpfCnpj(Estrutura e, String cpfCnpj) {
        // Returns null when no job of this structure holds the document; among several, the row
        // whose job has the latest dataHora wins.
        return enriquecimentoItensRepository.findFirstByEnriquecimentoEstruturaUsuarioEstruturaAndCpfCnpjOrderByEnriquecimentoDataHoraDesc(e, cpfCnpj);
    }
}
