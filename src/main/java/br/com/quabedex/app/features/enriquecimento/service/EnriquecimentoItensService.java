/*
 * Service over the item rows of an enrichment job: reads them by job, saves them in bulk, and
 * marks items as charged through the cobrado flag, either unconditionally or only when not yet
 * set.
 */
package br.com.quabedex.app.features.enriquecimento.service;

import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.enriquecimento.repository.EnriquecimentoItensRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnriquecimentoItensService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private EnriquecimentoItensRepository repository;

    public List<EnriquecimentoItens> get(Enriquecimento e) {
        return repository.findByEnriquecimento(e);
    }

    public List<EnriquecimentoItens> save(List<EnriquecimentoItens> itens) {
        return repository.saveAll(itens);
    }

    /**
     * Sets the flag without checking its current value, unlike cobrar, and returns the saved
     * entity.
     */
    public EnriquecimentoItens setCobrado(EnriquecimentoItens item) {
        item.setCobrado(Boolean.TRUE);
        return repository.save(item);
    }

    /**
     * Returns true only when this call set the flag; it returns false when the job has no row for
     * the document or the row is already charged, so sequential repeated calls for the same pair
     * give true at most once.
     */
    public Boolean cobrar(Enriquecimento enriquecimento, String cnpj) {
        EnriquecimentoItens e = repository.findByEnriquecimentoAndCpfCnpj(enriquecimento, cnpj);
        if (e == null) {
            return false;
        }

        // A null cobrado counts as not charged, so such a row is charged here.
        if (e.getCobrado() != null && e.getCobrado()) {
            return false;
        }

        e.setCobrado(Boolean.TRUE);
        repository.save(e);

        return true;
    }

}
