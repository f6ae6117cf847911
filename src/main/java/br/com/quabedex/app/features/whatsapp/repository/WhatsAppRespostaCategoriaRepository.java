/*
 * Spring Data JPA repository for WhatsAppRespostaCategoria, listing a structure's categories
 * sorted by nome, either in full or one page at a time.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface WhatsAppRespostaCategoriaRepository extends JpaRepository<WhatsAppRespostaCategoria, Long>, Serializable {

  List<WhatsAppRespostaCategoria> findByEstruturaOrderByNome(Estrutura estrutura);

  List<WhatsAppRespostaCategoria> findByEstruturaOrderByNome(Estrutura estrutura, Pageable page);

  /**
   * Gives the structure's total number of categories, used alongside the paged find.
   */
  long countByEstruturaOrderByNome(Estrutura estrutura);

}
