/*
 * Spring Data JPA repository for a structure's WhatsAppResposta replies, listed in ordem order and
 * optionally narrowed to a WhatsAppRespostaCategoria or to replies whose text contains a filter.
 * The paged variants pair with countByEstrutura or countByEstruturaAndWhatsappRespostaCategoria
 * for their totals, and the text searches have no paged form.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppResposta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppRespostaRepository extends JpaRepository<WhatsAppResposta, Long>, Serializable {

  List<WhatsAppResposta> findByEstruturaOrderByOrdem(Estrutura estrutura);

  List<WhatsAppResposta> findByEstruturaAndWhatsappRespostaCategoriaOrderByOrdem(Estrutura estrutura,
      WhatsAppRespostaCategoria whatsAppRespostaCategoria);

  /**
   * Contains becomes a LIKE with wildcards on both sides, so 'bom' matches 'Bom dia' only when the
   * column's collation ignores case.
   */
  List<WhatsAppResposta> findByEstruturaAndRespostaContainsOrderByOrdem(Estrutura estrutura, String filtro);

  List<WhatsAppResposta> findByEstruturaAndRespostaContainsAndWhatsappRespostaCategoriaOrderByOrdem(Estrutura estrutura,
      String filtro, WhatsAppRespostaCategoria categoria);

  List<WhatsAppResposta> findByEstruturaOrderByOrdem(Estrutura estrutura, Pageable page);

  List<WhatsAppResposta> findByEstruturaAndWhatsappRespostaCategoriaOrderByOrdem(Estrutura estrutura,
      WhatsAppRespostaCategoria whatsAppRespostaCategoria, Pageable page);

  long countByEstruturaAndWhatsappRespostaCategoria(Estrutura estrutura,
      WhatsAppRespostaCategoria whatsAppRespostaCategoria);

  long countByEstrutura(Estrutura estrutura);

  /**
   * This derived delete runs in its own transaction and removes every reply of the structure.
   */
  @Modifying
  @Transactional
  void deleteByEstrutura(Estrutura estrutura);

}
