/*
 * Serves the production dashboard boxes and rebuilds the per-order summary rows they read.
 * getDetalhamento and getResumo run on the "asyncDefault" executor, resolve the user's hierarchy,
 * query the summary repository for one month, and hand a DashBoardDTO to the caller's listener
 * instead of returning it. atualizar reads production export rows for each estrutura listed for BI
 * within a time window and turns them into ProducaoPainelResumo rows. It then deletes the old rows
 * of orders updated in that window, saves the new ones and sends a notification.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.dashboard.DashBoardBoxTipoEnum;
import br.com.quabedex.app.features.dashboard.DashBoardBoxView;
import br.com.quabedex.app.features.dashboard.dto.DashBoardDTO;
import br.com.quabedex.app.features.estrutura.dto.EstruturaBIDTO;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoExportacaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelResumoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelResumo;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelResumoRepository;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ProducaoPainelResumoService {

	/**
	 * Records the exception of each estrutura that fails during atualizar, tagged with its id.
	 */
	private static final Logger LOGGER = Logger.getLogger(ProducaoPainelResumoService.class.getName());

	@Autowired
	private ProducaoPainelResumoRepository repository;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private ProducaoPainelService pps;
	@Autowired
	private EstruturaService estruturaService;
	@Autowired
	private ProducaoPainelRepository ppr;
	@Autowired
	private EstruturaUsuarioService eus;
	@Autowired
	private UsuarioHierarquiaService usuarioHierarquiaService;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	/**
	 * Returns to the caller at once; the filled DTO reaches the listener on the async thread, so
	 * the listener must tolerate being called from another thread.
	 */
	@Async("asyncDefault")
	public void getDetalhamento(EstruturaUsuario eu, ProducaoPainelBox box, DashBoardBoxView boxView, String mesAno,
			Consumer<DashBoardDTO> listener) {
		// Hyphens are stripped so the value can match the yyyyMM form that atualizar writes into
		// mesAno.
		mesAno = mesAno.replace("-", "");
		var hierarquia = usuarioHierarquiaService.getHierarquia(eu);
		var dto = new DashBoardDTO();
		dto.setBox(box);
		dto.setBoxView(boxView);
		dto.setDetalhamento(repository.getDetalhamento(eu, box, hierarquia, mesAno));
		listener.accept(dto);
	}

	/**
	 * Picks the repository query from the box type, with the same user, hierarchy and month
	 * arguments for every type.
	 */
	@Async("asyncDefault")
	public void getResumo(EstruturaUsuario eu, ProducaoPainelBox box, DashBoardBoxView boxView, String mesAno,
			Consumer<DashBoardDTO> listener) {
		var dto = new DashBoardDTO();
		dto.setBox(box);
		dto.setBoxView(boxView);
		// Stays null when the box type matches none of the branches, and the listener still
		// receives the DTO with a null resumo.
		List<ProducaoPainelResumoDTO> resumo = null;
		mesAno = mesAno.replace("-", "");
		var hierarquia = usuarioHierarquiaService.getHierarquia(eu);
		if (box.getTipo().equals(DashBoardBoxTipoEnum.NORMAL)) {
			resumo = repository.getResumo(eu, box, hierarquia, mesAno);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.CONTAGEM_CONSULTOR)) {
			resumo = repository.getByConsultor(eu, box, hierarquia, mesAno);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.RANKING)) {
			resumo = repository.getRanking(eu, box, hierarquia, mesAno);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.GRAFICO_GRUPO)) {
			resumo = repository.getGraficoGrupo(eu, box, hierarquia, mesAno);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.GRAFICO_FILA)) {
			resumo = repository.getGraficoFila(eu, box, hierarquia, mesAno);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.GRAFICO_ANUAL)) {
			resumo = repository.getGraficoAnual(eu, box, hierarquia, mesAno);
		} else if (box.getTipo().equals(DashBoardBoxTipoEnum.CONTAGEM_CNPJ)) {
			resumo = repository.getByCnpj(eu, box, hierarquia, mesAno);
		}
		dto.setResumo(resumo);
		listener.accept(dto);
	}

	/**
	 * Passing null for estrutura rebuilds every estrutura returned by getForBI. Passing one limits
	 * the run to that id. A null euContext sends each notification to the estrutura's master user.
	 */
	@Async("asyncDefault")
	public void atualizar(EstruturaUsuario euContext, LocalDateTime dataIni, LocalDateTime dataFim,
			Estrutura estrutura) {
		// without an explicit range, the last three hours are rebuilt
		if (dataIni == null) {
			dataIni = LocalDateTime.now().minusHours(3);
		}
		if (dataFim == null) {
			dataFim = LocalDateTime.now();
		}
		List<EstruturaBIDTO> forBI = estruturaService.getForBI();
		StringBuilder log = new StringBuilder("iniciado " + LocalDateTime.now()).append("<BR>");
		int qtEstrutura = 0;
		// Counts every entry, including skipped ones, so the "n de total" text gives the position
		// in forBI.
		for (EstruturaBIDTO bi : forBI) {
			qtEstrutura++;
			// Each estrutura has its own try, so a failure in one is logged and the loop moves on
			// to the next.
			try {
				if (estrutura != null && !estrutura.getId().equals(bi.getId())) {
					continue;
				}
				// The master user of the estrutura is the context for the export query and the
				// default notification target.
				EstruturaUsuario eu = eus.getMasterEstrutura(estruturaService.getById(bi.getId()));
				EstruturaComplemento complemento = estruturaComplementoService.getComplementos(eu.getEstrutura());
				ProducaoPainel painel = pps.getById(bi.getPainelId());
				log.append("atualizando ").append(qtEstrutura).append(" de ").append(forBI.size()).append(" ")
						.append(eu.getEstrutura().getNome());
				List<ProducaoExportacaoDTO> lista = ppr.getProducaoExportacao(eu, painel, null, null, null, null, null,
						ProducaoReturnType.EXPORTACAO, dataIni, dataFim, false);
				log.append(" total lista: ").append(lista.size());
				List<ProducaoPainelResumo> listaPpr = new ArrayList<>();
				int ind = 0;
				for (ProducaoExportacaoDTO p : lista) {
					ind++;
					var resumo = new ProducaoPainelResumo();
					resumo.setCidade(p.getCidade());
					resumo.setCpfCnpj(p.getCpfCnpj());
					// Stored at midnight of the reference date, not at the time this rebuild ran.
					resumo.setDataAtualizacao(p.getDataReferencia().atStartOfDay());
					resumo.setEquipe(p.getNomeEquipe());
					resumo.setEstado(p.getEstado());
					resumo.setEstruturaUsuarioId(p.getEstruturaUsuarioId());
					resumo.setFila(p.getNomeColuna());
					resumo.setGrupo(p.getNomeLinha());
					// Year and month with no separator, the form getResumo and getDetalhamento
					// filter on after removing hyphens.
					resumo.setMesAno(p.getDataReferencia().format(DateTimeFormatter.ofPattern("yyyyMM")));
					resumo.setNomeCliente(p.getNomeCliente());
					resumo.setNumero(p.getNumeroPedido());
					resumo.setPedidoId(p.getPedidoId());
					resumo.setProducaoColunasId(p.getColunaId());
					resumo.setProducaoLinhasId(p.getLinhaId());
					// Rows whose source is not summed are still saved, with quantidade 0, so they
					// appear as rows but add nothing to a sum of quantidade.
					if (p.getSomaQuantidade()) {
						resumo.setQuantidade(p.getQuantidade());
					} else {
						resumo.setQuantidade(0);
					}
					// A null value throws here, which skips the rest of this estrutura before its
					// rows are deleted.
					resumo.setValor(p.getValor().doubleValue());
					resumo.setLoginUsuario(p.getLoginUsuario());
					resumo.setEquipeId(p.getEquipeId());
					listaPpr.add(resumo);
				}
				log.append(" ").append(ind).append(" atualizados").append("<BR>");
				// The dashboard timestamp is saved before the delete and insert, so it is already
				// advanced if either of those steps throws.
				complemento.setDataHoraAtualizacaoDashboard(LocalDateTime.now());
				estruturaComplementoService.save(complemento);
				// The summary rows of every order updated in the window are removed before new
				// rows are added. Without this, a rebuild would duplicate rows. If the save below
				// throws, the deleted rows stay gone until the next run.
				Set<Long> pedidos = pedidoService.getByEstruturaAndDataHoraAtualizacaoBetween(eu.getEstrutura(),
						dataIni, dataFim);
				// The orders to clear come from pedidoService by update time, not from lista, so
				// orders with no new export rows lose their summary rows too.
				delete(pedidos);
				log.append(" pedidos deletados");
				// The save is skipped when the window produced no rows, though the deletes above
				// still take effect.
				if (!listaPpr.isEmpty()) {
					repository.saveAll(listaPpr);
				}
				// Sent only after the rows are saved, so a failure anywhere earlier means no
				// notification for that estrutura.
				notificacoesService.notify(euContext == null ? eu : euContext, "Atualizacao Dashboard",
						"Finalizada com sucesso");
				log.append(" finalizado e notificado<BR>");
			} catch (Exception ex) {
				log.append(" erro: " + ex.getMessage());
				LOGGER.log(Level.SEVERE, "Erro ao atualizar resumo da estrutura " + bi.getId(), ex);
			}
		}
		log.append("Finalizado " + LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
	}

	/**
	 * Removes every summary row whose pedidoId is in the set; atualizar uses it to clear orders
	 * before rewriting them.
	 */
	public void delete(Set<Long> pedidoId) {
		repository.deleteByPedidoIdIn(pedidoId);
	}
}
