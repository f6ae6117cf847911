/*
 * Spring Data JPA repository for WhatsAppDayOff entries, scoped to an Estrutura through their
 * WhatsAppConta. The paged find and countByWhatsappContaEstrutura back a paged listing, and
 * deleteByWhatsappConta clears one account's entries.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppDayOff;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppDayOffRepository extends JpaRepository<WhatsAppDayOff, Long>, Serializable {

  List<WhatsAppDayOff> findByWhatsappContaEstrutura(Estrutura estrutura, Pageable page);

  long countByWhatsappContaEstrutura(Estrutura estrutura);

  /**
   * Returns a single result for the date: null when there is none, and an exception when several
   * entries of the structure fall on that day.
   */
  WhatsAppDayOff findByWhatsappContaEstruturaAndData(Estrutura estrutura, LocalDate data);

  @Modifying
  @Transactional
  void deleteByWhatsappConta(WhatsAppConta whatsappConta);
  
}
