/*
 * Manages production panels: it looks panels up per structure, saves them with defaults, deletes
 * them by name across a structure type, and copies a panel into other structures together with its
 * columns, lines, stage mappings, products and request types. Three asynchronous methods pass
 * their results to a Consumer supplied by the caller instead of returning them: the paged order
 * list for a kanban view, the totals for each line/column pair, and a spreadsheet export uploaded
 * to storage. Data goes from the repositories through in-memory aggregation or cell writing. The
 * only state the service holds is its injected collaborators.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.cep.model.Ddd;
import br.com.quabedex.app.features.cep.repository.DddRepository;
import br.com.quabedex.app.features.claro.CalculoVariacaoRenovacao;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaRepository;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanListenerDTO;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoExportacaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoEtapa;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoItemEtapa;
import br.com.quabedex.app.features.producaopainel.model.ProducaoProdutos;
import br.com.quabedex.app.features.producaopainel.model.ProducaoTipoSolicitacao;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoColunasRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoLinhasRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPedidoEtapaRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPedidoItemEtapaRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoTipoSolicitacaoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProducaoPainelService implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every instance field apart from serialVersionUID is an injected collaborator, so concurrent
	 * asynchronous calls share only these beans and no per-call data.
	 */
	@Autowired
	private ProducaoPainelRepository producaoPainelRepository;
	@Autowired
	private EstruturaRepository estruturaRepository;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoItemEtapaService pedidoItemEtapaService;
	@Autowired
	private ProducaoColunasRepository producaoColunasRepository;
	@Autowired
	private ProducaoLinhasRepository producaoLinhasRepository;
	@Autowired
	private ProducaoPedidoEtapaRepository producaoPedidoEtapaRepository;
	@Autowired
	private ProducaoPedidoItemEtapaRepository producaoPedidoItemEtapaRepository;
	@Autowired
	private ProducaoTipoSolicitacaoRepository producaoTipoSolicitacaoRepository;
	@Autowired
	private ProducaoProdutosService producaoProdutosService;
	@Autowired
	private DddRepository dddRepository;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private EstruturaTipoService ets;
	@Autowired
	private NotificacoesService notificacoesService;

	public Integer countProducaoByPedido(EstruturaUsuario eu, KanbanListenerDTO dto)
	{
		// Only the filter carried by the kanban DTO is used for the count; its page and sort
		// settings are ignored here.
		return this.producaoPainelRepository.countProducaoByPedido(eu, dto.getFilter());
	}

	public List<ProducaoPedidoDTO> getProducaoByFilter(EstruturaUsuario eu, ProducaoPedidoFilter ppf, Pageable pageable)
	{
		// Sort direction is always passed as false on this path, whatever the filter holds.
		return this.producaoPainelRepository.getProducaoByPedido(eu, ppf, false, pageable);
	}

	@Async("asyncKanban")
	public void getProducaoByPedido(EstruturaUsuario eu, KanbanListenerDTO dto, Consumer<KanbanListenerDTO> listener)
	{
		try
		{
			// Renaming the pool thread makes this task identifiable in thread dumps and logs while
			// it runs.
			Thread.currentThread().setName("asyncDefault-get-producao-by-pedido");
			// PageRequest.of takes a zero-based page index, so paginaAtual 0 returns the first 10
			// rows and 2 returns rows 21 to 30; the page size is fixed at 10.
			dto.setLista(this.producaoPainelRepository.getProducaoByPedido(eu, dto.getFilter(), dto.isAsc(),
					PageRequest.of(dto.getPaginaAtual().intValue(), 10)));
			listener.accept(dto);
		}
		catch (Exception e)
		{
			// On any failure the listener still receives the DTO, so the caller is always called
			// back; lista then keeps whatever it held before this call.
			listener.accept(dto);
		}
	}

	public ProducaoPainel getById(Long id)
	{
		// Returns null instead of throwing when no panel has this id.
		return this.producaoPainelRepository.findById(id).orElse(null);
	}

	public List<ProducaoPainel> get(EstruturaUsuario eu)
	{
		// Panels of the user's own structure, ordered by padrao descending.
		return this.producaoPainelRepository.findByEstruturaOrderByPadraoDesc(eu.getEstrutura());
	}

	public List<ProducaoPainel> getByEstrutura(Estrutura estrutura)
	{
		return this.producaoPainelRepository.findByEstruturaOrderByPadraoDesc(estrutura);
	}

	public ProducaoPainel getPadraoByEstrutura(Estrutura estrutura)
	{
		// Returns the first panel of the structure whose padrao flag is true.
		return this.producaoPainelRepository.findFirstByEstruturaAndPadrao(estrutura, true);
	}

	public List<ProducaoPainel> getByNomeContains(EstruturaUsuario eu, String nome, Pageable pageable)
	{
		// A null or empty name means no name filter, so every panel of the structure is paged.
		if ((nome != null) && (!nome.isEmpty()))
		{
			return this.producaoPainelRepository.findByEstruturaAndNomeContains(eu.getEstrutura(), nome, pageable);
		}
		return this.producaoPainelRepository.findByEstrutura(eu.getEstrutura(), pageable);
	}

	public long countByNomeContains(EstruturaUsuario eu, String nome)
	{
		// Applies the same null-or-empty rule as getByNomeContains, so this count matches the
		// pages that method returns.
		if ((nome != null) && (!nome.isEmpty()))
		{
			return this.producaoPainelRepository.countByEstruturaAndNomeContains(eu.getEstrutura(), nome);
		}
		return this.producaoPainelRepository.countByEstrutura(eu.getEstrutura());
	}

	@Transactional
	public void excluirPainel(ProducaoPainel pp, EstruturaUsuario euContext)
	{
		// Matches by the context structure's type and the panel name, not by id, so a same-named
		// panel in every structure of that type is deleted within one transaction.
		List<ProducaoPainel> paineis = this.producaoPainelRepository
				.findByEstruturaEstruturaTipoAndNome(
						euContext.getEstrutura().getEstruturaTipo(),
						pp.getNome());
		for (ProducaoPainel painel : paineis)
		{
			this.producaoPainelRepository.delete(painel);
		}
	}

	@Async("asyncDefault")
	public void duplicarPainel(ProducaoPainel pp, EstruturaUsuario euContext, boolean self, boolean sobrepor)
	{
		// The four-argument form always delegates with a null destination. With self false, that
		// sends the copy to every active structure of the panel's type.
		Thread.currentThread().setName("asyncDefault-duplicar-painel");
		duplicarPainel(pp, euContext, self, sobrepor, null);
	}

	@Async("asyncDefault")
	public void duplicarPainel(ProducaoPainel pp, EstruturaUsuario euContext, boolean self, boolean sobrepor,
			Estrutura destino)
	{
		// Collects one progress line per target structure and any error messages; it becomes the
		// body of the closing notification.
		StringBuilder log = new StringBuilder();

		List<Estrutura> lista;
		if (self)
		{
			// Renames the caller's panel object in place. Existing lookups and the saved copy then
			// use the "Copy " name.
			pp.setNome("Copy " + pp.getNome());
			lista = Arrays.asList(new Estrutura[] { pp.getEstrutura() });
		}
		else
		{
			if (destino != null)
			{
				lista = Arrays.asList(new Estrutura[] { destino });
			}
			else
			{
				// All active structures sharing the source structure's type. The source itself is
				// skipped inside the loop.
				lista = this.estruturaRepository.findByEstruturaTipoIdAndAtivo(pp.getEstrutura().getEstruturaTipo().getId(), true);
			}
		}
		int ind = 0;
		for (Estrutura estrutura : lista)
		{
			try
			{

				// When copying to other structures, the source is skipped. ind counts only
				// processed targets while the total uses lista.size(). With 3 active structures
				// including the source, the log reads "1 de 3 ..." and "2 de 3 ...".
				if ((estrutura.getId().equals(pp.getEstrutura().getId())) && (!self))
				{
					continue;
				}
				ind++;
				log.append(ind).append(" de ").append(lista.size()).append(" ").append(estrutura.getNome()).append("\n");
				boolean inclusao = false;
				List<ProducaoPainel> listaPainelExistente =
						this.producaoPainelRepository.findByEstruturaAndNome(
								estrutura,
								pp.getNome());
				// Two or more panels with this name in the target are ambiguous, so the target is
				// skipped unless sobrepor is set.
				if ((listaPainelExistente.size() > 1) && (!sobrepor))
				{
					continue;
				}
				ProducaoPainel newPp;
				// Exactly one match is updated in place (inclusao stays false). Zero or several
				// matches start a new panel.
				if (listaPainelExistente.size() == 1)
				{
					newPp = listaPainelExistente.get(0);
				}
				else
				{
					inclusao = true;
					newPp = new ProducaoPainel();
				}
				// With sobrepor, only the first existing match is deleted and a fresh panel
				// replaces it. With three duplicates, two remain alongside the new copy.
				if ((sobrepor) && (!listaPainelExistente.isEmpty()))
				{
					this.producaoPainelRepository.delete(listaPainelExistente.get(0));
					newPp = new ProducaoPainel();
					inclusao = true;
				}
				newPp.setDataHoraCriacao(LocalDateTime.now());
				newPp.setEstrutura(estrutura);
				newPp.setNome(pp.getNome());
				// The creation user is taken from the target structure's master user, so
				// salvarPainel keeps it instead of using the caller.
				EstruturaComplemento ec = this.estruturaComplementoService.getComplementos(estrutura);
				newPp.setUsuarioCriacao(ec.getUsuarioMaster());
				newPp.setPadrao(pp.getPadrao());
				// Columns are rebuilt only for new or overwritten panels. An existing panel
				// updated without sobrepor keeps its current columns and their stage mappings.
				if ((sobrepor) || (inclusao))
				{
					Set<ProducaoColunas> producaoColunas = new HashSet();
					for (ProducaoColunas pc : this.producaoColunasRepository.findByProducaoPainel(pp))
					{
						ProducaoColunas novaColuna = new ProducaoColunas();

						novaColuna.setConsiderarData(pc.getConsiderarData());
						novaColuna.setNome(pc.getNome());
						novaColuna.setPosicaoColuna(pc.getPosicaoColuna());
						novaColuna.setProducaoPainel(newPp);
						novaColuna.setNomeBi(pc.getNomeBi());
						novaColuna.setExecutados(pc.getExecutados());

						Set<ProducaoPedidoEtapa> producaoPedidoEtapa = new HashSet();
						for (ProducaoPedidoEtapa ppe : this.producaoPedidoEtapaRepository.findByProducaoColunas(pc))
						{
							ProducaoPedidoEtapa newppe = new ProducaoPedidoEtapa();
							// Order stages belong to each structure, so the target's stage is
							// found by name, origin and type. Columns whose stage has no
							// counterpart in the target lose that mapping silently.
							PedidoEtapa etapaPedidoParceiro =
									this.pedidoEtapaService.getByNome(estrutura, ppe.getPedidoEtapa().getNome(),
											ppe.getPedidoEtapa().getPedidoOrigem(),
											ppe.getPedidoEtapa().getPedidoTipo());
							if (etapaPedidoParceiro == null)
							{
								continue;
							}
							newppe.setPedidoEtapa(etapaPedidoParceiro);
							newppe.setProducaoColunas(novaColuna);

							producaoPedidoEtapa.add(newppe);
						}
						novaColuna.setProducaoPedidoEtapa(producaoPedidoEtapa);

						Set<ProducaoPedidoItemEtapa> producaoPedidoItemEtapa = new HashSet();
						for (ProducaoPedidoItemEtapa ppie : this.producaoPedidoItemEtapaRepository.findByProducaoColunas(pc))
						{
							ProducaoPedidoItemEtapa newppie = new ProducaoPedidoItemEtapa();

							// Item stages are matched by name and origin only; when the target has
							// no match, that mapping is skipped in the same way.
							PedidoItemEtapa etapaPedidoItemParceiro =
									this.pedidoItemEtapaService.getByNome(estrutura,
											ppie.getPedidoItemEtapa().getNome(),
											ppie.getPedidoItemEtapa().getPedidoOrigem());
							if (etapaPedidoItemParceiro == null)
							{
								continue;
							}
							newppie.setPedidoItemEtapa(etapaPedidoItemParceiro);
							newppie.setProducaoColunas(novaColuna);

							producaoPedidoItemEtapa.add(newppie);
						}
						novaColuna.setProducaoPedidoItemEtapa(producaoPedidoItemEtapa);

						producaoColunas.add(novaColuna);
					}
					newPp.setProducaoColunas(producaoColunas);
				}
				Set<ProducaoLinhas> producaoLinhas = new HashSet();
				// Lines are always rewritten. A new panel gets fresh lines; an existing one reuses
				// its line with the same name through getLinha, so the line's identity is kept.
				for (ProducaoLinhas pl : this.producaoLinhasRepository.findByProducaoPainel(pp))
				{
					ProducaoLinhas newpl;
					if (inclusao)
					{
						newpl = new ProducaoLinhas();
					}
					else
					{
						newpl = getLinha(newPp, pl);
					}
					newpl.setNome(pl.getNome());
					newpl.setNomeBi(pl.getNomeBi());
					newpl.setPosicaoLinha(pl.getPosicaoLinha());
					newpl.setProducaoPainel(newPp);

					Set<ProducaoProdutos> producaoProdutos = new HashSet();
					for (ProducaoProdutos prodProd : this.producaoProdutosService.getByProducaoLinhas(pl))
					{
						// Product rows are new entities that point at the same product, because
						// products are shared and not copied per structure.
						ProducaoProdutos newProdProd = new ProducaoProdutos();
						newProdProd.setProducaoLinhas(newpl);
						newProdProd.setProduto(prodProd.getProduto());

						producaoProdutos.add(newProdProd);
					}
					newpl.setProducaoProdutos(producaoProdutos);

					Set<ProducaoTipoSolicitacao> producaoTipoSolicitacao = new HashSet();
					for (ProducaoTipoSolicitacao pts : this.producaoTipoSolicitacaoRepository.findByProducaoLinhas(pl))
					{
						ProducaoTipoSolicitacao newpts = new ProducaoTipoSolicitacao();

						newpts.setPedidoItemSolicitacao(pts.getPedidoItemSolicitacao());
						newpts.setProducaoLinhas(newpl);

						producaoTipoSolicitacao.add(newpts);
					}
					newpl.setProducaoTipoSolicitacao(producaoTipoSolicitacao);

					producaoLinhas.add(newpl);
				}

				newPp.setProducaoLinhas(producaoLinhas);
				// Each target is saved on its own. An exception for one structure is logged and
				// the loop continues with the next.
				salvarPainel(newPp, euContext);
			}
			catch (Exception e)
			{
				log.append("Erro: ").append(e.getMessage());
			}
		}
		// Sent once after all targets are processed, with the accumulated log whether or not any
		// copy failed.
		this.notificacoesService.notify(euContext, "Replicação de painel finalizada", log.toString());
	}

	public void delete(ProducaoPainel producaoPainel)
	{
		this.producaoPainelRepository.delete(producaoPainel);
	}

	@Transactional
	public ProducaoPainel salvarPainel(ProducaoPainel pp, EstruturaUsuario euContext)
	{
		// The name must be non-blank and the column and line sets present before any default is
		// applied.
		ValidationUtil.getInstance()
				.isBlank(pp.getNome(),
						"Nome é obrigatório")
				.isNull(pp.getProducaoColunas(),
						"Colunas não informadas.")
				.isNull(pp.getProducaoLinhas(),
						"Linhas não informadas");
		// Each default applies only when the field is still null, so values set by duplicarPainel
		// or loaded from the database are never overwritten.
		if (pp.getDataHoraCriacao() == null)
		{
			pp.setDataHoraCriacao(LocalDateTime.now());
		}
		if (pp.getUsuarioCriacao() == null)
		{
			pp.setUsuarioCriacao(euContext.getUsuario());
		}
		if (pp.getEstrutura() == null)
		{
			pp.setEstrutura(euContext.getEstrutura());
		}
		return this.producaoPainelRepository.save(pp);
	}

	@Async("asyncDefault")
	public void getDados(ProducaoPainel painel, String dataInicial, String dataFinal,
			ProducaoReturnType prt, HierarquiaDTO usuarioFiltro, Set<Equipe> equipes,
			Set<EstruturaSenhas> senha,
			EstruturaUsuario euContext,
			Boolean ignoraHierarquia,
			Consumer<List<ProducaoDTO>> listener)
	{
		try
		{
			// Only team ids go to the query, so Equipe objects with equal ids count once in the
			// set.
			Set<Long> equipe = new HashSet();
			for (Equipe e : equipes)
			{
				equipe.add(e.getId());
			}
			List<ProducaoDTO> producao =
					this.producaoPainelRepository.getProducao(euContext, painel, dataInicial, dataFinal,
							usuarioFiltro, equipe, senha, prt, ignoraHierarquia);

			// Soma quantidade e valor por par linha/coluna
			HashMap<LinhaColuna, ValorQtde> hm = new HashMap();
			// Rows merge only when their LinhaColuna keys are equal under that class's equals and
			// hashCode. For example, rows (A,B,qty 2,value 10.0) and (A,B,qty 3,value 5.5) become
			// one entry with qty 5 and value 15.5.
			for (ProducaoDTO p : producao)
			{
				LinhaColuna lc = new LinhaColuna();
				lc.setColuna(p.getNomeColuna());
				lc.setLinha(p.getNomeLinha());
				lc.setPosicaoLinha(p.getPosicaoLinha());
				lc.setPosicaoColuna(p.getPosicaoColuna());
				if (hm.containsKey(lc))
				{
					hm.get(lc).setQuantidade(Integer.valueOf(
							hm.get(lc)
									.getQuantidade().intValue()
									+ p.getQuantidade().intValue()));
					hm.get(lc)
							.setValor(hm.get(lc).getValor() + p.getValor());
				}
				else
				{
					ValorQtde valorQtde = new ValorQtde();
					valorQtde.setQuantidade(p.getQuantidade());
					valorQtde.setValor(p.getValor());
					hm.put(lc, valorQtde);
				}
			}
			// Clears the repository result once all rows are aggregated; only the rebuilt list is
			// returned.
			producao.clear();
			List<ProducaoDTO> retorno = new ArrayList();
			for (Map.Entry<LinhaColuna, ValorQtde> entry : hm.entrySet())
			{
				ProducaoDTO p = new ProducaoDTO();
				// Each aggregated row gets a freshly generated id, because no single source row
				// identifies it.
				p.setId(HashUtil.getUUI());
				p.setNomeColuna(entry.getKey().getColuna());
				p.setNomeLinha(entry.getKey().getLinha());
				p.setQuantidade(entry.getValue().getQuantidade());
				p.setPosicaoColuna(entry.getKey().getPosicaoColuna());
				p.setPosicaoLinha(entry.getKey().getPosicaoLinha());
				p.setValor(entry.getValue().getValor());

				retorno.add(p);
			}
			// HashMap iteration order is arbitrary, so the list is sorted. GERAL orders by line
			// then column position; every other return type orders by line then column name.
			if (prt.equals(ProducaoReturnType.GERAL))
			{
				retorno.sort(Comparator.<ProducaoDTO>comparingInt(ProducaoDTO::getPosicaoLinha)
						.thenComparingInt(ProducaoDTO::getPosicaoColuna));
			}
			else
			{
				retorno.sort(Comparator.<ProducaoDTO, String>comparing(ProducaoDTO::getNomeLinha)
						.thenComparing(ProducaoDTO::getNomeColuna));
			}
			listener.accept(retorno);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Being asynchronous, this exception is raised on the executor thread, and the
			// listener is not called.
			throw new BusinessException("Erro ao buscar dados de producao");
		}
	}

	@Async("asyncDefault")
	public void getDadosExportacao(ProducaoPainel painel, String dataInicial, String dataFinal, ProducaoReturnType prt,
			HierarquiaDTO usuarioFiltro, Set<Equipe> equipes, Set<EstruturaSenhas> senha, EstruturaUsuario euContext,
			Boolean ignoraHierarquia,
			Consumer<String> listener)
	{

		InputStream is = null;
		Workbook xls = null;

		try
		{

			Set<Long> equipe = new HashSet();
			for (Equipe e : equipes)
			{
				equipe.add(e.getId());
			}
			// The two null arguments leave those repository filters unset. The other filters match
			// getDados.
			List<ProducaoExportacaoDTO> lista =
					this.producaoPainelRepository.getProducaoExportacao(
							euContext,
							painel,
							dataInicial,
							dataFinal,
							usuarioFiltro,
							equipe,
							senha,
							prt,
							null,
							null,
							ignoraHierarquia);

			String nomeArquivo;
			// The first structure-type check on ets that matches chooses the template; a structure
			// that matches none gets the generic template.
			if (this.ets.isVivo(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoVivo-v10.xlsx";
			}
			else if (this.ets.isClaro(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoClaro-v10.xlsx";
			}
			else if (this.ets.isTim(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoTim-v6.xlsx";
			}
			else if (this.ets.isConsultoria(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoConsultoria-v6.xlsx";
			}
			else if (this.ets.isOi(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoOi-v3.xlsx";
			}
			else if (this.ets.isAlgar(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoAlgar-v3.xlsx";
			}
			else if (this.ets.isTicket(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoTicket-v1.xlsx";
			}
			else if (this.ets.isProvedor(painel.getEstrutura()))
			{
				nomeArquivo = "ExportacaoProducaoProvedor-v3.xlsx";
			}
			else
			{
				nomeArquivo = "ExportacaoProducaoOutros-v6.xlsx";
			}

			is = StorageUtil.getObjectModelo(nomeArquivo);
			// The template workbook from storage supplies the header row and formatting; rows are
			// written into its "Exportacao" sheet.
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");

			CellStyle styleCellDouble = xls.createCellStyle();
			// Index 2 is the POI built-in number format "0.00", used for the monetary and
			// percentage cells below.
			styleCellDouble.setDataFormat((short) 2);

			// Data starts at row 1, leaving row 0 for the template's header.
			int i = 1;
			EstruturaComplemento eComp = this.estruturaComplementoService.getComplementos(painel.getEstrutura());
			for (ProducaoExportacaoDTO ped : lista)
			{
				aba.createRow(i);
				// Cells are written in sequence via ++col, and several column groups depend on the
				// structure type. Any added or removed cell shifts every later column, so the
				// template header must follow the same order.
				int col = 0;
				aba.getRow(i)
						.createCell(col)
						.setCellValue(ped.getNomeLinha());

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(ped.getNomeColuna());

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNumeroPedido()));

				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					// Takes the first non-empty value of linked order number, quotation and
					// simulation number. The cell is written even when all three are empty, which
					// keeps later columns aligned.
					String psc = "";
					if ((ped.getNumeroPedidoVinculado() != null) && (!ped.getNumeroPedidoVinculado().isEmpty()))
					{
						psc = ped.getNumeroPedidoVinculado();
					}
					else if ((ped.getCotacao() != null) && (!ped.getCotacao().isEmpty()))
					{
						psc = ped.getCotacao();
					}
					else if ((ped.getNumeroSimulacao() != null) && (!ped.getNumeroSimulacao().isEmpty()))
					{
						psc = ped.getNumeroSimulacao();
					}
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(psc);
				}
				if (this.ets.isVivo(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getCotacao()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNumeroPedidoOrigem()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getCodigoPortabilidade()));
				}
				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getLoginOperadora()));
				}

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeCliente()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getCpfCnpj()));

				// After trimming, only a document exactly 14 characters long counts as "PJ". A
				// null value becomes "" and is labelled "PF".
				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getCpfCnpj()).length() == 14 ? "PJ" : "PF");

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getCidade()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getEstado()));
				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getDDD(ped));
				}

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeUsuario()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getUsuarioTags()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeUsuarioAdm()));
				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNomeConsultorOperadora()));
				}

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeEquipe()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeEtapa()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getCategoriaAtividade()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getSubCategoriaAtividade()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getDate(ped.getDataCadastro()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getDateTime(ped.getDataHoraAtualizacao()));

				aba.getRow(i)
						.createCell(++col)
						.setCellValue(PedidoItemSolicitacao.getStaticName(ped.getPedidoItemSolicitacaoId()));

				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getTipoNegociacao()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNotasFiscais()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getRevisao()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getAtividades()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getItem()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNumeroTelefoneItem()));
				}
				if (this.ets.isVivo(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNumeroProvisorio()));
				}
				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeEtapaItem()));
				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getDate(ped.getDataPortabilidade()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getOperadoraCedente()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNomeCedente()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getCpfCnpjCedente()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getTelefoneCedente()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getEmailCedente()));
				}
				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getField(ped.getNomeProduto()));
				// Ticket-type exports write item phone, unit value, discount, quantity and value.
				// All others write value then quantity. Either way a row whose somaQuantidade is
				// false shows quantity 0.
				if (this.ets.isTicket(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNumeroTelefoneItem()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(ped.getValorUnitario().doubleValue());
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(ped.getValorDesconto().doubleValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(ped.getSomaQuantidade().booleanValue() ? ped.getQuantidade().intValue() : 0.0D);

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(ped.getValor().doubleValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);
				}
				else
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(ped.getValor().doubleValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(ped.getSomaQuantidade().booleanValue() ? ped.getQuantidade().intValue() : 0.0D);
				}
				aba.getRow(i)
						.createCell(++col)
						.setCellValue(getDate(ped.getDataReferencia()));
				if (this.ets.isTelefonia(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getNomeOrigem()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getDate(ped.getDataInstalacao()));
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getPeriodo()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getCidadeInstalacao()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getEstadoInstalacao()));
				}
				if (this.ets.isVivo(painel.getEstrutura()))
				{
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getRpon()));

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getInstancia()));
				}
				// getField turns a null tag string into "", and splitting "" gives one empty
				// element, so at least one tag cell is always written. "a,b" yields two cells.
				String[] arrTag =
						getField(ped.getTags())
								.split(",");
				if (this.ets.isClaro(painel.getEstrutura()))
				{
					// Percentages are truncated to their integer part, yet they take the "0.00"
					// style; a null percentage is written as 0.
					aba.getRow(i)
							.createCell(++col)
							.setCellValue((ped.getPercentualDesconto() == null) ? 0.0D : ped.getPercentualDesconto().intValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);

					Double variacao = CalculoVariacaoRenovacao.calcular(
							ped.getValorUnitario() == null ? null : Double.valueOf(ped.getValorUnitario().doubleValue()),
							ped.getValorBaseAtual() == null ? null : Double.valueOf(ped.getValorBaseAtual().doubleValue()),
							ped.getValorAgregado() == null ? null : Double.valueOf(ped.getValorAgregado().doubleValue()), eComp);
					// A null result from the renewal variation calculation is written as 0.
					if (variacao == null)
					{
						variacao = Double.valueOf(0.0D);
					}
					aba.getRow(i)
							.createCell(++col)
							.setCellValue(variacao.doubleValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);

					aba.getRow(i)
							.createCell(++col)
							.setCellValue((ped.getValorBaseAtual() == null) ? 0.0D : ped.getValorBaseAtual().doubleValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);

					aba.getRow(i)
							.createCell(++col)
							.setCellValue((ped.getValorAgregado() == null) ? 0.0D : ped.getValorAgregado().doubleValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);

					aba.getRow(i)
							.createCell(++col)
							.setCellValue((ped.getPercentualTroca() == null) ? 0.0D : ped.getPercentualTroca().intValue());
					aba.getRow(i)
							.getCell(col)
							.setCellStyle(styleCellDouble);

					aba.getRow(i)
							.createCell(++col)
							.setCellValue(getField(ped.getClusterOrigem()));

					// Three-state cell: null gives an empty cell, true gives "SIM", false gives
					// "NÃO".
					aba.getRow(i)
							.createCell(++col)
							.setCellValue((ped.getAparelhoCartaoCredito() == null) ? "" : ped.getAparelhoCartaoCredito().booleanValue() ? "SIM" : "NÃO");

					for (int t = 0; t < arrTag.length; t++)
					{
						aba.getRow(i)
								.createCell(++col)
								.setCellValue(arrTag[t]);
					}
				}
				else
				{
					for (int t = 0; t < arrTag.length; t++)
					{
						aba.getRow(i)
								.createCell(++col)
								.setCellValue(arrTag[t]);
					}
				}
				i++;
			}
			// The upload is stored under a random name with the xlsx MIME type, and the listener
			// receives the identifier that the upload returns.
			String hashFile = HashUtil.getUUI() + ".xlsx";

			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);

			String hash = StorageUtil.uploadObjectInputStream(
					hashFile,
					ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(),
					isOutput);
			listener.accept(hash);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BusinessException("Erro ao buscar dados de producao");
		}

		finally
		{
			// Close errors are swallowed so cleanup never replaces the result or the exception of
			// the try block.
			try
			{
				if (xls != null)
				{
					xls.close();
				}
				is.close();
				xls = null;
				is.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Maps null to "" and trims surrounding spaces, so every text cell and the PJ/PF length check
	 * see trimmed text.
	 */
	private String getField(String field)
	{
		if (field == null)
		{
			return "";
		}
		return field.trim();
	}

	private String getDate(LocalDate dataBanco)
	{
		// Dates use the Brazilian pattern defined in FormatDate; null gives an empty cell.
		return dataBanco == null ? "" : dataBanco.format(FormatDate.DATE_BR.toDTF());
	}

	private String getDateTime(LocalDateTime dataHoraBanco)
	{
		return dataHoraBanco == null ? "" : dataHoraBanco.format(FormatDate.DATETIME_BR.toDTF());
	}

	private String getDDD(ProducaoExportacaoDTO ped)
	{
		// A DDD that is null, empty or "0" is looked up from the order's state and city. The
		// stored value is returned when the lookup finds nothing or a DDD that does not convert to
		// a positive number, so the original null, "" or "0" can still be written.
		if ((ped.getDdd() == null) || (ped.getDdd().isEmpty()) || (ped.getDdd().equals("0")))
		{
			Ddd ddd = this.dddRepository.findFirstByEstadoAndCidade(ped.getEstado(), ped.getCidade());
			if ((ddd != null) && (br.com.quabedex.commons.StringUtil.toInt(ddd.getDdd()) > 0))
			{
				return ddd.getDdd().toString();
			}
		}
		return ped.getDdd();
	}

	/**
	 * Reloads the target panel's saved lines and returns the first one whose name equals the
	 * source line's name. With no match, or no saved lines, it returns a new unsaved line.
	 */
	private ProducaoLinhas getLinha(ProducaoPainel newPp, ProducaoLinhas pl)
	{
		List<ProducaoLinhas> linhas = this.producaoLinhasRepository.findByProducaoPainel(newPp);
		if ((linhas != null) && (!linhas.isEmpty()))
		{
			for (ProducaoLinhas linha : linhas)
			{
				if (pl.getNome().equals(linha.getNome()))
				{
					return linha;
				}
			}
			return new ProducaoLinhas();
		}
		return new ProducaoLinhas();
	}
}
