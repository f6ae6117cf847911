/*
 * Spring Data JPA repository for WhatsAppControle rows, reached from an atendimento through the
 * property path WhatsappMensagemWhatsappAtendimento. Lookups filter by atendimento id or entity,
 * or by its atendente together with the nova and notificada flags.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppControle;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppControleRepository extends JpaRepository<WhatsAppControle, Long>, Serializable {

  List<WhatsAppControle> findByWhatsappMensagemWhatsappAtendimentoIdAndNova(Long atendimentoId, boolean nova);

  List<WhatsAppControle> findByWhatsappMensagemWhatsappAtendimento(WhatsAppAtendimento whatsAppAtendimento);

  List<WhatsAppControle> findByWhatsappMensagemWhatsappAtendimentoAtendenteAndNovaAndNotificada(EstruturaUsuario e,
      boolean nova, boolean notificada);

  /**
   * This derived delete runs in its own transaction and removes the control rows linked to every
   * message of the atendimento.
   */
  @Transactional
  @Modifying
  void deleteByWhatsappMensagemWhatsappAtendimento(WhatsAppAtendimento atendimento);

}
