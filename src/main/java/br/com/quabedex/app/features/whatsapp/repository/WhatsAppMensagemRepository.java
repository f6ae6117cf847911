/*
 * Spring Data JPA repository for WhatsAppMensagem, finding messages by messageId or by their
 * WhatsAppAtendimento. Results come unsorted, newest first, or newest first one page at a time.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface WhatsAppMensagemRepository extends JpaRepository<WhatsAppMensagem, Long>, Serializable {

  /**
   * When several messages share the messageId, the one with the highest id wins; returns null when
   * none matches.
   */
  WhatsAppMensagem findFirstByMessageIdOrderByIdDesc(String messageId);

  List<WhatsAppMensagem> findByWhatsappAtendimentoOrderByIdDesc(WhatsAppAtendimento atendimento);

  List<WhatsAppMensagem> findByWhatsappAtendimentoOrderByIdDesc(WhatsAppAtendimento atendimento, Pageable pageable);

  List<WhatsAppMensagem> findByWhatsappAtendimento(WhatsAppAtendimento whatsAppAtendimento);

}
