/*
 * Native SQL behind NaoPerturbeRepositoryQuery, which Spring Data attaches to
 * NaoPerturbeRepository through the Impl suffix. Rows imported into nao_perturbe_transit are
 * merged into nao_perturbe. Then the transit table is emptied, and every telephone contact that
 * matches a listed number is flagged.
 */
package br.com.quabedex.app.features.naoperturbe.repository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

public class NaoPerturbeRepositoryImpl implements NaoPerturbeRepositoryQuery, Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager manager;

    public NaoPerturbeRepositoryImpl() {
    }

    @Override
    @Transactional
    public void atualizar() {
        // The single builder is cleared before each statement so no text carries over from the
        // previous one.
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);
        // With insert ignore, a row that would cause a duplicate-key error is skipped and does not
        // abort the merge. The date written is the database's current date.
        sql.append("insert ignore into nao_perturbe(numero,data_atualizacao) select numero,current_date() from nao_perturbe_transit");
        Query insertQuery = manager.createNativeQuery(sql.toString());
        insertQuery.executeUpdate();

        sql.setLength(0);
        // Emptying the transit table after the merge means the next import starts from an empty
        // table.
        sql.append("truncate table nao_perturbe_transit");
        Query truncateQuery = manager.createNativeQuery(sql.toString());
        truncateQuery.executeUpdate();

        sql.setLength(0);
        // This multi-table update joins on exact equality, so a contact value is flagged only if
        // it is stored in the same format as the listed number.
        sql.append("update cliente_contato,nao_perturbe set cliente_contato.verificado='NAO_PERTURBE' where cliente_contato.tipo='TELEFONE' and cliente_contato.valor=nao_perturbe.numero");
        Query updateQuery = manager.createNativeQuery(sql.toString());
        updateQuery.executeUpdate();
    }

    @Override
    @Transactional
    public void truncate() {
        // NaoPerturbeService.processar calls this before importing, so the transit table holds
        // only the current run's files.
        StringBuilder sql = new StringBuilder();
        sql.append("truncate table nao_perturbe_transit");
        Query truncateQuery = manager.createNativeQuery(sql.toString());
        truncateQuery.executeUpdate();

    }

}
