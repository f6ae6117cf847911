/*
 * Runs the hand-written subscription queries behind CobrancaAssinaturaRepository. One JPQL builder
 * serves both the paged list and its count, and it adds a clause and a bound parameter only for
 * filters that are set. checarInadimplencia rewrites flags in native SQL in a fixed order: clear
 * inadimplente, set it from overdue open invoices, clear bloqueado, then deactivate linked
 * estrutura rows. The find* methods return totals as CobrancaValorDTO rows built by native MySQL
 * queries, and each row gets a uuid_short() id.
 */
package br.com.quabedex.app.features.cobranca.repository;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaValorDTO;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public class CobrancaAssinaturaRepositoryImpl implements CobrancaAssinaturaRepositoryQuery, Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager manager;

    @Override
    @Transactional(readOnly = true)
    public List<CobrancaAssinatura> filter(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes, boolean divergentes, LocalDate pagamentoIni, LocalDate pagamentoFim, Pageable pageable) {
        // Passing a Pageable puts getQuery in entity mode, which returns full subscriptions
        // ordered with delinquent ones first and limited to one page.
        Query query = getQuery(ativo, nome, cpfCnpj, inadimplentes, divergentes, pagamentoIni, pagamentoFim, pageable);
        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public long count(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes, boolean divergentes, LocalDate pagamentoIni, LocalDate pagamentofim) {
        // A null pageable makes getQuery build the count(*) form; the single result is turned into
        // a long through its string form by StringUtil.toLong.
        Query query = getQuery(ativo, nome, cpfCnpj, inadimplentes, divergentes, pagamentoIni, pagamentofim, null);
        return StringUtil.toLong(query.getSingleResult().toString());
    }

    private Query getQuery(Boolean ativo, String nome, String cpfCnpj, boolean inadimplentes, boolean divergentes, LocalDate pagamentoIni, LocalDate pagamentoFim, Pageable pageable) {
        StringBuilder sql = new StringBuilder();
        // The select clause is the only part that differs between count and list mode, so both
        // modes apply the same filters and the count agrees with the paged rows.
        if (pageable == null) {
            sql.append("SELECT count(*) as total");
        } else {
            sql.append(" SELECT ca ");
        }
        sql.append(" FROM CobrancaAssinatura ca WHERE 1=1");
        if (ativo != null) {
            sql.append(" AND ca.ativo=:ativo");
        }
        // nome is matched as a substring of either nome or listaEmail through one parameter used
        // twice; for "ana" the bound value is "%ana%", so "Mariana" matches.
        if ((nome != null) && (!nome.isEmpty())) {
            sql.append(" AND (ca.nome like :nome or ca.listaEmail like :nome)");
        }
        if ((cpfCnpj != null) && (!cpfCnpj.isEmpty())) {
            sql.append(" AND ca.cpfCnpj =:cpfCnpj");
        }
        // These flags add fixed conditions with no parameter; false means no filtering, not a
        // filter for non-delinquent or non-divergent rows only.
        if (inadimplentes) {
            sql.append(" AND ca.inadimplente=1");
        }
        if (divergentes) {
            sql.append(" AND ca.divergente=1");
        }
        // Both bounds are inclusive and either may be null, which leaves the range on
        // primeiroPagamento open at that end.
        if (pagamentoIni != null) {
            sql.append(" AND ca.primeiroPagamento >=:pagamentoIni");
        }
        if (pagamentoFim != null) {
            sql.append(" AND ca.primeiroPagamento <=:pagamentoFim");
        }

        // The ordering is applied only in list mode; sorting the flag descending puts delinquent
        // subscriptions ahead of the rest across pages.
        if (pageable != null) {
            sql.append(" order by ca.inadimplente desc");
        }

        Query query;
        if (pageable != null) {
            query = manager.createQuery(sql.toString(), CobrancaAssinatura.class);
            // Page n of size s starts at n times s; for page 2 of size 20 the query skips 40 rows
            // and returns at most 20.
            query.setFirstResult((int) pageable.getOffset());
            query.setMaxResults(pageable.getPageSize());
        } else {
            query = manager.createQuery(sql.toString());
        }

        // Each binding repeats the exact test used when its clause was appended, because a bound
        // parameter without its placeholder, or a placeholder left unbound, makes the query fail.
        if (ativo != null) {
            query.setParameter("ativo", ativo);
        }
        if ((nome != null) && (!nome.isEmpty())) {
            query.setParameter("nome", "%" + nome + "%");
        }
        if ((cpfCnpj != null) && (!cpfCnpj.isEmpty())) {
            query.setParameter("cpfCnpj", cpfCnpj);
        }
        if (pagamentoIni != null) {
            query.setParameter("pagamentoIni", pagamentoIni);
        }
        if (pagamentoFim != null) {
            query.setParameter("pagamentoFim", pagamentoFim);
        }
        return query;
    }

    @Override
    @Transactional
    public void checarInadimplencia(String cpfCnpj) {
        // zerar a marca de inadimplência antes de recalcular
        String sqlF = "update cobranca_assinatura set inadimplente=0 ";
        // cpfCnpj must be non-null. An empty string applies the first two updates to every
        // subscription, and any other value restricts them to that cpf_cnpj.
        if (!cpfCnpj.isEmpty()) {
            sqlF = sqlF + " where cpf_cnpj=:cpfCnpj";
        }
        Query query = manager.createNativeQuery(sqlF);
        if (!cpfCnpj.isEmpty()) {
            query.setParameter("cpfCnpj", cpfCnpj);
        }
        // The flags must be cleared first, because the next update only sets them to 1; otherwise
        // a subscription whose overdue invoices were paid would stay marked.
        query.executeUpdate();
        // Marcar inadimplentes
        String sql = "update cobranca_assinatura ca,cobranca_fatura cf set ca.inadimplente=1 where ca.id=cf.cobranca_assinatura_id and cf.status='EM_ABERTO' and cf.data_vencimento<current_date()";
        if (!cpfCnpj.isEmpty()) {
            sql = sql + " and ca.cpf_cnpj=:cpfCnpj";
        }
        // MySQL multi-table UPDATE flags a subscription when at least one of its invoices is
        // EM_ABERTO with data_vencimento before today. An invoice due today does not count yet.
        Query query2 = manager.createNativeQuery(sql);
        if (!cpfCnpj.isEmpty()) {
            query2.setParameter("cpfCnpj", cpfCnpj);
        }
        query2.executeUpdate();

        // Runs over every active, non-delinquent subscription regardless of cpfCnpj. It comes
        // after the flags above are final, so a subscription that stopped being delinquent is
        // unblocked in the same call.
        manager.createNativeQuery("update cobranca_assinatura set bloqueado=0 where inadimplente=0 and ativo=1").executeUpdate();

        // Deactivates each active estrutura linked through estrutura_complemento to an inactive
        // subscription; like the previous step it ignores cpfCnpj.
        manager.createNativeQuery("update estrutura,estrutura_complemento,cobranca_assinatura set estrutura.ativo=0  where estrutura.id=estrutura_complemento.estrutura_id and estrutura_complemento.cobranca_assinatura_id=cobranca_assinatura.id and cobranca_assinatura.ativo=0 and estrutura.ativo=1").executeUpdate();
    }

    @Override
    @Transactional(readOnly = true)
    public CobrancaValorDTO findMensalPago() {
        // Sums valor_pago of invoices paid on or after the first day of the current month,
        // whatever their status and with no upper bound. With no matching rows, SUM yields NULL
        // while count is 0.
        String sql = "select uuid_short() id,sum(valor_pago)valor,count(*) quantidade from cobranca_fatura where data_pagamento >=DATE_FORMAT(NOW() ,'%Y-%m-01')";
        Query query = manager.createNativeQuery(sql, CobrancaValorDTO.class);
        return (CobrancaValorDTO)query.getSingleResult();
    }

    @Override
    @Transactional(readOnly = true)
    public CobrancaValorDTO findMensalAvencer(){
        // Covers open invoices of active, unblocked subscriptions due from today through the last
        // day of the current month, both ends inclusive.
        String sql = "select uuid_short() id,sum(cf.valor)valor,count(*) quantidade from cobranca_fatura cf,cobranca_assinatura ca WHERE cf.cobranca_assinatura_id=ca.id AND ca.bloqueado=0 AND ca.ativo=1 AND cf.status='EM_ABERTO' AND data_vencimento >= current_date() and data_vencimento<=LAST_DAY(now())";
        Query query = manager.createNativeQuery(sql, CobrancaValorDTO.class);
        return (CobrancaValorDTO)query.getSingleResult();
    }

    @Override
    @Transactional(readOnly = true)
    public CobrancaValorDTO findAGerar(){
        String sql = "select uuid_short() id,sum(ca.valor_mensal)valor,count(*) quantidade from cobranca_assinatura ca";
        sql = sql +" WHERE ca.ativo=1 and ca.bloqueado=0";
        // The upper bound is the date DateTimeUtil.getLastDayOfMonth returns for today, minus 8
        // days, inlined as yyyy-MM-dd text. If that date is the 31st, the window ends on the 23rd,
        // and once today reaches the bound the sum covers no rows.
        sql = sql +" AND ca.proximo_vencimento >current_date() and ca.proximo_vencimento <='"+DateTimeUtil.getLastDayOfMonth(LocalDate.now()).minusDays(8)+"'";
        Query query = manager.createNativeQuery(sql, CobrancaValorDTO.class);
        return (CobrancaValorDTO)query.getSingleResult();
    }

    @Override
    @Transactional(readOnly = true)
    public CobrancaValorDTO findFaturasVencidos(){
        // Sums open invoices of active subscriptions with data_vencimento before today into one
        // row; unlike findMensalAvencer, blocked subscriptions are included.
        String sql = "select uuid_short() id,sum(cf.valor)valor,count(*) quantidade from cobranca_fatura cf,cobranca_assinatura ca WHERE cf.cobranca_assinatura_id=ca.id AND ca.ativo=1 AND cf.status='EM_ABERTO' AND data_vencimento <current_date()";
        Query query = manager.createNativeQuery(sql, CobrancaValorDTO.class);
        return (CobrancaValorDTO)query.getSingleResult();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CobrancaValorDTO> findAssinaturasVencidas(){
        // Uses the same filter as findFaturasVencidos but groups by subscription, giving one row
        // per subscription with its overdue total and invoice count. One fixed cpf_cnpj value is
        // left out.
        String sql = "select uuid_short() id,sum(cf.valor)valor,count(*) quantidade from cobranca_fatura cf,cobranca_assinatura ca WHERE cf.cobranca_assinatura_id=ca.id  AND ca.ativo=1 AND cf.status='EM_ABERTO' AND data_vencimento <current_date() AND ca.cpf_cnpj !='12345678000195' group by ca.id";
        // Each row carries its own uuid_short() id for the mapping to CobrancaValorDTO.
        Query query = manager.createNativeQuery(sql, CobrancaValorDTO.class);
        return query.getResultList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<CobrancaValorDTO> findAssinaturasAtivas(){
        // Returns one row per active, unblocked subscription, with quantidade 1 and valor equal to
        // valor_mensal divided by periodo_cobranca_meses; for example, 300 over 3 months yields
        // 100.
        String sql = "select uuid_short() as id, (valor_mensal/periodo_cobranca_meses) as valor,  1 as quantidade from cobranca_assinatura ca WHERE ca.ativo=1 AND ca.bloqueado=0 AND ca.cpf_cnpj !='12345678000195'";
        Query query = manager.createNativeQuery(sql, CobrancaValorDTO.class);
        return query.getResultList();
    }

}
