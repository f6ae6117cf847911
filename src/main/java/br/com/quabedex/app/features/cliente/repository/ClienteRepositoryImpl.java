/*
 * Builds and runs native SQL against the cliente tables: a filtered, paged client list and its
 * count, tag matching for triggers, bulk tag edits, and exports of responsibles and contact
 * persons. filterCliente and countCliente share getQuery. getQuery first decides from the user's
 * profile and roles whether results are limited to the user's hierarchy. It then appends SQL
 * clauses and binds their parameters in two matching passes over the same ClienteFilter. Every
 * query is restricted to one estrutura id, and the hierarchy service supplies the estrutura
 * usuario ids a restricted user may see.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cliente.model.ClienteClassificacao;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteFilter;
import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.cliente.model.ClienteLastOrderDTO;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavelDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;
import br.com.quabedex.app.features.pessoa.model.PessoaDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

public class ClienteRepositoryImpl implements ClienteRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Container-managed EntityManager; every query here is native SQL created through it.
	 */
	@PersistenceContext
	private EntityManager manager;
	/**
	 * Supplies the set of ids bound to :hierarquia when results are limited to the user's
	 * portfolio or to teams.
	 */
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	@Override
	@Transactional(readOnly = true)
	public Set<ClienteDTO> filterCliente(ClienteFilter filter, EstruturaUsuario eu, Pageable pageable) {
		Query query = getQuery(filter, eu, pageable, false);
		Set<ClienteDTO> retorno = new HashSet<>();
		for (Object item : query.getResultList()) {
			retorno.add((ClienteDTO) item);
		}
		return retorno;
	}

	@Override
	@Transactional(readOnly = true)
	public long countCliente(ClienteFilter filter, EstruturaUsuario eu) {
		// A null Pageable with count=true yields a bare select count(*) with no limit clause. The
		// single result is converted to a long through its string form; any exception is logged
		// and reported as 0.
		Query query = getQuery(filter, eu, null, true);
		try {
			return StringUtil.toLong(query.getSingleResult().toString());
		} catch (Exception e) {
			LoggerFactory.getLogger(ClienteRepositoryImpl.class).error(e.getMessage());
			return 0;
		}
	}

	/**
	 * Builds the query shared by list and count. The SQL is assembled first and the parameters are
	 * bound afterwards under the same conditions. Any clause added here needs its matching
	 * setParameter below, and the reverse, or the query fails with an unbound or unknown
	 * parameter.
	 */
	public Query getQuery(ClienteFilter filter, EstruturaUsuario eu, Pageable pageable, boolean count) {
		// onlyMe limits results to clients whose responsible is in the user's hierarchy. Owners
		// and VER_TUDO holders see the whole estrutura, and APENAS_ENCARTEIRADO keeps the limit.
		// Anyone else keeps it unless searching by a document list.
		boolean onlyMe = true;
		if (eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO)) {
			onlyMe = false;
		} else if (eu.haveRole("CLIENTE_CARTEIRA_VER_TUDO")) {
			onlyMe = false;
		} else if (eu.haveRole("CLIENTE_CARTEIRA_APENAS_ENCARTEIRADO")) {
			// Empty statement: this role keeps onlyMe true even when document filters are set.
			;
		} else {
			if (!filter.getDocsFilters().isEmpty()) {
				onlyMe = false;
			}
		}

		StringBuilder sql = new StringBuilder();
		if (count) {
			sql.append(" select count(*) total");
		} else {
			sql.append(
					"select c.id,c.cpf_cnpj,c.nome,c.tags,c.bairro,c.cidade,c.estado ,c.cep,c.logradouro,c.numero,c.complemento");
		}

		// estrutura is a comma join; it is tied to cliente by the c.estrutura_id=e.id condition
		// added below.
		sql.append(" FROM cliente c,estrutura e ");
		if (filter.getDdds() != null && !filter.getDdds().isEmpty()) {
			sql.append(",ddd");
		}

		// needWhere tracks whether WHERE has been written yet. Each responsible or team branch
		// opens it, so the estrutura condition must then start with AND.
		boolean needWhere = true;
		if (onlyMe) {
			needWhere = false;
			// The derived table groups cliente_responsavel by cliente_id, giving at most one row
			// per client, so a client with several responsibles is listed once.
			sql.append(
					" ,(select * from cliente_responsavel where estrutura_usuario_id in :hierarquia group by cliente_id) cr");
			sql.append(" WHERE c.id=cr.cliente_id");
			sql.append(" AND cr.estrutura_usuario_id in :hierarquia ");
		} else if (!filter.getResponsaveis().isEmpty()) {
			needWhere = false;
			sql.append(
					" ,(select * from cliente_responsavel where estrutura_usuario_id in :hierarquia group by cliente_id) cr");
			sql.append(" WHERE c.id=cr.cliente_id");
			sql.append(" AND cr.estrutura_usuario_id in :hierarquia ");
		} else if (!(filter.getEquipes() == null || filter.getEquipes().isEmpty())) {
			// Keeps clients having a responsible whose estrutura usuario belongs to one of the
			// chosen teams, still limited by :hierarquia bound to the user's hierarchy.
			needWhere = false;
			sql.append(
					" ,(select cliente_responsavel.* from cliente_responsavel,estrutura_usuario where cliente_responsavel.estrutura_usuario_id=estrutura_usuario.id AND estrutura_usuario.equipe_id in :equipe group by cliente_id) cr");
			sql.append(" WHERE c.id=cr.cliente_id");
			sql.append(" AND cr.estrutura_usuario_id in :hierarquia ");
		}

		if (needWhere) {
			sql.append(" WHERE c.estrutura_id=e.id");
		} else {
			sql.append(" AND c.estrutura_id=e.id");
		}

		// Links each client to the ddd table by state and city, then keeps those whose area code
		// is in the list.
		if (filter.getDdds() != null && !filter.getDdds().isEmpty()) {
			sql.append(" AND c.estado=ddd.estado and c.cidade=ddd.cidade and ddd.ddd in :ddd");
		}

		sql.append(" AND e.id=:estruturaId");

		// 'Ignorar' skips this filter and 'Com cadastro' requires cadastro_whatsapp = 1. Any other
		// value requires it to be null.
		if (!filter.getTemWhats().equals("Ignorar")) {
			if (filter.getTemWhats().equals("Com cadastro")) {
				sql.append(" and c.cadastro_whatsapp =1");
			} else {
				sql.append(" and c.cadastro_whatsapp is null");
			}
		}

		// A document list replaces the other field filters: only cpf_cnpj IN applies. The ddd,
		// WhatsApp and access conditions still hold.
		if (!filter.getDocsFilters().isEmpty()) {
			sql.append(" AND c.cpf_cnpj IN :cnpjs");
		} else {
			if (filter.getEstado() != null && !filter.getEstado().isEmpty()) {
				sql.append(" AND c.estado=:estado");
			}

			// Prefix match: the bound value is the name plus '%', so 'Jo' finds 'Joana' and
			// 'Jose'.
			if (!filter.getNome().isBlank()) {
				sql.append(" AND c.nome like :nome");
			}

			if (!filter.getBairroFilters().isEmpty()) {
				sql.append(" AND c.bairro in :bairros");
			}

			if (!filter.getCepFilters().isEmpty()) {
				sql.append(" AND c.cep in :ceps");
			}

			// NAO prefixes each term with not and joins the terms with or, and OU joins them with
			// or. A null or any other option joins them with and. Example for tags a,b with NAO:
			// (not find_in_set(:tag0,c.tags) or not find_in_set(:tag1,c.tags)). Placeholders are
			// numbered by position and bound in the same order in the second pass.
			if (!(filter.getTags() == null || filter.getTags().isEmpty())) {
				sql.append(" AND (");
				int ind = 0;

				for (ClienteTag pt : filter.getTags()) {
					if (!(filter.getTagOptionEnum() == null) && filter.getTagOptionEnum().equals(TagOptionEnum.NAO)) {
						sql.append(" not ");
					}

					sql.append("find_in_set(:tag").append(ind).append(",c.tags)");
					// The operator goes only between terms, so the last term gets none.
					if (ind < filter.getTags().size() - 1) {
						if (!(filter.getTagOptionEnum() == null) && (filter.getTagOptionEnum().equals(TagOptionEnum.OU)
								|| filter.getTagOptionEnum().equals(TagOptionEnum.NAO))) {
							sql.append(" or ");
						} else {
							sql.append(" and ");
						}
					}

					ind++;
				}

				sql.append(")");
			}

			if (!filter.getCidadeFilters().isEmpty()) {
				sql.append(" AND c.cidade in :cidade");
			}

			// Any product-side criterion turns on a subquery over cliente_produto. Quantities and
			// values of zero or less count as unset, while dates count whenever they are non-null.
			if (!(filter.getFornecedor() == null || filter.getFornecedor().isEmpty())
					|| !(filter.getProdutos() == null || filter.getProdutos().isEmpty())
					|| !(filter.getQtdInicial() == null || filter.getQtdInicial() <= 0)
					|| !(filter.getQtdFinal() == null || filter.getQtdFinal() <= 0)
					|| !(filter.getValorInicial() == null || filter.getValorInicial().compareTo(BigDecimal.ZERO) <= 0)
					|| !(filter.getValorFinal() == null || filter.getValorFinal().compareTo(BigDecimal.ZERO) <= 0)
					|| !(filter.getAtivacaoInicial() == null) || !(filter.getAtivacaoFinal() == null)
					|| !(filter.getFidelidadeInicial() == null) || !(filter.getFidelidadeFinal() == null)) {
				sql.append(" and c.id in (select cliente_produto.cliente_id from cliente_produto,cliente");
				sql.append(" where cliente_produto.cliente_id=cliente.id");
				// The subquery reuses :estruturaId; one binding of a named parameter fills every
				// occurrence.
				sql.append(" and cliente.estrutura_id=:estruturaId");
				if ((filter.getFornecedor() != null) && !filter.getFornecedor().isEmpty()) {
					sql.append(" and cliente_produto.cliente_fornecedor_id in :fornecedores");
				}

				if (!filter.getProdutos().isEmpty()) {
					sql.append(" and cliente_produto.cliente_produto_cadastro_id in :produtos");
				}

				if (!(filter.getQtdInicial() == null) && filter.getQtdInicial() > 0) {
					sql.append(" and cliente_produto.quantidade>=:qtdeInicial");
				}

				if (!(filter.getQtdFinal() == null) && filter.getQtdFinal() > 0) {
					sql.append(" and cliente_produto.quantidade<=:qtdeFinal");
				}

				if (!(filter.getValorInicial() == null) && filter.getValorInicial().compareTo(BigDecimal.ZERO) > 0) {
					sql.append(" and cliente_produto.valor >=:valorInicial");
				}

				if (!(filter.getValorFinal() == null) && filter.getValorFinal().compareTo(BigDecimal.ZERO) > 0) {
					sql.append(" and cliente_produto.valor <=:valorFinal");
				}

				if (filter.getAtivacaoInicial() != null) {
					sql.append(" and cliente_produto.data_ativacao >=:ativacaoInicial");
				}

				if (filter.getAtivacaoFinal() != null) {
					sql.append(" and cliente_produto.data_ativacao<=:ativacaoFinal");
				}

				if (filter.getFidelidadeInicial() != null) {
					sql.append(" and cliente_produto.data_fidelidade >=:fidelidadeInicial");
				}

				if (filter.getFidelidadeFinal() != null) {
					sql.append(" and cliente_produto.data_fidelidade<=:fidelidadeFinal");
				}

				// Grouping by client id returns each client once even if several of its products
				// match. All criteria must hold on the same cliente_produto row.
				sql.append(" group by cliente_produto.cliente_id )");
			}

			if (!(filter.getClassificacao() == null || filter.getClassificacao().isEmpty())) {
				sql.append(" and c.cliente_classificacao_id in :classificacaoId");
			}

			// A tempo medio bound is added only for positive values; zero means no bound.
			if (!(filter.getTempoMedioInicio() == null) && filter.getTempoMedioInicio() > 0) {
				sql.append(" and c.tempo_medio >=:tempoMedioInicial");
			}

			if (!(filter.getTempoMedioFinal() == null) && filter.getTempoMedioFinal() > 0) {
				sql.append(" and c.tempo_medio <=:tempoMedioFinal");
			}
		}

		// countCliente passes a null pageable, so counts are never limited.
		if (pageable != null) {
			sql.append(" limit :limit offset :offset");
		}

		Query query;
		// List queries map columns to ClienteDTO; the count query stays unmapped so its single
		// scalar can be read.
		if (!count) {
			query = this.manager.createNativeQuery(sql.toString(), ClienteDTO.class);
		} else {
			query = this.manager.createNativeQuery(sql.toString());
		}

		query.setParameter("estruturaId", eu.getEstrutura().getId());
		// Chosen responsibles are bound to :hierarquia even when onlyMe is set, narrowing the join
		// to them. Otherwise the user's hierarchy is bound whenever a join added the placeholder.
		if (!filter.getResponsaveis().isEmpty()) {
			query.setParameter("hierarquia", getResp(filter.getResponsaveis()));
		} else {
			if (onlyMe) {
				query.setParameter("hierarquia", this.hierarquiaService.getHierarquia(eu));
			} else if (!(filter.getEquipes() == null) && !filter.getEquipes().isEmpty()) {
				query.setParameter("hierarquia", this.hierarquiaService.getHierarquia(eu));
				query.setParameter("equipe", getEquipe(filter.getEquipes()));
			}
		}

		if (!(filter.getDdds() == null) && !filter.getDdds().isEmpty()) {
			query.setParameter("ddd", filter.getDdds());
		}

		if (!filter.getDocsFilters().isEmpty()) {
			query.setParameter("cnpjs", filter.getDocsFilters());
		} else {
			if (!(filter.getEstado() == null) && !filter.getEstado().isEmpty()) {
				query.setParameter("estado", filter.getEstado());
			}

			if (!filter.getNome().isBlank()) {
				query.setParameter("nome", filter.getNome() + "%");
			}

			if (!filter.getBairroFilters().isEmpty()) {
				query.setParameter("bairros", filter.getBairroFilters());
			}

			if (!filter.getCepFilters().isEmpty()) {
				query.setParameter("ceps", filter.getCepFilters());
			}

			if (!(filter.getTags() == null || filter.getTags().isEmpty())) {
				int ind = 0;
				for (ClienteTag pt : filter.getTags()) {
					query.setParameter("tag" + ind, pt.getTag());
					ind++;
				}
			}

			if (!filter.getCidadeFilters().isEmpty()) {
				// Cities are matched by name only, so same-named cities in different states both
				// match unless estado is also set.
				query.setParameter("cidade", getCity(filter.getCidadeFilters()));
			}

			// Supplier, product and classification entities are reduced to id lists for their IN
			// clauses.
			if (!(filter.getFornecedor() == null) && !filter.getFornecedor().isEmpty()) {
				List<Long> fornecedores = new ArrayList<>();

				for (ClienteFornecedor cf : filter.getFornecedor()) {
					fornecedores.add(cf.getId());
				}

				query.setParameter("fornecedores", fornecedores);
			}

			if (!(filter.getProdutos() == null) && !filter.getProdutos().isEmpty()) {
				List<Long> produtos = new ArrayList<>();

				for (ClienteProdutoCadastro cf : filter.getProdutos()) {
					produtos.add(cf.getId());
				}

				query.setParameter("produtos", produtos);
			}

			if (!(filter.getQtdInicial() == null) && filter.getQtdInicial() > 0) {
				query.setParameter("qtdeInicial", filter.getQtdInicial());
			}

			if (!(filter.getQtdFinal() == null) && filter.getQtdFinal() > 0) {
				query.setParameter("qtdeFinal", filter.getQtdFinal());
			}

			if (!(filter.getValorInicial() == null) && filter.getValorInicial().compareTo(BigDecimal.ZERO) > 0) {
				query.setParameter("valorInicial", filter.getValorInicial());
			}

			if (!(filter.getValorFinal() == null) && filter.getValorFinal().compareTo(BigDecimal.ZERO) > 0) {
				query.setParameter("valorFinal", filter.getValorFinal());
			}

			if (filter.getAtivacaoInicial() != null) {
				query.setParameter("ativacaoInicial", filter.getAtivacaoInicial());
			}

			if (filter.getAtivacaoFinal() != null) {
				query.setParameter("ativacaoFinal", filter.getAtivacaoFinal());
			}

			if (filter.getFidelidadeInicial() != null) {
				query.setParameter("fidelidadeInicial", filter.getFidelidadeInicial());
			}

			if (filter.getFidelidadeFinal() != null) {
				query.setParameter("fidelidadeFinal", filter.getFidelidadeFinal());
			}

			if (!(filter.getClassificacao() == null || filter.getClassificacao().isEmpty())) {
				List<Long> classificacoes = new ArrayList<>();

				for (ClienteClassificacao cf : filter.getClassificacao()) {
					classificacoes.add(cf.getId());
				}

				query.setParameter("classificacaoId", classificacoes);
			}

			if (!(filter.getTempoMedioInicio() == null) && filter.getTempoMedioInicio() > 0) {
				query.setParameter("tempoMedioInicial", filter.getTempoMedioInicio());
			}

			if (!(filter.getTempoMedioFinal() == null) && filter.getTempoMedioFinal() > 0) {
				query.setParameter("tempoMedioFinal", filter.getTempoMedioFinal());
			}
		}

		// limit is the page size and offset is the start offset, e.g. zero-based page 2 of size 20
		// gives limit 20 offset 40.
		if (!count && pageable != null) {
			query.setParameter("limit", pageable.getPageSize());
			query.setParameter("offset", pageable.getOffset());
		}

		return query;
	}

	@Override
	@Transactional(readOnly = true)
	public List<ClienteLastOrderDTO> getByTriggers(Estrutura estrutura, ClienteTrigger trigger) {
		// The tag string is split on commas as is, with no trimming. A client matches only if
		// every tag is in its tag list: 'vip,novo' yields find_in_set(:tag0,cliente.tags) and
		// find_in_set(:tag1,cliente.tags).
		String[] arrTags = trigger.getTagsCliente().split(",");
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT cliente.id,cliente.tags");
		sql.append(" FROM cliente");
		sql.append(" WHERE estrutura_id=:estruturaId");

		if (arrTags != null && arrTags.length > 0) {
			sql.append(" AND (");
			for (int i = 0; i < arrTags.length; i++) {
				sql.append("find_in_set(:tag").append(i).append(",cliente.tags)");
				if (i < arrTags.length - 1) {
					sql.append(" and ");
				}
			}
			sql.append(")");
		}

		Query query = manager.createNativeQuery(sql.toString(), ClienteLastOrderDTO.class);
		// The estrutura id is read from the trigger's estrutura usuario, not from the estrutura
		// argument.
		query.setParameter("estruturaId", trigger.getEstruturaUsuario().getEstrutura().getId());
		for (int i = 0; i < arrTags.length; i++) {
			query.setParameter("tag" + i, arrTags[i]);
		}

		return query.getResultList();

	}

	/**
	 * Reduces localities to their names; the Set drops repeated names.
	 */
	private Set<String> getCity(Set<CepLocalidade> lcl) {
		Set<String> lista = new HashSet<>();
		for (CepLocalidade cl : lcl) {
			lista.add(cl.getNome());
		}
		return lista;
	}

	/**
	 * Collects team ids for the :equipe parameter.
	 */
	private Set<Long> getEquipe(Set<Equipe> el) {
		Set<Long> lista = new HashSet<>();
		for (Equipe e : el) {
			lista.add(e.getId());
		}
		return lista;
	}

	/**
	 * Collects the estrutura usuario ids of the chosen responsibles for :hierarquia.
	 */
	private Set<Long> getResp(Set<HierarquiaDTO> lh) {
		Set<Long> lista = new HashSet<>();
		for (HierarquiaDTO h : lh) {
			lista.add(h.getEstruturaUsuarioId());
		}
		return lista;
	}

	@Override
	@Transactional
	public void updateListaClienteTags(Estrutura estrutura, ClienteTagsActionEnum action, String tags, Set<Long> ids) {
		StringBuilder sql = new StringBuilder();
		sql.append("update cliente,estrutura set ");
		if (action.equals(ClienteTagsActionEnum.INSERIR)) {
			sql.append("cliente.tags=TAG_CHANGE(tags,:tag,'INSERIR')");
			sql.append(" where not find_in_set(:tag,cliente.tags)");
		} else if (action.equals(ClienteTagsActionEnum.EXCLUIR)) {
			sql.append("cliente.tags=TAG_CHANGE(tags,:tag,'EXCLUIR')");
			sql.append(" where find_in_set(:tag,cliente.tags) ");
		} else if (action.equals(ClienteTagsActionEnum.LIMPAR)) {
			sql.append("cliente.tags=''");
			// 1=1 lets the shared and-clauses below attach the same way for every action.
			sql.append(" where 1=1");
		} else if (action.equals(ClienteTagsActionEnum.SOBREPOR)) {
			sql.append("cliente.tags=:tag");
			sql.append(" where 1=1");
		}
		sql.append(" and cliente.estrutura_id=estrutura.id");
		sql.append(" and estrutura.id=:estruturaId");
		sql.append(" and cliente.id in :ids");
		Query query = manager.createNativeQuery(sql.toString());
		// The LIMPAR SQL has no :tag placeholder, so binding it there would fail.
		if (!action.equals(ClienteTagsActionEnum.LIMPAR)) {
			query.setParameter("tag", tags);
		}
		query.setParameter("estruturaId", estrutura.getId());
		query.setParameter("ids", ids);
		query.executeUpdate();

	}

	@Override
	@Transactional(readOnly = true)
	public List<ClienteResponsavelDTO> getResponsaveis(Estrutura estrutura, Set<ClienteDTO> clientes) {
		Set<Long> listaIds = new HashSet<>();
		for (ClienteDTO dto : clientes) {
			listaIds.add(dto.getId());
		}

		StringBuilder sql = new StringBuilder();
		// uuid_short() gives each row its own id, since a client appears once per responsible.
		// eu.ativo=1 in WHERE drops clients whose responsible links are all inactive or missing.
		sql.append(
				"SELECT (select uuid_short()) as id,c.cpf_cnpj,c.tags tag_cliente,c.nome nome_cliente,u.nome nome_responsavel,u.login login_responsavel,e.nome nome_equipe,u.tags tag_usuario");
		sql.append(" FROM cliente c");
		sql.append(" LEFT JOIN cliente_responsavel cr on (c.id=cr.cliente_id)");
		sql.append(" LEFT JOIN estrutura_usuario eu on (cr.estrutura_usuario_id=eu.id)");
		sql.append(" LEFT JOIN usuario u on (u.id=eu.usuario_id)");
		sql.append(" LEFT JOIN equipe e on (eu.equipe_id=e.id)");
		sql.append(" WHERE c.id in :listaIds and eu.ativo=1");
		sql.append(" AND c.estrutura_id=:estruturaId");

		Query query = manager.createNativeQuery(sql.toString(), ClienteResponsavelDTO.class);
		query.setParameter("listaIds", listaIds);
		query.setParameter("estruturaId", estrutura.getId());

		return query.getResultList();

	}

	@Override
	@Transactional(readOnly = true)
	public List<PessoaDTO> getPessoas(Estrutura estrutura, Set<ClienteDTO> clientes) {
		Set<Long> listaIds = new HashSet<>();
		for (ClienteDTO dto : clientes) {
			listaIds.add(dto.getId());
		}

		StringBuilder sql = new StringBuilder();
		// The inner join on pessoa gives one row per contact person, and clients with none are
		// left out. uuid_short() gives each row a distinct id.
		sql.append(
				"SELECT (select uuid_short()) as id,c.cpf_cnpj,c.nome nome_cliente,p.nome nome_pessoa,p.cpf,p.rg,p.email,p.celular,p.telefone2 telefone,p.nascimento,p.papel");
		sql.append(" FROM cliente c");
		sql.append(" JOIN pessoa p on (c.id=p.cliente_id)");
		sql.append(" WHERE c.id in :listaIds");
		sql.append(" AND c.estrutura_id=:estruturaId");

		Query query = manager.createNativeQuery(sql.toString(), PessoaDTO.class);
		query.setParameter("listaIds", listaIds);
		query.setParameter("estruturaId", estrutura.getId());

		return query.getResultList();
	}

}
