/*
 * Spring Data JPA repository for WhatsAppConta accounts, looked up by mooseId, by owning
 * Estrutura, by fornecedor, or by combinations of the atendimento, marketing, notificacao, ativo
 * and apiOficial flags. Queries that take an Estrutura stay within one structure, while the
 * flag-only and fornecedor lookups search every structure. The paged findByEstrutura pairs with
 * countByEstrutura to build a paged listing.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface WhatsAppContaRepository extends JpaRepository<WhatsAppConta, Long>, Serializable {

  /**
   * Returns a single result: null when no account has this mooseId, and an exception when more
   * than one does.
   */
  WhatsAppConta findByMooseId(String mooseId);

  List<WhatsAppConta> findByEstrutura(Estrutura estrutura, Pageable page);

  List<WhatsAppConta> findByEstrutura(Estrutura estrutura);

  List<WhatsAppConta> findByEstruturaAndAtivo(Estrutura estrutura, boolean ativo);

  long countByEstrutura(Estrutura estrutura);

  List<WhatsAppConta> findByEstruturaAndAtendimentoAndAtivo(Estrutura estrutura, boolean atendimento, boolean ativo);

  List<WhatsAppConta> findByEstruturaAndAtendimentoAndMarketing(Estrutura estrutura, boolean atendimento, boolean marketing);

  List<WhatsAppConta> findByEstruturaAndMarketingAndAtivo(Estrutura estrutura, boolean marketing, boolean ativo);

  List<WhatsAppConta> findByAtendimentoAndAtivoAndApiOficial(boolean atendimento, Boolean ativo, Boolean apiOficial);
  
  List<WhatsAppConta> findByFornecedorAndAtivo(WhatsAppFornecedorEnum fornecedor,Boolean ativo);

  List<WhatsAppConta> findByNotificacaoAndAtivoAndApiOficial(boolean notificacao, Boolean ativo, Boolean apiOficial);

  List<WhatsAppConta> findByMarketingAndAtivoAndApiOficial(boolean marketing, Boolean ativo, Boolean apiOficial);

}
