/*
 * Builds native SQL over producao_painel_resumo for the panel's charts, summaries, detail and
 * export. Each query starts with the hierarchy filter, then setQuery appends fila, grupo and
 * optional equipe filters from the ProducaoPainelBox, and setSqlData appends a date window from
 * mesAno. The query methods then add their own grouping. setParameters must run after the query is
 * created and must bind exactly the placeholders setQuery appended.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelDetalhamentoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelResumoDTO;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelResumo;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class ProducaoPainelResumoRepositoryImpl implements ProducaoPainelResumoRepositoryQuery{

	/**
	 * Container-injected EntityManager used to create every native query here.
	 */
	@PersistenceContext
	private EntityManager manager;
	
	/**
	 * Sums quantidade and valor per grupo for the selected month only.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumoDTO> getGraficoGrupo(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {

		StringBuilder sql=new StringBuilder();

		// Grouped rows have no id of their own, so each gets one from MySQL's uuid_short() to fill
		// the DTO's id.
		sql.append("select (select uuid_short()) as id,grupo nome,sum(quantidade) quantidade,sum(valor) valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo\n");
		sql.append(" where producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);

		// The clauses that setQuery and setSqlData append both start with " and", so they must
		// follow the WHERE and come before the group by.
		setSqlData(sql,mesAno,0);
		
		sql.append(" group by producao_painel_resumo.grupo order by grupo");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);

		setParameters(query, box, hierarquia);
		
		return query.getResultList();
	
	}

	/**
	 * Sums quantidade and valor per fila for the selected month only.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumoDTO> getGraficoFila(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {

		StringBuilder sql=new StringBuilder();

		sql.append("select (select uuid_short()) as id,fila nome,sum(quantidade) quantidade,sum(valor) valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo\n");
		sql.append(" where producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);

		setSqlData(sql,mesAno,0);
		
		sql.append(" group by producao_painel_resumo.fila order by fila");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);

		setParameters(query, box, hierarquia);
		
		return query.getResultList();
		
	}

	/**
	 * Sums per mes_ano over thirteen months: minus 12 makes 032024 cover 2023-03-01 up to but not
	 * including 2024-04-01.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumoDTO> getGraficoAnual(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {
		
		StringBuilder sql=new StringBuilder();

		sql.append("select (select uuid_short()) as id,mes_ano nome,sum(quantidade) quantidade,sum(valor) valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo\n");
		sql.append(" where producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);

		setSqlData(sql,mesAno,12);
		
		sql.append(" group by mes_ano order by mes_ano");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);

		setParameters(query, box, hierarquia);
		
		return query.getResultList();
		
	}

	/**
	 * Sums per month over the selected month and the two before it, with an empty nome.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumoDTO> getResumo(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {

		StringBuilder sql=new StringBuilder();

		sql.append("select (select uuid_short()) as id,'' nome,sum(quantidade) quantidade,sum(valor) valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo\n");
		sql.append(" where producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);

		setSqlData(sql,mesAno,2);

		sql.append(" group by mes_ano order by mes_ano");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);

		setParameters(query, box, hierarquia);
		
		return query.getResultList();
		
	}

	/**
	 * Joins to usuario to keep only rows whose user has vendedor=1, then ranks each
	 * estrutura_usuario by summed valor, highest first, for the selected month.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumoDTO> getRanking(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {
		
		StringBuilder sql=new StringBuilder();

		sql.append("select (select uuid_short()) as id,'' nome,sum(quantidade) quantidade,sum(valor) valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo,estrutura_usuario,usuario\n");
		sql.append(" WHERE producao_painel_resumo.estrutura_usuario_id=estrutura_usuario.id and estrutura_usuario.usuario_id=usuario.id and usuario.vendedor=1");
		sql.append(" AND producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		// The order of setSqlData and setQuery differs from the other methods, which is harmless
		// because both only append AND clauses.
		setSqlData(sql,mesAno,0);
		
		setQuery(sql,box);

		sql.append(" group by estrutura_usuario_id order by valor desc");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);
		
		setParameters(query, box, hierarquia);

		return query.getResultList();
	}

	/**
	 * Counts rows per month and vendedor user over three months; valor is fixed at 0.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumoDTO> getByConsultor(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {
		
		StringBuilder sql=new StringBuilder();

		sql.append("select (select uuid_short()) as id,'' nome,count(*) quantidade , 0 valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo,estrutura_usuario,usuario\n");
		sql.append(" WHERE producao_painel_resumo.estrutura_usuario_id=estrutura_usuario.id and estrutura_usuario.usuario_id=usuario.id and usuario.vendedor=1");
		sql.append(" AND producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");
		
		setQuery(sql,box);
		
		setSqlData(sql,mesAno,2);
		
		sql.append(" group by mes_ano,estrutura_usuario_id order by mes_ano");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);
		
		setParameters(query, box, hierarquia);
		
		return query.getResultList();		
		
	}

	/**
	 * Counts rows per month and cpf_cnpj over three months, so each client gives one row per month
	 * with its record count in quantidade.
	 */
	@Override

	@Transactional(readOnly = true)

	public List<ProducaoPainelResumoDTO> getByCnpj(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {
		
		StringBuilder sql=new StringBuilder();

		sql.append("select (select uuid_short()) as id,'' nome,count(*) quantidade , 0 valor ,mes_ano,login_usuario");
		sql.append(" from producao_painel_resumo\n");
		sql.append(" WHERE producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);
		
		setSqlData(sql,mesAno,2);
		
		sql.append(" group by mes_ano,cpf_cnpj order by mes_ano");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumoDTO.class);
		
		setParameters(query, box, hierarquia);
		
		return query.getResultList();		
		
	}

	/**
	 * One row per pedido_id with summed valor and quantidade, newest data_atualizacao first. The
	 * other non-aggregated columns come from a row in the group, which MySQL allows.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelDetalhamentoDTO> getDetalhamento(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {
		
		StringBuilder sql=new StringBuilder();

		sql.append("select id,numero,cpf_cnpj,nome_cliente,login_usuario,fila,sum(valor) valor,sum(quantidade) quantidade");
		sql.append(" from producao_painel_resumo where producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);
		
		setSqlData(sql,mesAno,2);

		sql.append(" group by pedido_id order by data_atualizacao desc");

		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelDetalhamentoDTO.class);
		
		setParameters(query, box, hierarquia);
		
		return query.getResultList();	
		
	}

	/**
	 * Returns whole ProducaoPainelResumo entities over three months with no grouping or ORDER BY.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<ProducaoPainelResumo> getExportacao(EstruturaUsuario eu, ProducaoPainelBox box, Set<Long> hierarquia,String mesAno) {
		
		StringBuilder sql=new StringBuilder();

		sql.append("select * from producao_painel_resumo where producao_painel_resumo.estrutura_usuario_id in :hierarquia\n");

		setQuery(sql,box);
		
		setSqlData(sql,mesAno,2);
		
		Query query = manager.createNativeQuery(sql.toString(), ProducaoPainelResumo.class);
		
		setParameters(query, box, hierarquia);
		
		return query.getResultList();
	}

	/**
	 * filas and grupos are always bound because setQuery always appends them; equipes is bound
	 * under the same condition that appends it, and the two conditions must stay identical, or
	 * binding fails on a missing parameter.
	 */
	private void setParameters(Query query, ProducaoPainelBox box, Set<Long> hierarquia) {

		query.setParameter("hierarquia",hierarquia);

		query.setParameter("filas",box.getFilas());

		query.setParameter("grupos",box.getGrupos());

		if(box.getEquipes()!=null &&!box.getEquipes().isEmpty())query.setParameter("equipes",box.getEquipes());
		
	}

	/**
	 * MySQL's find_in_set checks the column against a comma-separated list. A null or false
	 * naoContem flag keeps the rows that are in the list, and true keeps those that are not. If
	 * the list is NULL, find_in_set returns NULL and no row passes either form.
	 */
	private void setQuery(StringBuilder sql, ProducaoPainelBox box) {
		
		if(box.getNaoContemFilas()!=null&&box.getNaoContemFilas())sql.append(" and not find_in_set(producao_painel_resumo.producao_colunas_id,:filas)");
		else sql.append(" and find_in_set(producao_painel_resumo.producao_colunas_id,:filas)");
		
		if(box.getNaoContemGrupos()!=null&&box.getNaoContemGrupos())sql.append(" and not find_in_set(producao_painel_resumo.producao_linhas_id,:grupos)");
		else sql.append(" and find_in_set(producao_painel_resumo.producao_linhas_id,:grupos)");
		
		if(box.getEquipes()!=null &&!box.getEquipes().isEmpty())sql.append(" and find_in_set(producao_painel_resumo.equipe_id,:equipes)");
		
	}

	// mesAno no formato MMyyyy: filtra de "minus" meses antes do mes informado ate o ultimo dia dele
	private void setSqlData(StringBuilder sql,String mesAno,Integer minus ) {

		// mesAno must be at least six characters of digits in MMyyyy form. 032024 gives
		// 2024-03-01, and a shorter or non-numeric value, or a month outside 1 to 12, throws.
		LocalDate dataAtual=LocalDate.of(Integer.parseInt(mesAno.substring(2,6)),Integer.parseInt(mesAno.substring(0,2)),1);
		
		// LocalDate prints in ISO yyyy-MM-dd, so with minus 2 and 032024 the window is >=
		// '2024-01-01' and < '2024-04-01', which is three whole months.
		sql.append(" and producao_painel_resumo.data_atualizacao >='").append(dataAtual.minusMonths(minus)).append("'");
		sql.append(" and producao_painel_resumo.data_atualizacao <'").append(dataAtual.plusMonths(1)).append("'");
		
	}
	
}
