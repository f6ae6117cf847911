/*
 * Spring Data JPA repository for a structure's WhatsAppTemplate records, offering the full list, a
 * paged list with countByEstrutura for the total, and a transactional delete of all the
 * structure's templates.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppTemplateRepository extends JpaRepository<WhatsAppTemplate, Long>, Serializable {

  List<WhatsAppTemplate> findByEstrutura(Estrutura estrutura);

  /**
   * With no OrderBy, the order within a page follows the Pageable's sort, or the database's row
   * order when none is given.
   */
  List<WhatsAppTemplate> findByEstrutura(Estrutura estrutura, Pageable page);

  long countByEstrutura(Estrutura estrutura);

  @Transactional
  @Modifying
  void deleteByEstrutura(Estrutura estrutura);

}
