/*
 * Spring Data JPA repository for WhatsApp contacts that combines derived queries, two native SQL
 * queries over the whatsapp and whatsapp_conta tables, and exportarCadastro from
 * WhatsAppRepositoryQuery. Spring Data picks up the implementation WhatsAppRepositoryImpl by the
 * repository name plus the Impl suffix. Most lookups scope a contact to an Estrutura through its
 * WhatsAppConta.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface WhatsAppRepository extends JpaRepository<WhatsApp, Long>, Serializable, WhatsAppRepositoryQuery {

  /**
   * Returns a single result: null when no contact matches, and an exception when more than one
   * does.
   */
  WhatsApp findByNumeroAndWhatsappConta(String numero, WhatsAppConta whatsAppConta);

  WhatsApp findFirstByNumeroAndWhatsappContaEstruturaAndWhatsappContaAtendimento(String numero, Estrutura estrutura,
      boolean atendimento);

  /**
   * MySQL find_in_set matches :cpfCnpj against one whole entry of the comma-separated cpf_cnpj
   * column. With '111,222' stored, searching '222' matches, but searching '22' does not.
   */
  @Query(value = "select w.* FROM whatsapp w,whatsapp_conta c WHERE w.whatsapp_conta_id=c.id AND find_in_set(:cpfCnpj, w.cpf_cnpj) and c.estrutura_id=:estruturaId", nativeQuery = true)
  List<WhatsApp> findByCpfCnpjAndEstrutura(@Param("cpfCnpj") String cpfCnpj, @Param("estruturaId") Long estruturaId);

  List<WhatsApp> findByUltimoAtendenteAndEtapaOrderByIdDesc(EstruturaUsuario ultimoAtendente, WhatsAppEtapaEnum etapa);

  List<WhatsApp> findByWhatsappContaEstruturaAndNomeContains(Estrutura estrutura, String nome);

  List<WhatsApp> findByWhatsappContaEstruturaAndDataHoraCriacaoBetween(Estrutura estrutura, LocalDateTime inicio,
      LocalDateTime fim);

  List<WhatsApp> findByWhatsappConta(WhatsAppConta whatsAppConta);

  @Modifying
  @Transactional
  void deleteByWhatsappConta(WhatsAppConta whatsAppConta);

  /**
   * Returns the raw cpf_cnpj column values. A contact holding several comma-separated documents
   * contributes one joined string, and the Set collapses duplicate values.
   */
  @Query(value = "select w.cpf_cnpj FROM whatsapp w,whatsapp_conta c WHERE w.whatsapp_conta_id=c.id and c.estrutura_id=:estruturaId", nativeQuery = true)
  Set<String> findCnpjs(@Param("estruturaId") Long estruturaId);

}
