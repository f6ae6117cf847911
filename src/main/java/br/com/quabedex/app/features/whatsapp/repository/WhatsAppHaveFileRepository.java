/*
 * Spring Data JPA repository for WhatsAppHaveFile records. Listing and counting work per
 * EstruturaUsuario, while the bulk delete removes the records of every user in one Estrutura.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHaveFile;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppHaveFileRepository extends JpaRepository<WhatsAppHaveFile, Long>, Serializable {

  /**
   * Sorted newest first by descending id; the Pageable picks the page and countByEstruturaUsuario
   * gives its total.
   */
  List<WhatsAppHaveFile> findByEstruturaUsuarioOrderByIdDesc(EstruturaUsuario estruturaUsuario, Pageable pageable);

  long countByEstruturaUsuario(EstruturaUsuario estruturaUsuario);

  @Modifying
  @Transactional
  void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
