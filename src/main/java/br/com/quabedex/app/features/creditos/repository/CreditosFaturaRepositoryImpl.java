/*
 * Custom fragment that Spring Data links to `CreditosFaturaRepository` through the `Impl` suffix.
 * It runs a native SQL query in a read-only transaction.
 */
package br.com.quabedex.app.features.creditos.repository;

import br.com.quabedex.app.features.creditos.model.CreditosFaturaDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class CreditosFaturaRepositoryImpl implements CreditosFaturaRepositoryQuery, Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager manager;

    @Override
    @Transactional(readOnly = true)
    public List<CreditosFaturaDTO> findNotaEmitida() {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT cf.id,cf.enotas_id,cf.link_pdf_enotas ");
        sql.append(" FROM creditos_fatura cf");
        // The value 2 is the ordinal of `CANCELADA`, so cancelled invoices are left out.
        sql.append(" WHERE cf.status!=2");
        // Keeps invoices that have an `enotas_id` but no PDF link recorded yet.
        sql.append(" AND cf.enotas_id is not null and cf.link_pdf_enotas is null");
        Query query = manager.createNativeQuery(sql.toString(), CreditosFaturaDTO.class);
        return query.getResultList();
    }

}
