/*
 * Native-SQL implementation of findForBi. Spring Data picks it up through the Impl suffix as the
 * custom fragment of EstruturaRepository and runs it in a read-only transaction.
 */
package br.com.quabedex.app.features.estrutura.repository;

import br.com.quabedex.app.features.estrutura.dto.EstruturaBIDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class EstruturaRepositoryImpl implements EstruturaRepositoryQuery, Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager manager;

    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    @Override
    public List<EstruturaBIDTO> findForBi() {
        final StringBuilder sql = new StringBuilder();
        sql.append("select estrutura.id,estrutura.nome,estrutura_tipo.nome tipo,estrutura.ativo, producao_painel.id painel_id ");
        // The WHERE test on producao_painel.padrao drops estruturas that have no painel row, so
        // only active estruturas with a padrao=1 painel appear, and group by estrutura.id keeps
        // one row for each.
        sql.append(" from estrutura join estrutura_tipo on (estrutura.estrutura_tipo_id=estrutura_tipo.id) left join producao_painel on (estrutura.id=producao_painel.estrutura_id) WHERE producao_painel.padrao=1 and estrutura.ativo=1 group by estrutura.id");
        final Query query = manager.createNativeQuery(sql.toString(), EstruturaBIDTO.class);
        return query.getResultList();
    }

}
