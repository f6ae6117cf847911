/*
 * Imports carrier order records (each VivoPedidoDTO with its line items) into Pedido orders,
 * either updating a matching order or creating a new one. gravar drives the batch: it finds a
 * match with getPedido or getPedidoMvp, decides whether the record changed, and calls
 * createAndUpdate. createAndUpdate first moves the quoted order and any linked origin orders to
 * the new status, then fills and saves the order itself, rebuilding its items through createItens
 * and outrosItens except for VIVO_MVP imports. getSolicitacao and getNomeProduto derive the
 * request type and product name exactly as createItens does, so gravar's comparisons line up with
 * stored items. Match notes and per-record errors are gathered into the returned text log.
 */
package br.com.quabedex.app.features.importacoes.service;

import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.importacoes.dto.VivoPedidoDTO;
import br.com.quabedex.app.features.importacoes.dto.VivoPedidoItemDTO;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.model.PedidoTipoNegociacaoEnum;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoDeleteService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportacaoPersistService implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Names of PedidoItemSolicitacao rows looked up per structure type by
	 * getTipoSolicitacaoByNome; they must match the stored names exactly, accents and spaces
	 * included.
	 */
	private final String NOVO = "NOVO";
	private final String PORTADO = "PORTADO";
	private final String MIGRACAO = "MIGRACAO";
	private final String TROCA = "TROCA";
	private final String RENOVACAO = "RENOVACAO";
	private final String MIGRACAO_PP = "MIGRACAO PP";
	private final String TT = "TT";
	private final String MIGRACAO_TROCA = "MIGRACAO + TROCA";
	private final String ATIVACAO_SERVICO = "ATIVAÇÃO DE SERVIÇO";

	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoOrigemService origemService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private PedidoItemEtapaService pedidoItemEtapaService;
	@Autowired
	private ProdutoService produtoService;
	@Autowired
	private ProdutoCategoriaService produtoCategoriaService;
	@Autowired
	private PedidoItemSolicitacaoRepository pedidoItemSolicitacaoRepository;
	@Autowired
	private PedidoItemService pedidoItemService;
	@Autowired
	private PedidoDeleteService pedidoDeleteService;

	/**
	 * Returns the accumulated log. Each record is handled inside its own try, so one failing
	 * record is logged and the rest still run. With forcar set, change detection is skipped and
	 * every matched record is rewritten.
	 */
	public String gravar(Set<VivoPedidoDTO> lista, EstruturaUsuario eu, EstruturaUsuario master, boolean forcar,
			ImportacoesTipoEnum tipo) {
		StringBuilder log = new StringBuilder();

		// Resolved once for the whole batch from the import type, e.g. VIVO_FIXA gives the origin
		// named "SMARTVENDAS".
		PedidoOrigem origemVivocorp = origemService.getOrigemByNome(master.getEstrutura().getEstruturaTipo(),
				getNomeOrigem(tipo));
		for (VivoPedidoDTO d : lista) {
			try {
				Pedido pedido = null;
				// VIVO_MVP matches through linked, quote and simulation lookups; other types look
				// for an order whose number equals one of those numbers in the user's structure.
				if (pedido == null && tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
					pedido = getPedidoMvp(d, eu, log);
				} else {
					pedido = getPedido(d, eu, log);
				}

				// VIVO_MVP records only update: an unmatched one is skipped, while other types go
				// on to createAndUpdate with null and get a new order.
				if (pedido == null && tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
					continue;
				}

				if (pedido != null && !forcar) {
					// Reference date of the stored order: the carrier timestamp when set,
					// otherwise the last update time.
					LocalDate data = pedido.getDataHoraOperadora() == null
							? pedido.getDataHoraAtualizacao().toLocalDate()
							: pedido.getDataHoraOperadora().toLocalDate();
					// The stage for the incoming status is resolved (created if absent) in the
					// master's structure with the order's own origin and type, so its id can be
					// compared with the current stage.
					PedidoEtapa pedidoEtapa = pedidoEtapaService.getAndCreate(master.getEstrutura(), d.getStatus(),
							pedido.getPedidoOrigem(), pedido.getPedidoTipo());
					// Items are compared only when the record is not newer and the stage is
					// unchanged; a missing record date counts as today, so an order last stamped
					// yesterday is always rewritten through the else branch.
					if (!(d.getDataAtualizacao() == null ? LocalDate.now() : d.getDataAtualizacao()).isAfter(data)
							&& pedido.getPedidoEtapa().getId().equals(pedidoEtapa.getId())) {
						Set<PedidoItem> itens = pedidoService.getItens(pedido);
						// A different item count means lines were added or removed, so the whole
						// order is rewritten.
						if (itens.size() != d.getItens().size()) {
							createAndUpdate(master, pedido, d, pedidoEtapa, origemVivocorp, tipo);
						} else {
							// With equal counts, one stored item whose incoming line has the same
							// number and product name but a different line status is enough; the
							// break stops the order from being saved again for later items.
							for (PedidoItem item : itens) {
								boolean atualizar = false;
								for (VivoPedidoItemDTO itemDto : d.getItens()) {
									// A null stored number is treated as empty, so it matches only
									// an incoming line with an empty number.
									String numero = item.getNumero() == null ? "" : item.getNumero();
									if (numero.equals(itemDto.getNumeroLinha())
											&& item.getProduto().getNome().equals(
													getNomeProduto(pedido.getEstruturaUsuario().getEstrutura(), itemDto))
											&& !item.getPedidoItemEtapa().getNome().equals(itemDto.getStatusLinha())) {
										atualizar = true;
										break;
									}
								}
								if (atualizar) {
									createAndUpdate(master, pedido, d, pedidoEtapa, origemVivocorp, tipo);
									break;
								}
							}
						}
					} else {
						createAndUpdate(master, pedido, d, pedidoEtapa, origemVivocorp, tipo);
					}
				} else {
					// Unmatched non-MVP records and forced records pass no stage, so
					// createAndUpdate resolves it itself with the COMERCIAL type.
					createAndUpdate(master, pedido, d, null, origemVivocorp, tipo);
				}
			} catch (Exception e) {
				log.append(" Erro: ").append(e.getMessage()).append("\n");
			}
		}
		return log.toString();

	}

	/**
	 * Steps run in a fixed order: move the quoted order, sync origin orders (non-MVP only), stop
	 * if this order's stage is not syncable, then fill and save this order. pedidoEtapa may be
	 * null and pedido may be null or unsaved.
	 */
	private void createAndUpdate(EstruturaUsuario master, Pedido pedido, VivoPedidoDTO dto,
			PedidoEtapa pedidoEtapa, PedidoOrigem origemVivocorp, ImportacoesTipoEnum tipo) {

		if (pedido == null) {
			pedido = new Pedido();
		}

		// coloca a cotação correspondente na etapa ORDEM COLOCADA
		if (pedido.getNumeroPedidoVinculado() == null && !dto.getNumero().equals(dto.getCotacao())) {
			// Runs only while the order has no linked number and the record number differs from
			// its quote number. The upper-case compare keeps an order already in ORDEM COLOCADA
			// from being saved again.
			Pedido cotacao = pedidoService.getByNumeroAndEstrutura(dto.getCotacao(), master.getEstrutura());
			if (cotacao != null && !cotacao.getPedidoEtapa().getNome().toUpperCase().equals("ORDEM COLOCADA")) {
				cotacao.setPedidoEtapa(pedidoEtapaService.getAndCreate(master.getEstrutura(), "Ordem colocada",
						origemVivocorp, PedidoTipoEnum.COMERCIAL));
				pedidoService.salvar(cotacao, "Atualizado para ORDEM COLOCADA", master, false);
			}
		}

		// atualiza o status de todas as vendas originadas
		List<Pedido> origem = new ArrayList<>();
		// Origin orders are those already linked to this record number, else the order holding
		// this quote, else the one holding this simulation; VIVO_MVP skips the block, leaving the
		// list empty.
		if (!tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
			origem = pedidoService.getByNumeroVinculado(master.getEstrutura(), dto.getNumero());
			if (origem.size() <= 0 && !dto.getCotacao().isEmpty()) {
				Pedido cotacao = pedidoService.getPedidoByNumeroCotacao(master, dto.getCotacao());
				if (cotacao != null) {
					origem.add(cotacao);
				}
			}
			if (origem.size() <= 0 && !dto.getNumeroSimulacao().isEmpty()) {
				Pedido simula = pedidoService.getPedidoByNumeroSimulacao(master, dto.getNumeroSimulacao());
				if (simula != null) {
					origem.add(simula);
				}
			}
			if (origem.size() <= 0 && !dto.getNumero().isEmpty()) {
				origem.addAll(pedidoService.getByNumeroVinculado(master.getEstrutura(), dto.getNumero()));
			}

			// Each origin in a syncable stage takes the record status, resolved in the origin's
			// own structure with its own origin and type.
			for (Pedido ori : origem) {
				if (!ori.getPedidoEtapa().isSincronizavel()) {
					continue;
				}
				/**
				 * atualiza etapa e numero de pedido salvando log
				 * 
				 **/
				PedidoEtapa etapaOrigem = pedidoEtapaService.getAndCreate(ori.getEstruturaUsuario().getEstrutura(),
						dto.getStatus(), ori.getPedidoOrigem(), ori.getPedidoTipo());
				// Nothing to save when both the stage and the linked number already match.
				if (etapaOrigem.getId().equals(ori.getPedidoEtapa().getId())
						&& dto.getNumero().equals(ori.getNumeroPedidoVinculado())) {
					continue;
				} else {
					String msg = "";
					if (!etapaOrigem.getId().equals(ori.getPedidoEtapa().getId())) {
						msg = "Atualizado de " + ori.getPedidoEtapa().getNome() + " para " + etapaOrigem.getNome();
						ori.setPedidoEtapa(etapaOrigem);
						ori.setDataHoraUltimaMov(LocalDateTime.now());
						// Stages flagged to update the reference date reset the origin's item
						// dates to today.
						if (Boolean.TRUE.equals(etapaOrigem.getAtualizaDataReferencia())) {
							pedidoItemService.updateData(ori.getId(), LocalDate.now());
						}
					}
					ori.setNumeroPedidoVinculado(dto.getNumero());
					// A history message is saved only when the stage changed; a change of linked
					// number alone uses the plain save.
					if (!msg.isEmpty()) {
						pedidoService.salvar(ori, msg, master, false);
					} else {
						pedidoService.salvar(ori);
					}
				}
			}
		}

		/* verifica se a etapa pode ser sincronizada */
		if (pedido.getPedidoEtapa() != null && !pedido.getPedidoEtapa().isSincronizavel()) {
			// The quote and origin orders above are already saved by now; only this order is left
			// as it is.
			return;
		}

		String msg = "";
		// Reuses the stage resolved in gravar; otherwise resolves it in the master's structure
		// with the batch origin and COMERCIAL type.
		pedidoEtapa = pedidoEtapa != null ? pedidoEtapa
				: pedidoEtapaService.getAndCreate(master.getEstrutura(), dto.getStatus(), origemVivocorp,
						PedidoTipoEnum.COMERCIAL);
		// An unsaved order is replaced by a fresh Pedido whose client is found or created from the
		// record's CPF/CNPJ.
		if (pedido.getId() == null) {
			pedido = new Pedido();
			pedido.setCliente(clienteService.getAndCreateCliente(master, dto.getCpfCnpj()));
			pedido.setNumero(dto.getNumero());
			pedido.setPedidoOrigem(origemVivocorp);
			pedido.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
			pedido.setDataCadastro(LocalDate.now());

			msg += "Inserindo pedido";
		} else {
			// Existing VIVO_MVP orders keep their items and only move their reference date to the
			// record date or today when the stage asks for it; other types delete the items, which
			// createItens rebuilds below.
			if (tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
				if (Boolean.TRUE.equals(pedidoEtapa.getAtualizaDataReferencia())) {
					if (dto.getDataAtualizacao() != null) {
						pedidoItemService.updateData(pedido.getId(), dto.getDataAtualizacao());
					} else {
						pedidoItemService.updateData(pedido.getId(), LocalDate.now());
					}
				}
			} else {
				pedidoDeleteService.deleteItens(pedido);
			}
		}

		// Owner, admin, invoices, tags and operator login are copied from the first origin order.
		// Without origins, a new order belongs to the master, NOVO when the CNPJ is fresh and BASE
		// otherwise. This must run before createItens, which reads the owner's structure.
		if (!tipo.equals(ImportacoesTipoEnum.VIVO_MVP) && origem != null && !origem.isEmpty()) {
			pedido.setEstruturaUsuario(origem.get(0).getEstruturaUsuario());
			pedido.setNumeroPedidoOrigem(origem.get(0).getNumero());
			pedido.setEstruturaUsuarioAdm(origem.get(0).getEstruturaUsuarioAdm());
			pedido.setNotasFiscais(origem.get(0).getNotasFiscais());
			pedido.setTipoNegociacao(origem.get(0).getTipoNegociacao());
			pedido.setTags(origem.get(0).getTags());
			pedido.setEstruturaSenhas(origem.get(0).getEstruturaSenhas());
			pedido.setLoginOperadora(origem.get(0).getLoginOperadora());
		} else if (pedido.getId() == null) {
			pedido.setEstruturaUsuario(master);
			pedido.setTipoNegociacao(dto.isCnpjFresh() ? PedidoTipoNegociacaoEnum.NOVO : PedidoTipoNegociacaoEnum.BASE);
		}

		// New orders have no stage yet, so their history message is just "Inserindo pedido".
		if (pedido.getPedidoEtapa() != null && !pedido.getPedidoEtapa().getId().equals(pedidoEtapa.getId())) {
			msg += "Atualizado de " + pedido.getPedidoEtapa().getNome() + " para " + pedidoEtapa.getNome();
			pedido.setDataHoraUltimaMov(LocalDateTime.now());
		}
		pedido.setDataHoraAtualizacao(LocalDateTime.now());
		// The record date at midnight, or now; gravar compares against this on the next import.
		pedido.setDataHoraOperadora((dto.getDataAtualizacao() == null ? LocalDateTime.now()
				: dto.getDataAtualizacao().atStartOfDay()));
		pedido.setNomeConsultorOperadora(dto.getVendedor());
		pedido.setPedidoEtapa(pedidoEtapa);
		// VIVO_MVP sets only the link numbers, ignoring a Vivo corp number equal to the quote
		// number.
		if (tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
			if (dto.getNumeroPedidoVivocorp() != null && !dto.getNumeroPedidoVivocorp().isEmpty() && !dto.getNumeroPedidoVivocorp().equals(dto.getCotacao())) {
				pedido.setNumeroPedidoVinculado(dto.getNumeroPedidoVivocorp());
			}
			if (dto.getCotacao() != null && !dto.getCotacao().isEmpty()) {
				pedido.setCotacao(dto.getCotacao());
			}
			if (dto.getNumeroSimulacao() != null && !dto.getNumeroSimulacao().isEmpty()) {
				pedido.setNumeroSimulacao(dto.getNumeroSimulacao());
			}
		} else {
			pedido.setItens(createItens(pedido, dto, tipo));
		}

		// A record invoice overrides any copied from the origin order.
		if (dto.getNotaFiscal() != null) {
			pedido.setNotasFiscais(dto.getNotaFiscal());
		}

		if (msg.isEmpty()) {
			pedidoService.salvar(pedido);
		} else {
			pedidoService.salvar(pedido, msg, master, false);
		}
	}

	/**
	 * Lines with an empty status are skipped. The main item is added only when a product was
	 * resolved and the line has a reference date; add-on items are added either way. Example:
	 * plano "PL BASE X", pacote "P1" and aparelho "A" give a main item for product P1 plus an item
	 * for product A priced at the device value.
	 */
	private Set<PedidoItem> createItens(Pedido pedido, VivoPedidoDTO dto, ImportacoesTipoEnum tipo) {
		Set<PedidoItem> itens = new HashSet<PedidoItem>();
		for (VivoPedidoItemDTO i : dto.getItens()) {
			if (i.getStatusLinha().isEmpty()) {
				continue;
			}
			PedidoItemSolicitacao sol = getSolicitacao(pedido.getEstruturaUsuario().getEstrutura(), i);
			// Uses the plan name unless it is null, empty or contains "PL BASE" or
			// "PLINTERNETBOX", in which case the package name is used.
			String nomeProduto = i.getPlano() == null || i.getPlano().isEmpty() || i.getPlano().contains("PL BASE")
					|| i.getPlano().contains("PLINTERNETBOX") ? i.getPacote() : i.getPlano();
			if (sol != null && sol.getNome().equals(TT)) {
				nomeProduto = "Transferência de Titularidade de linha móvel";
			}
			Produto produto = null;
			if (nomeProduto != null && !nomeProduto.isEmpty()) {
				// Found or created under the generic category, with origin SMARTVENDAS for
				// fixed-line imports and VIVO_CORP otherwise.
				produto = produtoService.getAndCreate(pedido, pedido.getEstruturaUsuario().getEstrutura(),
						tipo.equals(ImportacoesTipoEnum.VIVO_FIXA) ? ProdutoOrigem.SMARTVENDAS : ProdutoOrigem.VIVO_CORP,
						produtoCategoriaService.getCategoriaGenerica(pedido.getEstruturaUsuario().getEstrutura()),
						nomeProduto, "Via importacao");
			}

			PedidoItem item = new PedidoItem();
			item.setPedidoItemSolicitacao(sol);
			item.setDescontoPorItem(BigDecimal.ZERO);
			item.setConsiderarProducao(Boolean.TRUE);
			item.setDataHoraAtualizacao(LocalDateTime.now());
			item.setPedido(pedido);
			// Portability date is kept only for PORTADO requests.
			if (item.getPedidoItemSolicitacao() != null && item.getPedidoItemSolicitacao().getNome().equals(PORTADO)) {
				item.setDataPortabilidade(i.getDataPortabilidade());
			}

			item.setDataReferencia(i.getDataAtualizacao());
			item.setDdd(StringUtil.toInt(i.getDdd()));
			item.setNumero(i.getNumeroLinha());
			item.setPedidoItemEtapa(pedidoItemEtapaService.getAndCreate(pedido.getEstruturaUsuario().getEstrutura(),
					i.getStatusLinha(), pedido.getPedidoOrigem()));
			item.setQuantidade(StringUtil.toInt(i.getQuantidade()));
			// The unit value is the line value plus the product's extra value, e.g. 50.0 plus 10
			// gives 60.
			item.setValorUnitario(BigDecimal.valueOf(i.getValor()));

			if (produto != null && item.getDataReferencia() != null) {
				item.setProduto(produto);
				if (produto.getValorAdicional() != null) {
					item.setValorUnitario(item.getValorUnitario().add(produto.getValorAdicional()));
				}
				itens.add(item);
			}

			// The device carries its own value; every other add-on starts at 0.0.
			if (i.getAparelho() != null && !i.getAparelho().isEmpty()) {
				itens.add(outrosItens(i, item, i.getValorAparelho(), i.getAparelho()));
			}
			if (i.getApontador() != null && !i.getApontador().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getApontador()));
			}
			if (i.getGestaoEquipe() != null && !i.getGestaoEquipe().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getGestaoEquipe()));
			}
			if (i.getOffice365() != null && !i.getOffice365().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getOffice365()));
			}
			if (i.getOneDrive() != null && !i.getOneDrive().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getOneDrive()));
			}
			if (i.getPresencaDigital() != null && !i.getPresencaDigital().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getPresencaDigital()));
			}
			if (i.getSegMult() != null && !i.getSegMult().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getSegMult()));
			}
			if (i.getSegProtecao() != null && !i.getSegProtecao().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getSegProtecao()));
			}
			if (i.getVgi() != null && !i.getVgi().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getVgi()));
			}
			if (i.getVpol() != null && !i.getVpol().isEmpty()) {
				itens.add(outrosItens(i, item, 0.0, i.getVpol()));
			}
		}
		return itens;
	}

	/**
	 * Tests run in this order. Any type containing "Alta" maps to PORTADO when a donor operator is
	 * given and to NOVO when it is null or empty. "Troca" splits into MIGRACAO + TROCA or TROCA by
	 * the migration flag. "Troca_sem_aparelho" without migration is ATIVAÇÃO DE SERVIÇO when the
	 * plan is empty and MIGRACAO PP otherwise, and with migration it is MIGRACAO. "TT" and
	 * "RENOVACAO" map to their own names, and anything else maps to MIGRACAO or NOVO by the flag.
	 */
	private PedidoItemSolicitacao getSolicitacao(Estrutura estrutura, VivoPedidoItemDTO dto) {
		if (dto.getTipo().contains("Alta") && dto.getOperadoraDoadora() != null
				&& !dto.getOperadoraDoadora().trim().isEmpty()) {
			return getTipoSolicitacaoByNome(estrutura, PORTADO);
		} else if (dto.getTipo().contains("Alta")
				&& (dto.getOperadoraDoadora() == null || dto.getOperadoraDoadora().isEmpty())) {
			return getTipoSolicitacaoByNome(estrutura, NOVO);
		} else if (dto.getTipo().equals("Troca") && dto.isMigracao()) {
			return getTipoSolicitacaoByNome(estrutura, MIGRACAO_TROCA);
		} else if (dto.getTipo().equals("Troca") && !dto.isMigracao()) {
			return getTipoSolicitacaoByNome(estrutura, TROCA);
		} else if (dto.getTipo().equals("Troca_sem_aparelho") && !dto.isMigracao() && dto.getPlano().isEmpty()) {
			return getTipoSolicitacaoByNome(estrutura, ATIVACAO_SERVICO);
		} else if (dto.getTipo().equals("Troca_sem_aparelho") && !dto.isMigracao()) {
			return getTipoSolicitacaoByNome(estrutura, MIGRACAO_PP);
		} else if (dto.getTipo().equals("Troca_sem_aparelho") && dto.isMigracao()) {
			return getTipoSolicitacaoByNome(estrutura, MIGRACAO);
		} else if (dto.getTipo().equals("TT")) {
			return getTipoSolicitacaoByNome(estrutura, TT);
		} else if (dto.getTipo().equals("RENOVACAO")) {
			return getTipoSolicitacaoByNome(estrutura, RENOVACAO);
		} else if (dto.isMigracao()) {
			return getTipoSolicitacaoByNome(estrutura, MIGRACAO);
		} else {
			return getTipoSolicitacaoByNome(estrutura, NOVO);
		}
	}

	/**
	 * Repeats the naming rules of createItens; gravar compares its result with stored product
	 * names, so the two must change together or unchanged items would look different.
	 */
	private String getNomeProduto(Estrutura estrutura, VivoPedidoItemDTO i) {
		PedidoItemSolicitacao sol = getSolicitacao(estrutura, i);
		String nomeProduto = i.getPlano() == null || i.getPlano().isEmpty() || i.getPlano().contains("PL BASE")
				|| i.getPlano().contains("PLINTERNETBOX") ? i.getPacote() : i.getPlano();
		if (sol != null && sol.getNome().equals(TT)) {
			nomeProduto = "Transferência de Titularidade de linha móvel";
		}
		return nomeProduto;
	}

	/**
	 * Looks up the row by the structure's type and the given name; callers check the result for
	 * null.
	 */
	private PedidoItemSolicitacao getTipoSolicitacaoByNome(Estrutura estrutura, String nome) {
		return this.pedidoItemSolicitacaoRepository.findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), nome);
	}

	/**
	 * Add-on item copying request type, stage, line number and order from the main item. Its
	 * product is always created with origin VIVO_CORP, and its value is the given amount plus the
	 * product's extra value.
	 */
	private PedidoItem outrosItens(VivoPedidoItemDTO dto, PedidoItem iOriginal, Double valor, String nomeProduto) {
		PedidoItem i = new PedidoItem();
		i.setPedidoItemSolicitacao(iOriginal.getPedidoItemSolicitacao());
		i.setConsiderarProducao(Boolean.TRUE);
		i.setDataHoraAtualizacao(LocalDateTime.now());
		i.setDataReferencia(dto.getDataAtualizacao());
		i.setPedidoItemEtapa(iOriginal.getPedidoItemEtapa());
		i.setNumero(iOriginal.getNumero());
		i.setPedido(iOriginal.getPedido());
		Produto produto = produtoService.getAndCreate(iOriginal.getPedido(),
				iOriginal.getPedido().getEstruturaUsuario().getEstrutura(), ProdutoOrigem.VIVO_CORP,
				produtoCategoriaService.getCategoriaGenerica(iOriginal.getPedido().getEstruturaUsuario().getEstrutura()),
				nomeProduto, "Via importacao");
		i.setProduto(produto);
		i.setQuantidade(StringUtil.toInt(dto.getQuantidade()));
		i.setValorUnitario(BigDecimal.valueOf(valor));
		if (produto.getValorAdicional() != null) {
			i.setValorUnitario(i.getValorUnitario().add(produto.getValorAdicional()));
		}
		i.setDescontoPorItem(BigDecimal.ZERO);
		return i;
	}

	/**
	 * VIVO_FIXA maps to "SMARTVENDAS", VIVO_MVP maps to "NEOCRM", and every other type maps to
	 * "VIVO-CORP".
	 */
	private String getNomeOrigem(ImportacoesTipoEnum tipo) {
		if (tipo.equals(ImportacoesTipoEnum.VIVO_FIXA)) {
			return "SMARTVENDAS";
		} else if (tipo.equals(ImportacoesTipoEnum.VIVO_MVP)) {
			return "NEOCRM";
		}
		return "VIVO-CORP";
	}

	/**
	 * Trims the simulation number on the record itself, so createAndUpdate later sees the trimmed
	 * value. Looks for an order in the user's structure whose number equals the Vivo corp number,
	 * then the quote, then the simulation, and logs the first hit. The "not linked" note is
	 * written only when the Vivo corp number is null; otherwise a miss returns null silently.
	 */
	private Pedido getPedido(VivoPedidoDTO d, EstruturaUsuario eu, StringBuilder log) {
		d.setNumeroSimulacao(d.getNumeroSimulacao().trim());
		Pedido pedido;
		if (d.getNumeroPedidoVivocorp() != null && !d.getNumeroPedidoVivocorp().isEmpty()) {
			pedido = pedidoService.getByNumeroAndEstrutura(d.getNumeroPedidoVivocorp(), eu.getEstrutura());
			if (pedido != null) {
				log.append("Pedido: ").append(d.getNumeroPedidoVivocorp()).append("<BR>");
				return pedido;
			}
		}
		if (d.getCotacao() != null && !d.getCotacao().isEmpty()) {
			pedido = pedidoService.getByNumeroAndEstrutura(d.getCotacao(), eu.getEstrutura());
			if (pedido != null) {
				log.append("Cotação: ").append(d.getCotacao()).append("<BR>");
				return pedido;
			}
		}
		if (d.getNumeroSimulacao() != null && !d.getNumeroSimulacao().isEmpty()) {
			pedido = pedidoService.getByNumeroAndEstrutura(d.getNumeroSimulacao(), eu.getEstrutura());
			if (pedido != null) {
				log.append(" Simulação: ").append(d.getNumeroSimulacao()).append("<BR>");
				return pedido;
			}
		}
		if (d.getNumeroPedidoVivocorp() != null) {
			return null;
		}
		log.append(" Simulação/Cotação/Pedido ").append(d.getNumero()).append(" não vinculada em atividade\n");
		return null;
	}

	/**
	 * Looks for orders linked to the Vivo corp number (taking the first one), then by quote, then
	 * by simulation. A miss is logged and the null result makes gravar skip the record.
	 */
	private Pedido getPedidoMvp(VivoPedidoDTO d, EstruturaUsuario eu, StringBuilder log) {
		if (d.getNumeroPedidoVivocorp() != null && !d.getNumeroPedidoVivocorp().isEmpty()) {
			List<Pedido> pedidos = pedidoService.getByNumeroVinculado(eu.getEstrutura(), d.getNumeroPedidoVivocorp());
			if (!pedidos.isEmpty()) {
				log.append("Pedido: ").append(d.getNumeroPedidoVivocorp()).append("<BR>");
				return pedidos.get(0);
			}
		}
		if (d.getCotacao() != null && !d.getCotacao().isEmpty()) {
			Pedido pedido = pedidoService.getPedidoByNumeroCotacao(eu, d.getCotacao());
			if (pedido != null) {
				log.append("Cotação: ").append(d.getCotacao()).append("<BR>");
				return pedido;
			}
		}
		if (d.getNumeroSimulacao() != null && !d.getNumeroSimulacao().isEmpty()) {
			Pedido pedido = pedidoService.getPedidoByNumeroSimulacao(eu, d.getNumeroSimulacao());
			if (pedido != null) {
				log.append(" Simulação: ").append(d.getNumeroSimulacao()).append("<BR>");
				return pedido;
			}
		}
		log.append(" Simulação/Cotação/Pedido ").append(d.getNumero()).append(" não vinculada em atividade\n");
		return null;
	}
}
