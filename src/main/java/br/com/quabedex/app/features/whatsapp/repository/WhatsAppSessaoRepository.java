/*
 * Spring Data JPA repository for WhatsAppSessao. Its only custom method removes, in its own
 * transaction, the sessions of every user of the given Estrutura.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSessao;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppSessaoRepository extends JpaRepository<WhatsAppSessao, Long>, Serializable {

  @Modifying
  @Transactional
  void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
