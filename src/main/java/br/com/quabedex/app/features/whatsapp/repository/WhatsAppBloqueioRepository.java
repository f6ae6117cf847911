/*
 * Spring Data JPA repository for WhatsappBloqueio records, each query scoped to one Estrutura
 * through the property path EstruturaUsuarioEstrutura. The paged find and its matching count
 * together build one page and its total, and the NumeroIn variants narrow both to a set of
 * numeros.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsappBloqueio;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppBloqueioRepository extends JpaRepository<WhatsappBloqueio, Long>, Serializable {

  List<WhatsappBloqueio> findByEstruturaUsuarioEstrutura(Estrutura estrutura, Pageable page);

  List<WhatsappBloqueio> findByEstruturaUsuarioEstruturaAndNumeroIn(Estrutura estrutura, Set<String> numeros, Pageable pageable);

  long countByEstruturaUsuarioEstrutura(Estrutura estrutura);

  long countByEstruturaUsuarioEstruturaAndNumeroIn(Estrutura estrutura, Set<String> numeros);

  /**
   * Returns null when no record matches; when several match, only the first is returned.
   */
  WhatsappBloqueio findFirstByEstruturaUsuarioEstruturaAndNumero(Estrutura estrutura, String numero);

  /**
   * This is a derived delete, run in its own transaction, that removes every block record of the
   * structure.
   */
  @Transactional
  @Modifying
  void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);
}
