/*
 * Implements the custom invoice query of CobrancaFaturaRepository as native SQL mapped onto
 * CobrancaFaturaEnotasDTO. It lists invoices of active subscriptions that are not CANCELADO and
 * have an enotasId but no linkPdfEnotas yet. The selected columns must line up with the DTO's
 * fields.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaFaturaEnotasDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class CobrancaFaturaRepositoryImpl implements CobrancaFaturaRepositoryQuery, Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager manager;

    @Override
    @Transactional(readOnly = true)
    public List<CobrancaFaturaEnotasDTO> findNotaEmitida() {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT cf.id,cf.enotas_id,cf.link_pdf_enotas ");
        sql.append(" FROM cobranca_fatura cf,cobranca_assinatura ca");
        sql.append(" WHERE cf.cobranca_assinatura_id=ca.id");
        sql.append(" AND ca.ativo=1 and cf.status!='CANCELADO'");
        sql.append(" AND cf.enotas_id is not null and cf.link_pdf_enotas is null");

        // Returns an empty list when no invoice qualifies.
        Query query = manager.createNativeQuery(sql.toString(),CobrancaFaturaEnotasDTO.class);
        return query.getResultList();
    }

}
