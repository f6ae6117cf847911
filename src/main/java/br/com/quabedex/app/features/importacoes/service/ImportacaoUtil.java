/*
 * Scans the list in order and returns the first column whose campo equals the given one, or null
 * when none matches. A column with a null campo throws NullPointerException.
 */
package br.com.quabedex.app.features.importacoes.service;

import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesCampoEnum;

import java.util.List;

public class ImportacaoUtil {

  public Importacoes get(ImportacoesCampoEnum campo, List<Importacoes> colunas) {
    for (Importacoes coluna : colunas) {
      if (coluna.getCampo().equals(campo)) {
        return coluna;
      }
    }
    return null;
  }

}
