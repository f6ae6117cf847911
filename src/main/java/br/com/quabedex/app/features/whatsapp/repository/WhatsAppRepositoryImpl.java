/*
 * Builds and runs the native SQL that exports a structure's WhatsApp contacts as
 * WhatsAppExportacaoDTO rows. The structure and date range are always applied, while the cnpjs,
 * numeros, atendente and etapa filters are added only when given. The same condition decides both
 * whether a clause is appended and whether its parameter is bound, so the paired blocks must
 * change together.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppExportacaoDTO;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class WhatsAppRepositoryImpl implements WhatsAppRepositoryQuery, Serializable {

  private static final long serialVersionUID = 1L;

  @PersistenceContext
  private EntityManager manager;

  /**
   * The unchecked suppression covers getResultList returning a raw List, and the transaction is
   * read-only.
   */
  @SuppressWarnings("unchecked")
  @Override
  @Transactional(readOnly = true)
  public List<WhatsAppExportacaoDTO> exportarCadastro(Estrutura estrutura, LocalDate inicio, LocalDate fim,
      WhatsAppAtendente atendente, WhatsAppEtapaEnum etapa, Set<String> cnpjs, Set<String> numeros) {

    StringBuilder sql = new StringBuilder();
    // One row per contact with its latest atendimento id; contacts with no atendimento get null.
    sql.append(
        "select w.id id,w.numero,w.cpf_cnpj,w.email,w.nome,w.funcao,w.data_hora_criacao,(select max(wa.id) from whatsapp_atendimento wa where wa.whatsapp_id=w.id) atendimento_id")
        .append(" from whatsapp w \n")
        .append(" join whatsapp_conta wc on (w.whatsapp_conta_id=wc.id) \n")
        .append(" WHERE wc.estrutura_id=:estruturaId")
        .append(" AND w.data_hora_criacao>=:inicio").append(" AND w.data_hora_criacao<=:fim");

    // Null and empty sets both skip the filter, so an empty set exports every contact rather than
    // none.
    if (cnpjs != null && !cnpjs.isEmpty()) {
      sql.append(" and w.cpf_cnpj in :cnpjs");
    }

    if (numeros != null && !numeros.isEmpty()) {
      sql.append(" and w.numero in :numeros");
    }

    if (atendente != null) {
      sql.append(" and w.ultimo_atendente_id=:atendenteId");
    }

    if (etapa != null) {
      sql.append(" and w.etapa=:etapa");
    }

    Query query = manager.createNativeQuery(sql.toString(), WhatsAppExportacaoDTO.class);
    // Here inicio becomes midnight at the start of its day and fim passes through
    // DateTimeUtil.getEndOfDay for the inclusive <= bound. A null inicio, fim or estrutura throws
    // NullPointerException here.
    query.setParameter("inicio", inicio.atStartOfDay());
    query.setParameter("fim", DateTimeUtil.getEndOfDay(fim));
    query.setParameter("estruturaId", estrutura.getId());

    if (cnpjs != null && !cnpjs.isEmpty()) {
      query.setParameter("cnpjs", cnpjs);
    }

    if (numeros != null && !numeros.isEmpty()) {
      query.setParameter("numeros", numeros);
    }

    if (atendente != null) {
      query.setParameter("atendenteId", atendente.getId());
    }

    if (etapa != null) {
      // The etapa column is compared with the enum constant's name, so renaming a
      // WhatsAppEtapaEnum constant stops it matching stored values.
      query.setParameter("etapa", etapa.name());
    }

    return query.getResultList();
  }

}
