/*
 * Spring Data JPA repository for import items, with queries derived from method names.
 */
package br.com.quabedex.app.features.oportunidade.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFileItem;

import java.io.Serializable;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.query.Param;

public interface OportunidadeFileItemRepository extends JpaRepository<OportunidadeFileItem, Long>, Serializable {

    Set<OportunidadeFileItem> findByOportunidadeFile(@Param("oportunidadeFile") OportunidadeFile oportunidadeFile);

    /**
     * Walks from item to file to user to estrutura and keeps items with the given cpfCnpj. It
     * orders them by the file's import time, newest first, and returns the first, or null if none.
     */
    OportunidadeFileItem findFirstByOportunidadeFileEstruturaUsuarioEstruturaAndCpfCnpjOrderByOportunidadeFileDataHoraImportacaoDesc(Estrutura e, String cpfCnpj);
}
