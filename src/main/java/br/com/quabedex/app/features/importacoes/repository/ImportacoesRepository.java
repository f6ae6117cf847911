/*
 * Spring Data derives each query from its method name, filtering Importacoes rows by their tipo
 * column.
 */
package br.com.quabedex.app.features.importacoes.repository;

import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ImportacoesRepository extends JpaRepository<Importacoes, Long>, Serializable {

  List<Importacoes> findByTipo(ImportacoesTipoEnum tipo);

  /**
   * The paged variant returns a plain List slice, so callers get no total count; countByTipo
   * provides it separately.
   */
  List<Importacoes> findByTipo(ImportacoesTipoEnum tipo, Pageable pageable);

  long countByTipo(ImportacoesTipoEnum tipo);
}
