/*
 * Custom search contract merged into AnaliseFaturaRepository: findAnalises returns one page of
 * AnaliseFaturaDTO rows, and countAnalises counts all rows that match the same filters.
 */
package br.com.quabedex.app.features.analisefatura.repository;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaDTO;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;

public interface AnaliseFaturaRepositoryQuery {
	List<AnaliseFaturaDTO> findAnalises(Long faturaId,Set<Long> estrutura,Set<String> cnpjs,Boolean semAtividade, Pageable pageable);
	long countAnalises(Long faturaId,Set<Long> estrutura,Set<String> cnpjs,Boolean semAtividade);
}
