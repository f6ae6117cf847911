/*
 * Stamps production-panel summary records with a new date-time, either for a set of order ids or
 * for a single id, and passes the repository a yyyyMM month key derived from that same date-time.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelResumoRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProducaoPainelResumoDatasService {

    @Autowired
    private ProducaoPainelResumoRepository repository;

    public void atualizarDatas(Set<Long> pedidoIds, LocalDateTime dataHora){
        // The key is the four-digit year followed by the two-digit month, so the month passed
        // always matches dataHora itself.
        String mesAno = dataHora.toLocalDate().format(DateTimeFormatter.ofPattern("yyyyMM"));
        repository.updateDataByLista(dataHora, pedidoIds, mesAno);
    }

    /**
     * Single-id variant, with the same key derivation as the set version.
     */
    public void atualizarDatas(Long id, LocalDateTime dataHora){
        String mesAno = dataHora.toLocalDate().format(DateTimeFormatter.ofPattern("yyyyMM"));
        repository.updateDataByid(dataHora, id, mesAno);
    }
}
