/*
 * Manages Pedido records, called atividades in user messages: saving with defaults, stage moves,
 * owner reassignment, bulk date and tag changes, splitting, and building an HTML summary. Saves go
 * through salvar(Pedido) into persistir, which fills defaults and writes through PedidoRepository;
 * for a new record it also opens the first status entry and a movement entry. Bulk operations take
 * ProducaoPedidoDTO lists, collect their ids, run repository batch updates, log movements through
 * PedidoMovimentacaoService and send a summary through NotificacoesService. Stage changes go
 * through PedidoStatusService and may carry over to the origin negotiation found by
 * numeroPedidoOrigem.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.enriquecimento.model.EnriquecimentoItens;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoFindService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFileItem;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeFindService;
import br.com.quabedex.app.features.pedido.dto.AtividadeTagsActionEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoResumeDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEncarteiramentoEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAnexo;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemDados;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.model.PedidoTipoNegociacaoEnum;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.exception.ResourceNotFoundException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTransfService;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Instance logger; verificarRetornoFuturo uses it to report a failure for one pedido without
	 * stopping the batch.
	 */
	private Logger logger = LoggerFactory.getLogger(PedidoService.class);

	@Autowired
	private PedidoRepository pedidoRepository;
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	@Autowired
	private EstruturaUsuarioService eus;
	@Autowired
	private PedidoTagsService pedidoTagsService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoMovimentacaoService pedidoMovimentacaoService;
	@Autowired
	private PedidoItemService pedidoItemService;
	@Autowired
	private ProducaoPainelRepository producaoPainelRepository;
	@Autowired
	private PedidoAnexoService pedidoAnexoService;
	@Autowired
	private EstruturaComplementoService complementoService;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private PedidoStatusService pedidoStatuService;
	@Autowired
	private WhatsAppTransfService whatsAppTransfService;
	@Autowired
	private PedidoDeleteService pedidoDeleteService;
	@Autowired
	private EnriquecimentoFindService enriquecimentoFindService;
	@Autowired
	private OportunidadeFindService oportunidadeFindService;

	/**
	 * Compares the stored stage with the incoming one before saving, so the status history is
	 * moved only on a real stage change. A new pedido has a null id, so getById returns null and
	 * no move is made. The movement entry is written only when movimentacao has text.
	 */
	@Transactional
	public Pedido salvar(Pedido pedido, String movimentacao, EstruturaUsuario euContext, boolean notificar) {
		Pedido pO = this.getById(pedido.getId());
		if (pO != null && !pO.getPedidoEtapa().getId().equals(pedido.getPedidoEtapa().getId())) {
			// Usamos eu do contexto
			pedidoStatuService.movimentar(pO, pedido.getPedidoEtapa(), euContext, movimentacao);
		}
		pedido = salvar(pedido);
		if (movimentacao != null && !movimentacao.isBlank()) {
			pedidoMovimentacaoService.insertMovimentacao(pedido, euContext, movimentacao, notificar, true);
		}
		return pedido;
	}

	/**
	 * Entry point for every single save. It rejects a null pedido or a missing EstruturaUsuario,
	 * stamps the update time and trims both linked numbers, then hands off to persistir.
	 */
	@Transactional
	public Pedido salvar(Pedido pedido) {
		if (pedido == null) {
			throw new BusinessException("Pedido invalido");
		}
		if (pedido.getEstruturaUsuario() == null)
			throw new BusinessException("Estrutura nao informada");

		if (pedido.getEstruturaUsuario() == null) {
			pedido.setEstruturaUsuario(pedido.getEstruturaUsuario());
		}

		if (pedido.getDataCadastro() == null) {
			pedido.setDataCadastro(LocalDate.now());
		}

		pedido.setDataHoraAtualizacao(LocalDateTime.now());
		pedido.setNumeroPedidoVinculado(pedido.getNumeroPedidoVinculado() == null ? null
				: pedido.getNumeroPedidoVinculado().trim());

		pedido.setNumeroPedidoOrigem(
				pedido.getNumeroPedidoOrigem() == null ? null : pedido.getNumeroPedidoOrigem().trim());

		// An unset lead type is filled in from the client's CPF/CNPJ. It becomes HOT_LEAD when an
		// enrichment item or an opportunity file item exists for the same estrutura. Otherwise it
		// stays null. A value that is already set is never overwritten.
		if (pedido.getLeadSistema() == null) {
			EnriquecimentoItens i = enriquecimentoFindService
					.getByEstruturaAndCpfCnpj(pedido.getEstruturaUsuario().getEstrutura(), pedido.getCliente().getCpfCnpj());
			if (i != null) {
				pedido.setLeadSistema(LeadTypeEnum.HOT_LEAD);
			} else {
				OportunidadeFileItem item = oportunidadeFindService.getByEstruturaAndCpfCnpj(
						pedido.getEstruturaUsuario().getEstrutura(), pedido.getCliente().getCpfCnpj());
				if (item != null) {
					pedido.setLeadSistema(LeadTypeEnum.HOT_LEAD);
				}
			}
		}

		return persistir(pedido);
	}

	/**
	 * Fills every remaining null with its default: initial stage for the estrutura and type,
	 * activity origin, NOVO negotiation, zero amounts and empty tags. It then saves, and for new
	 * records runs the status and movement side effects.
	 */
	@Transactional
	private Pedido persistir(Pedido pedido) {
		if (pedido.getCliente() == null) {
			throw new BusinessException("Cliente não encontrado: " + pedido.getId());
		}
		if (pedido.getPedidoTipo() == null) {
			throw new BusinessException("Pedido Tipo nao definido");
		}
		if (pedido.getPedidoEtapa() == null)
			pedido.setPedidoEtapa(pedidoEtapaService.getEtapaInicial(pedido.getEstruturaUsuario().getEstrutura(),
					pedido.getPedidoTipo()));

		if (pedido.getPedidoOrigem() == null)
			pedido.setPedidoOrigem(pedidoOrigemService.getOrigemAtividade(pedido.getEstruturaUsuario().getEstrutura()));

		if (pedido.getDataHoraAtualizacao() == null)
			pedido.setDataHoraAtualizacao(LocalDateTime.now());

		if (pedido.getNumero() == null)
			pedido.setNumero("");

		if (pedido.getTipoNegociacao() == null)
			pedido.setTipoNegociacao(PedidoTipoNegociacaoEnum.NOVO);

		if (pedido.getDataHoraUltimaMov() == null)
			pedido.setDataHoraUltimaMov(LocalDateTime.now());

		if (pedido.getTags() == null) {
			pedido.setTags("");
		}

		if (pedido.getTotal() == null) {
			pedido.setTotal(BigDecimal.ZERO);
		}

		if (pedido.getValorFaturaOrigem() == null) {
			pedido.setValorFaturaOrigem(BigDecimal.ZERO);
		}
		if (pedido.getCompromissoMensal() == null) {
			pedido.setCompromissoMensal(BigDecimal.ZERO);
		}

		// Must be read before save, because save assigns the id and a new record would then look
		// existing.
		boolean novo = pedido.getId() == null;
		Pedido pedidoGravado = pedidoRepository.save(pedido);

		// A blank numero is replaced by the generated id and saved again. For example, a new
		// pedido saved with id 42 and numero "" ends up with numero "42".
		if (pedidoGravado.getNumero().isBlank()) {
			pedidoGravado.setNumero(pedidoGravado.getId().toString());
			pedidoGravado = pedidoRepository.save(pedidoGravado);
		}

		// Registers the pedido's tag text with PedidoTagsService for this type and user, so tags
		// used here are recorded there too.
		if (pedido.getTags() != null && !pedido.getTags().isBlank()) {
			pedidoTagsService.saveTags(pedido.getTags(), pedido.getPedidoTipo(), pedido.getEstruturaUsuario());
		}

		// Only new records enter their first stage and get the "Cadastro atividade" movement;
		// updates skip both.
		if (novo) {
			this.pedidoStatuService.entrar(pedidoGravado, pedidoGravado.getPedidoEtapa(), pedido.getEstruturaUsuario(), "Cadastro atividade");
		}

		if (novo) {
			pedidoMovimentacaoService.insertMovimentacao(pedidoGravado.getId(), pedidoGravado.getEstruturaUsuario(),
					"Cadastro atividade", false, true);
		}

		return pedidoGravado;
	}

	public Pedido getLast(Estrutura estrutura, Long clienteId) {
		return pedidoRepository.findFirstByEstruturaUsuarioEstruturaAndClienteIdOrderByIdDesc(estrutura, clienteId);
	}

	/**
	 * Deletes several tags one by one. A failure on one tag is recorded in the report and the loop
	 * goes on to the next. The accumulated report is sent to the user as a single notification.
	 * The current thread is renamed so its work can be told apart in thread dumps and logs.
	 */
	@Transactional
	public void excluirTag(List<PedidoTags> pts, EstruturaUsuario eu, Set<Long> hierarquia) {
		Thread.currentThread().setName("asyncDefault-excluir-tag");
		StringBuilder s = new StringBuilder();
		for (PedidoTags pt : pts) {
			try {
				this.removerTag(pt, eu, hierarquia, true, false);
				pedidoTagsService.delete(pt);
				s.append("Tag ").append(pt.getTag()).append(" excluida\n");
			} catch (Exception e) {
				s.append("Tag ").append(pt.getTag()).append(" erro ").append(e.getMessage()).append("\n");
			}

		}
		notificacoesService.notify(eu, "Exclusão de tags Atividade", s.toString());
	}

	/**
	 * Single-tag variant: removes the tag from pedidos with notification on, then deletes it, and
	 * lets any exception propagate to the caller.
	 */
	@Transactional
	public void excluirTag(PedidoTags pt, EstruturaUsuario eu, Set<Long> hierarquia) throws Exception {
		this.removerTag(pt, eu, hierarquia, true, true);
		pedidoTagsService.delete(pt);

	}

	/**
	 * Finds the pedidos carrying this tag by building a production-panel filter that holds only
	 * the tag, the hierarchy ids and the tag's pedido type. It then strips the tag from them
	 * through alterarTags with EXCLUIR. Nothing is updated when the query returns no rows.
	 */
	@Transactional
	public void removerTag(PedidoTags pt, EstruturaUsuario eu, Set<Long> hierarquia, boolean forcar,
			boolean notificar) {
		Set<PedidoTags> htag = new HashSet<>();
		htag.add(pt);

		ProducaoPedidoFilter filter = new ProducaoPedidoFilter(pt.getEstrutura(), new HashSet<>(), hierarquia,
				new HashSet<>(), new HashSet<>(), htag, pt.getPedidoTipo(), null, "", null, null);

		List<ProducaoPedidoDTO> listaPedido = producaoPainelRepository.getProducaoByPedido(eu, filter, false, null);
		if (!listaPedido.isEmpty()) {
			this.alterarTags(AtividadeTagsActionEnum.EXCLUIR, eu, listaPedido, pt.getPedidoTipo(), pt, forcar,
					notificar);
		}
	}

	/**
	 * A null id yields null so callers can pass unsaved pedidos, but a non-null id with no row
	 * throws ResourceNotFoundException.
	 */
	public Pedido getById(Long id) {
		if (id == null) {
			return null;
		}

		Pedido pedido = pedidoRepository.findById(id).orElse(null);

		if (pedido == null) {
			throw new ResourceNotFoundException();
		}
		return pedido;
	}

	public Pedido getByHashProposta(String hashProposta) {
		return pedidoRepository.findByHashProposta(hashProposta);
	}

	/**
	 * Retorna zero ou UM pedido conforme seu número e estrutura
	 *
	 * @param numeroPedido: String
	 * @param estrutura:    Estrutura
	 * @return Pedido ou null
	 */
	public Pedido getByNumeroAndEstrutura(String numeroPedido, Estrutura estrutura) {
		// When several pedidos share the number in the estrutura, the first one the repository
		// returns is used.
		List<Pedido> pedidos = pedidoRepository.findByNumeroAndEstruturaUsuarioEstrutura(numeroPedido, estrutura);
		if (!pedidos.isEmpty()) {
			return pedidos.get(0);
		}
		return null;
	}

	/**
	 * Sends every pedido whose future-return date is today or earlier back to the initial stage,
	 * because the query uses a cutoff of tomorrow with "before". Each one is moved by the
	 * estrutura's master user and marked RETORNO_FUTURO, and its date is cleared so it is not
	 * picked up again. An error on one pedido is logged and the loop continues.
	 */
	public void verificarRetornoFuturo() {
		for (Pedido pedido : pedidoRepository.findByDataRetornoFuturoBefore(LocalDate.now().plusDays(1L))) {
			try {
				PedidoEtapa peInicial = pedidoEtapaService.getEtapaInicial(pedido.getEstruturaUsuario().getEstrutura(),
						pedido.getPedidoTipo());
				EstruturaUsuario master = eus.getMasterEstrutura(pedido.getEstruturaUsuario().getEstrutura());
				pedidoStatuService.movimentar(pedido, peInicial, master, "Retorno Futuro");
				pedido.setPedidoEtapa(peInicial);
				pedido.setDataRetornoFuturo(null);
				pedido.setDataHoraUltimaMov(LocalDateTime.now());
				pedido.setLeadSistema(LeadTypeEnum.RETORNO_FUTURO);
				this.salvar(pedido);
				pedidoMovimentacaoService.insertMovimentacao(pedido.getId(), master, "RETORNO FUTURO ALTERADO PARA AG INTERACAO");
			}catch(Exception e) {
				this.logger.error("Erro pedido retorno futuro: " + e.getMessage());
			}
		}

	}

	/**
	 * Single-pedido stage change by id. Returns early when the stage is unchanged, so no movement
	 * or status entry is duplicated. After the update it may reset item reference dates and then
	 * syncs the origin negotiation.
	 */
	@Transactional
	public void alterarEtapaPedido(Long pedidoId, PedidoEtapa pedidoEtapa, EstruturaUsuario eu) {

		Pedido pedido = this.getById(pedidoId);

		if (pedido.getPedidoEtapa().getId().equals(pedidoEtapa.getId())) {
			return;
		}

		pedidoRepository.updatePedidoEtapa(pedidoEtapa, pedido);

		// The Boolean flag is checked for null first; only a stage marked to update the reference
		// date touches the item dates.
		if (pedidoEtapa.getAtualizaDataReferencia() != null && pedidoEtapa.getAtualizaDataReferencia()) {
			pedidoItemService.updateData(pedidoId, LocalDate.now());
		}

		pedidoMovimentacaoService.insertMovimentacao(pedidoId, eu, "Movimentado para " + pedidoEtapa.getNome());
		pedidoStatuService.movimentar(pedido, pedidoEtapa, eu,  "Movimentado para " + pedidoEtapa.getNome());
		this.alterarEtapaNegociacao(pedido, pedidoEtapa, eu);
	}

	/**
	 * Wraps the pedido in a one-element list and delegates. The call goes through this, so it does
	 * not pass the Spring proxy and runs synchronously in the caller's transaction.
	 */
	@Transactional
	public void alterarEtapaPedido(ProducaoPedidoDTO pedido, PedidoEtapa pedidoEtapa, EstruturaUsuario eu,
			boolean forcar, boolean notificar) {
		List<ProducaoPedidoDTO> listaPedidos = new ArrayList<>();
		listaPedidos.add(pedido);
		this.alterarEtapaPedido(listaPedidos, pedidoEtapa, eu, forcar, notificar);
	}

	/**
	 * Bulk stage move. Pedidos that are not editable are skipped unless the user holds
	 * ATIVIDADE_MOVER_NAO_EDITAVEIS. forcar selects the repository variants named Forcar for both
	 * the stage update and the date update.
	 */
	@Transactional
	@Async("asyncDefault")
	public void alterarEtapaPedido(List<ProducaoPedidoDTO> listaPedidos, PedidoEtapa pedidoEtapa, EstruturaUsuario eu,
			boolean forcar, boolean notificar) {
		Set<Long> lista = new HashSet<>();
		List<String> listaNegociacao = new ArrayList<>();
		StringBuilder log = new StringBuilder();

		for (ProducaoPedidoDTO p : listaPedidos) {
			// se nao for editavel E (nao tiver a role) passa sem fazer a alteracao
			if (!p.getEditavel() && !eu.haveRole("ATIVIDADE_MOVER_NAO_EDITAVEIS")) {
				continue;
			}
			lista.add(p.getId());
			log.append("Atividade ").append(p.getNumeroPedido()).append("\n");
			if (p.getNumeroPedidoOrigem() != null && !p.getNumeroPedidoOrigem().isBlank()) {
				listaNegociacao.add(p.getNumeroPedidoOrigem());
			}
		}

		// Altera a etapa das negociacoes de origem para a etapa de mesmo nome
		if (!listaNegociacao.isEmpty()) {
			// para facilitar pegamos a origem da primera atividade
			Pedido negociacao = this.getByNumeroAndEstrutura(listaNegociacao.get(0), eu.getEstrutura());
			// The target stage for the origin negotiations is found or created by name, using the
			// first negotiation's origin and type. All collected origin numbers are then moved to
			// that one stage id.
			if (negociacao != null) {
				PedidoEtapa etapaNegociacao = pedidoEtapaService.getAndCreate(eu.getEstrutura(), pedidoEtapa.getNome(),
						negociacao.getPedidoOrigem(), negociacao.getPedidoTipo());
				if (!forcar) {
					pedidoRepository.updateListaPedidoEtapaByNumero(etapaNegociacao.getId(), listaNegociacao);
				} else {
					pedidoRepository.updateListaPedidoEtapaByNumeroForcar(etapaNegociacao.getId(), listaNegociacao);
				}
			}
		}

		// Runs after the origin negotiations have already been updated, so those updates still
		// happen when every selected pedido was skipped.
		if (lista.size() <= 0) {
			notificacoesService.notify(eu, "Movimentação massiva",
					"Todas as atividades estão em etapas nao editaveis e você não tem permissão para movimenta-las");
			return;
		}

		pedidoStatuService.movimentar(lista, pedidoEtapa, eu, forcar);

		Set<Long> listaData = new HashSet<>();
		// Only pedidos whose stage is flagged to update the reference date have their item dates
		// set to today.
		for (ProducaoPedidoDTO ppd : listaPedidos) {
			if (ppd.getAtualizaDataReferencia() != null && ppd.getAtualizaDataReferencia()) {
				listaData.add(ppd.getId());
			}
		}

		if (forcar) {
			pedidoRepository.updateListaPedidoEtapaForcar(pedidoEtapa.getId(), lista);
			pedidoItemService.updateDataForce(listaData, LocalDate.now());
		} else {
			pedidoRepository.updateListaPedidoEtapa(pedidoEtapa.getId(), lista);

			for (ProducaoPedidoDTO producaoPedidoDTO : listaPedidos) {
				if (producaoPedidoDTO.getAtualizaDataReferencia() != null
						&& producaoPedidoDTO.getAtualizaDataReferencia()) {
					listaData.add(producaoPedidoDTO.getId());
					log.append(producaoPedidoDTO.getNumeroPedido()).append(", alterado data ");
				}

			}
			pedidoItemService.updateData(listaData, LocalDate.now());
		}

		pedidoMovimentacaoService.insertMovimentacao(lista, eu, "Movimentado para " + pedidoEtapa.getNome(), notificar,
				forcar);

		// The success summary is sent only for bulk moves; a single-pedido move sends none.
		if (lista.size() > 1) {
			notificacoesService.notify(eu, "Movimentação massiva",
					"Movimentação das etapas finalizada com sucesso: " + log.toString());
		}
		lista = null;
		listaNegociacao = null;
	}

	/**
	 * Moves the origin negotiation to a stage with the same name as the pedido's new stage. This
	 * happens only when the negotiation has the same negotiation type, its current stage is marked
	 * sincronizavel, and the names differ. Any exception here is caught and dropped, so the
	 * pedido's own stage change stands.
	 */
	private void alterarEtapaNegociacao(Pedido pedido, PedidoEtapa etapa, EstruturaUsuario eu) {
		// Pegamos o numero origem do pedido
		if (pedido.getNumeroPedidoOrigem() != null) {
			Pedido negociacao = this.getByNumeroAndEstrutura(pedido.getNumeroPedidoOrigem(), eu.getEstrutura());
			if (negociacao != null && negociacao.getTipoNegociacao().equals(pedido.getTipoNegociacao())) {
				try {
					if (!negociacao.getPedidoEtapa().getNome().equals(etapa.getNome())
							&& negociacao.getPedidoEtapa().isSincronizavel()) {
						PedidoEtapa novaEtapa = pedidoEtapaService.getAndCreate(eu.getEstrutura(),
								etapa.getNome(), negociacao.getPedidoOrigem(), negociacao.getPedidoTipo());
						pedidoStatuService.movimentar(negociacao, novaEtapa, eu,  "Movimentado para " + novaEtapa.getNome());

						negociacao.setPedidoEtapa(novaEtapa);
						pedidoMovimentacaoService.insertMovimentacao(negociacao.getId(), eu,
								"Movimentado para " + negociacao.getPedidoEtapa().getNome());
						this.salvar(negociacao);
					}
				} catch (Exception e) {
				}
			}
		}

	}

	public List<Pedido> getByPedidoEtapa(PedidoEtapa pedidoEtapa) {
		return pedidoRepository.findByPedidoEtapa(pedidoEtapa);
	}

	/**
	 * Single-pedido owner change: wraps the pedido and the target user in one-element collections
	 * and delegates to the list version through this.
	 */
	@Transactional
	public void alterarUsuarioPedido(ProducaoPedidoDTO pedido, HierarquiaDTO usuarioCarteira,
			EstruturaUsuario euContext, PedidoTipoEncarteiramentoEnum tipo, boolean forcar) {
		List<ProducaoPedidoDTO> listaPedidos = new ArrayList<>();
		listaPedidos.add(pedido);
		Set<HierarquiaDTO> hierarquia = new HashSet<>();
		hierarquia.add(usuarioCarteira);

		this.alterarUsuarioListaPedido(listaPedidos, hierarquia, euContext, tipo, forcar);
	}

	/**
	 * Assigns pedidos to the given users round-robin, then runs one batch update per user. Updates
	 * go to the owner field when tipo is PROPRIETARIO_PEDIDO (forcar picks the Forcar variant);
	 * otherwise the Adm update is used. WhatsApp attendance is then synced for all the pedidos.
	 * Any exception, including an empty user set, is reported to the user as a notification rather
	 * than thrown.
	 */
	@Transactional
	@Async("asyncDefault")
	public void alterarUsuarioListaPedido(List<ProducaoPedidoDTO> listaPedidos, Set<HierarquiaDTO> hierarquia,
			EstruturaUsuario euContext, PedidoTipoEncarteiramentoEnum tipo, boolean forcar) {
		try {
			List<HierarquiaDTO> lh = new ArrayList<>(hierarquia);
			HashMap<HierarquiaDTO, Set<Long>> distribuicao = new HashMap<>();
			int ind = 0;
			Set<Long> pedidos = new HashSet<>();
			StringBuilder log = new StringBuilder();
			for (ProducaoPedidoDTO p : listaPedidos) {
				pedidos.add(p.getId());
				log.append(p.getNumeroPedido()).append(", ");
				// The index wraps to zero after the last user. For example, with five pedidos and
				// users A and B, A gets the 1st, 3rd and 5th and B the 2nd and 4th. Which user
				// counts as first depends on the iteration order of the HashSet.
				ind = ind >= lh.size() ? 0 : ind;
				HierarquiaDTO h = lh.get(ind);
				if (distribuicao.containsKey(h)) {
					distribuicao.get(h).add(p.getId());
				} else {
					Set<Long> lp = new HashSet<>();
					lp.add(p.getId());
					distribuicao.put(h, lp);
				}
				ind++;
			}

			EstruturaComplemento ec = this.complementoService.getComplementos(euContext.getEstrutura());

			for (Map.Entry<HierarquiaDTO, Set<Long>> me : distribuicao.entrySet()) {

				if (tipo.equals(PedidoTipoEncarteiramentoEnum.PROPRIETARIO_PEDIDO)) {
					if (forcar)
						this.pedidoRepository.updateListaPedidoUsuarioForcar(me.getKey().getEstruturaUsuarioId(),
								me.getValue());
					else
						this.pedidoRepository.updateListaPedidoUsuario(me.getKey().getEstruturaUsuarioId(),
								me.getValue());
				} else {
					this.pedidoRepository.updateListaPedidoUsuarioAdm(me.getKey().getEstruturaUsuarioId(),
							me.getValue());
				}

				// An e-mail notice on owner change is sent only when the estrutura enables it and
				// exactly one pedido is being moved.
				boolean notificar = false;
				if (ec.getEnviarEmailTrocaProprietario() && listaPedidos.size() == 1) {
					notificar = true;
				}
				pedidoMovimentacaoService.insertMovimentacao(me.getValue(), euContext,
						"Enviado (" + tipo.name() + "): " + me.getKey().getUsuarioNome(), notificar);

			}

			this.whatsAppTransfService.sincronizarAtendimentoPedido(pedidos);
			if (listaPedidos.size() > 1) {
				notificacoesService.notify(euContext, "Alteração Usuário Atividade",
						"Alteração massiva de usuários finalizada com sucesso: " + log.toString());
			}
		} catch (Exception e) {
			notificacoesService.notify(euContext, "Alteração Usuário Atividade", "Erro ao alterar " + e.getMessage());
		}
	}

	/**
	 * Sets the item reference date for many pedidos. Without forcar, only pedidos whose stage
	 * flags atualizaDataReferencia are included; Boolean.TRUE.equals treats null as false. With
	 * forcar, every listed pedido is included and the forced update is used.
	 */
	@Transactional
	@Async("asyncDefault")
	public void alterarData(EstruturaUsuario eu, List<ProducaoPedidoDTO> listaPedido, LocalDate data, boolean forcar) {
		Set<Long> lista = new HashSet<>();
		StringBuilder log = new StringBuilder();

		for (ProducaoPedidoDTO producaoPedidoDTO : listaPedido) {
			if (!forcar && !Boolean.TRUE.equals(producaoPedidoDTO.getAtualizaDataReferencia())) {
				continue;
			}
			lista.add(producaoPedidoDTO.getId());
			log.append(producaoPedidoDTO.getNumeroPedido()).append(", ");
		}

		if (forcar) {
			pedidoItemService.updateDataForce(lista, data);
		} else {
			pedidoItemService.updateData(lista, data);
		}

		pedidoMovimentacaoService.insertMovimentacao(lista, eu,
				"Data Alterada para: " + data.format(FormatDate.DATE_BR.toDTF()), true, forcar);

		notificacoesService.notify(eu, "Alteração massiva datas",
				"Alteração massiva de datas finalizada com sucesso: " + log.toString());
	}

	/**
	 * Applies a tag action (such as EXCLUIR) to every listed pedido in a single repository update.
	 * A null tag is passed as an empty string and leaves the tag name out of the movement text.
	 * When a tag is given, it is also registered for the pedido type through PedidoTagsService.
	 */
	@Transactional
	@Async("asyncDefault")
	public void alterarTags(AtividadeTagsActionEnum action, EstruturaUsuario eu, List<ProducaoPedidoDTO> listaPedido,
			PedidoTipoEnum pte, PedidoTags tag, boolean forcar, boolean notificar) {
		Set<Long> lista = new HashSet<>();
		StringBuilder log = new StringBuilder();

		for (ProducaoPedidoDTO producaoPedidoDTO : listaPedido) {
			lista.add(producaoPedidoDTO.getId());
			log.append(producaoPedidoDTO.getNumeroPedido()).append(", ");
		}

		this.pedidoRepository.updateListaPedidoTags(eu.getEstrutura(), action, (tag == null ? "" : tag.getTag()),
				lista);

		pedidoMovimentacaoService.insertMovimentacao(lista, eu,
				(tag != null ? "Tags " + tag.getTag() : "") + " ação (" + action.name() + ") ", notificar, forcar);

		if (tag != null) {
			pedidoTagsService.saveTags(tag.getTag(), pte, eu);
		}

		notificacoesService.notify(eu, "Alteração de tag",
				"Alteração massiva de tags finalizada com sucesso: " + log.toString());
	}

	/**
	 * Resolves the EstruturaUsuario by id and delegates to the overload below.
	 */
	public Pedido createPedidoByMailing(Long euId, Cliente cliente, MailingLimited m, String descricao, String tags,
			PedidoTipoEnum pte) {
		return this.createPedidoByMailing(this.eus.getById(euId), cliente, m, descricao, tags, pte);
	}

	/**
	 * Builds a new pedido already set to the initial stage and activity origin with a zero total,
	 * and saves it through salvar. It is therefore new and gets its number from the generated id.
	 */
	public Pedido createPedidoByMailing(EstruturaUsuario eu, Cliente cliente, MailingLimited m, String descricao,
			String tags, PedidoTipoEnum pte) {
		// gera pedido na etapa inicial
		Pedido pedido = new Pedido();
		pedido.setCliente(cliente);
		pedido.setComplementos(descricao);
		pedido.setDataCadastro(LocalDate.now());
		pedido.setDataHoraAtualizacao(LocalDateTime.now());
		pedido.setEstruturaUsuario(eu);
		pedido.setPedidoEtapa(pedidoEtapaService.getEtapaInicial(eu.getEstrutura(), pte));
		pedido.setPedidoOrigem(pedidoOrigemService.getOrigemAtividade(eu.getEstrutura()));
		pedido.setTags(tags);
		pedido.setPedidoTipo(pte);
		pedido.setTotal(BigDecimal.ZERO);
		return this.salvar(pedido);
	}

	public List<Pedido> getByNumeroVinculado(Estrutura estrutura, String numero) {
		return this.pedidoRepository.findByEstruturaUsuarioEstruturaAndNumeroPedidoVinculado(estrutura, numero);
	}

	/**
	 * Recomputes total and monthly commitment from the items as the sum of (unit value minus
	 * per-item discount) times quantity. For example, unit 100, discount 10 and quantity 3 add
	 * 270. Only items whose product is flagged as monthly commitment also count toward the
	 * commitment.
	 */
	public Set<PedidoItem> getItens(Pedido pedido) {
		Set<PedidoItem> itens = this.pedidoItemService.getByPedido(pedido);
		// soma dos itens X quantidade deve ser igual ao valor total do pedido
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal comp = BigDecimal.ZERO;
		for (PedidoItem item : itens) {

			total = total.add(((item.getValorUnitario().subtract(item.getDescontoPorItem())))
					.multiply(BigDecimal.valueOf(item.getQuantidade().longValue())));

			if(item.getProduto().getCompromissoMensal()) {
				comp = comp.add((item.getValorUnitario().subtract(item.getDescontoPorItem()))
						.multiply(BigDecimal.valueOf(item.getQuantidade().longValue())));
			}

		}

		// The pedido is written back only when either value differs. BigDecimal.equals also
		// compares scale, so a stored 270.00 against a computed 270 counts as a difference.
		if (!pedido.getTotal().equals(total) || !pedido.getCompromissoMensal().equals(comp)) {
			pedido.setTotal(total);
			pedido.setCompromissoMensal(comp);
			pedidoRepository.save(pedido);
		}

		return itens;
	}

	/**
	 * Creates a new pedido from the original's properties, except id, numero, itens and
	 * movimentacao. The null id makes salvar treat it as new, and the blank number gets the new
	 * id. The chosen items, with their ids cleared, are reassigned to the copy. Movements are
	 * logged on both sides, and every attachment is copied through storage.
	 */
	@Transactional
	public Pedido desmembrarPedido(EstruturaUsuario eu, Pedido pedido,
			HashMap<PedidoItem, PedidoItemDados> itensDesmembramento) {
		// clonamos o pedido anterior
		Pedido novoPedido = new Pedido();
		BeanUtils.copyProperties(pedido, novoPedido, "id", "numero", "itens", "movimentacao");
		Set<PedidoItem> lista = new HashSet<>();
		for (Map.Entry<PedidoItem, PedidoItemDados> entry : itensDesmembramento.entrySet()) {
			if (entry.getKey() != null) {
				entry.getKey().setPedido(novoPedido);
				entry.getKey().setId(null);
				if (entry.getValue() != null) {
					entry.getValue().setId(null);
					entry.getValue().setPedidoItem(entry.getKey());
				}
				lista.add(entry.getKey());
			}
		}
		novoPedido.setItens(lista);
		novoPedido.setDataHoraAtualizacao(LocalDateTime.now());
		novoPedido.setHashProposta(null);

		// Item data is saved after the new pedido, so each PedidoItemDados points at an item that
		// now belongs to a saved pedido.
		Pedido salvo = this.salvar(novoPedido);
		// Persistimos itens
		for (Map.Entry<PedidoItem, PedidoItemDados> entry : itensDesmembramento.entrySet()) {
			if (entry.getValue() != null)
				pedidoItemService.saveItemDados(entry.getValue());
		}

		pedidoMovimentacaoService.insertMovimentacao(pedido.getId(), eu, "Desmembrado para: " + salvo.getNumero());
		pedidoMovimentacaoService.insertMovimentacao(salvo.getId(), eu, "Desmembrado de: " + pedido.getNumero());

		// Copiar anexos
		List<PedidoAnexo> anexosOriginais = pedidoAnexoService.getAnexo(pedido);
		for (PedidoAnexo original : anexosOriginais) {
			try {
				String extensao = FileUtil.getExtension(original.getNomeArquivo());
				String arquivo;
				// The storage key is the file hash, with the original file's extension added
				// unless the hash already contains it. Any failure while copying becomes a
				// BusinessException and ends the split.
				if (original.getHashArquivo().contains(extensao)) {
					arquivo = original.getHashArquivo();
				} else {
					arquivo = original.getHashArquivo() + extensao;
				}
				InputStream file = StorageUtil.getObject(arquivo);
				pedidoAnexoService.save(salvo, original.getEstruturaUsuario(), file, original.getNomeArquivo());
			} catch (Exception e) {
				throw new BusinessException("Erro ao copiar anexos " + e.getMessage());
			}
		}
		return salvo;
	}

	public PedidoOrigem getOrigemAtividade(Estrutura estrutura) {
		return this.pedidoOrigemService.getOrigemAtividade(estrutura);
	}

	public List<PedidoResumeDTO> getForResume(EstruturaUsuario eu, String cpfCnpj) {
		return pedidoRepository.findForResume(eu, cpfCnpj);
	}

	/**
	 * Builds an HTML block from the complement text plus labelled lines for each filled field. TIM
	 * estruturas label the invoice notes "P2B", and only VIVO estruturas get the Atividades
	 * section. When an origin pedido exists, its number, complements and (for VIVO) activities are
	 * appended.
	 */
	public String getInformacoesPedido(Pedido pedido, EstruturaTipoEnum tipo) {
		String complemento = pedido.getComplementos();

		if (pedido.getNotasFiscais() != null && !pedido.getNotasFiscais().isBlank()) {
			if (tipo.equals(EstruturaTipoEnum.TIM)) {
				complemento += "<BR><B>P2B: " + escapeHtml(pedido.getNotasFiscais()) + "</B>";
			} else {
				complemento += "<BR><B>Notas Fiscais: " + escapeHtml(pedido.getNotasFiscais()) + "</B>";
			}
		}
		if (pedido.getNumeroPedidoVinculado() != null && !pedido.getNumeroPedidoVinculado().isBlank()) {
			complemento += "<BR><B>Vinculado à: " + escapeHtml(pedido.getNumeroPedidoVinculado()) + "</B>";
		}
		if (pedido.getLoginOperadora() != null && !pedido.getLoginOperadora().isBlank()) {
			complemento += "<BR><B>Login: " + escapeHtml(pedido.getLoginOperadora()) + "</B>";
		}

		if (pedido.getPedidoTipo() != null) {
			complemento += "<BR><B>Tipo: " + pedido.getPedidoTipo().name() + "</B>";
		}

		if (pedido.getClusterOrigem() != null && !pedido.getClusterOrigem().isBlank()) {
			complemento += "<BR><B>Cluster Origem: " + escapeHtml(pedido.getClusterOrigem()) + "</B>";
		}
		if (pedido.getPercentualDesconto() != null) {
			complemento += "<BR><B>% Desconto: " + pedido.getPercentualDesconto() + "</B>";
		}

		if (pedido.getAparelhoCartaoCredito() != null) {
			complemento += "<BR><B>Aparelho Cartão Crédito: " + (pedido.getAparelhoCartaoCredito() ? "SIM" : "NÃO")
					+ "</B>";
		}
		if (tipo.equals(EstruturaTipoEnum.VIVO) && pedido.getAtividades() != null && !pedido.getAtividades().isBlank()) {
			complemento += "<BR><BR><B>Atividades VIVO-CORP</B><BR>" + pedido.getAtividades();
		}

		if (pedido.getNumeroPedidoOrigem() != null && !pedido.getNumeroPedidoOrigem().isBlank()) {
			Pedido p = this.getByNumeroAndEstrutura(pedido.getNumeroPedidoOrigem(),
					pedido.getEstruturaUsuario().getEstrutura());
			if (p != null) {
				complemento += "<BR><BR><B>Informações Atividade Origem: " + escapeHtml(p.getNumero()) + "</B><BR>";

				if (p.getComplementos() != null) {
					complemento += p.getComplementos();
				}

				if (tipo.equals(EstruturaTipoEnum.VIVO) && p.getAtividades() != null && !p.getAtividades().isBlank()) {
					complemento += "<BR><BR>Atividades VIVO-CORP<BR>" + p.getAtividades();
				}
			}
		}

		// Newlines become HTML breaks. The literal text "null" is stripped, which removes what
		// string concatenation writes for a null complement or a null escaped value.
		complemento = complemento.replace("\n", "<BR>");
		complemento = complemento.replace("null", "");
		return complemento;
	}

	/**
	 * Replaces the five HTML-special characters with entities; for example "a<b" becomes "a&lt;b".
	 * Null input returns null.
	 */
	private static String escapeHtml(String texto) {
		if (texto == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(texto.length());
		for (char c : texto.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public List<Pedido> getByCliente(Cliente cliente) {
		return this.pedidoRepository.findByCliente(cliente);
	}

	public Integer countByTag(Estrutura estrutura, LocalDate dataCadastro, String tag) {
		return this.pedidoRepository.countByEstruturaUsuarioEstruturaAndDataCadastroAndTagsContains(estrutura,
				dataCadastro, tag);
	}

	public void delete(Pedido pedido) throws Exception {
		this.pedidoDeleteService.delete(pedido);
	}

	public List<Long> getAllComTags() {
		return this.pedidoRepository.findAllComTags();
	}

	public Set<Long> getByEstruturaAndDataHoraAtualizacaoBetween(Estrutura e, LocalDateTime dtIni, LocalDateTime dtFim) {
		return this.pedidoRepository.findByEstruturaUsuarioEstruturaAndDataHoraAtualizacaoBetween(e.getId(), dtIni,
				dtFim);
	}

	public Pedido getPedidoByNumeroSimulacao(EstruturaUsuario master, String numeroSimulacao) {
		return this.pedidoRepository.findFirstByNumeroSimulacaoAndEstruturaUsuarioEstrutura(numeroSimulacao,
				master.getEstrutura());
	}

	public Pedido getPedidoByNumeroCotacao(EstruturaUsuario master, String numeroCotacao) {
		return this.pedidoRepository.findFirstByCotacaoAndEstruturaUsuarioEstrutura(numeroCotacao,
				master.getEstrutura());
	}

	/**
	 * Logs the interaction as a movement, then enters and immediately leaves stage pe in the
	 * status history. The pedido's own stage is not changed here.
	 */
	public void movimentarInteracao(Pedido pedido, EstruturaUsuario eu, PedidoEtapa pe, String observacao) {
		this.pedidoMovimentacaoService.insertMovimentacao(pedido.getId(), eu, observacao, false, true);

		this.pedidoStatuService.entrar(pedido, pe, eu, observacao);
		this.pedidoStatuService.sair(pedido, pe, eu);
	}

	public Set<Pedido> getByEstrutura(Long estruturaId) {
		return this.pedidoRepository.findByEstruturaUsuarioEstruturaId(estruturaId);
	}

}
