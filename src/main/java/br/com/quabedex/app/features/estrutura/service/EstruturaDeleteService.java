/*
 * Removes the data that belongs to one structure, inside one transaction. Orders, opportunity
 * files, enrichments, invoice analyses, clients, triggers, production panels and WhatsApp accounts
 * are fetched as collections and deleted one by one through their own services. The remaining
 * kinds are removed by a single call per service that takes the structure. The structure is loaded
 * once and passed to each step. Orders are the exception, since they are fetched by id. Hierarchy
 * log and EstruturaUsuario hierarchy entries are removed last. The Estrutura row itself is not
 * deleted here.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.cliente.service.ClienteTriggerService;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.equipe.service.EquipeLogService;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.marketing.service.MarketingService;
import br.com.quabedex.app.features.materialapoio.service.MaterialApoioService;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesDiariasScreenService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoDeleteService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.serasa.service.SerasaService;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.sms.service.SmsService;
import br.com.quabedex.app.features.task.service.TaskService;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;
import br.com.quabedex.app.features.trescx.service.TrescxLogService;
import br.com.quabedex.app.features.usuario.service.HierarquiaLogService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaDeleteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EstruturaDeleteService {

	@Autowired
	private EstruturaService estruturaService;

	@Autowired
	private PedidoService pedidoService;

	@Autowired
	private PedidoDeleteService pedidoDeleteService;

	@Autowired
	private OportunidadeService oportunidadeService;

	@Autowired
	private EnriquecimentoService enriquecimentoService;

	@Autowired
	private AnaliseFaturaService analiseFaturaService;

	@Autowired
	private ClienteService clienteService;

	@Autowired
	private ClienteTagService clienteTagService;

	@Autowired
	private ClienteTriggerService clienteTriggerService;

	@Autowired
	private EquipeLogService equipeLogService;

	@Autowired
	private EquipeService equipeService;

	@Autowired
	private EstruturaSenhasService estruturaSenhasService;

	@Autowired
	private MarketingService marketingService;

	@Autowired
	private MaterialApoioService materialApoioService;

	@Autowired
	private ModeloPropostaRepository modeloPropostaRepository;

	@Autowired
	private NotificacoesService notificacoesService;

	@Autowired
	private NotificacoesDiariasScreenService notificacoesDiariasScreenService;

	@Autowired
	private ProducaoPainelService producaoPainelService;

	@Autowired
	private SerasaService serasaService;

	@Autowired
	private SessionsService sessionsService;

	@Autowired
	private SmsService smsService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private TrescxLogService trescxLogService;

	@Autowired
	private TrescxChamadaService trescxChamadaService;
	
	@Autowired
	private KanbanPedidosService kanbanPedidosService;

	@Autowired
	private HierarquiaLogService hierarquiaLogService;

    @Autowired
    private EstruturaUsuarioService estruturaUsuarioService;

    @Autowired
	private WhatsAppContaService whatsappContaService;
    
    @Autowired
   	private WhatsAppContaDeleteService whatsappContaDeleteService;
    

	/**
	 * Spring rolls back by default only on unchecked exceptions. The catch below wraps every
	 * failure in a RuntimeException, so a checked exception from any step also undoes the deletes
	 * already done.
	 */
	@Transactional
	public void deleteEstrutura(Long estruturaId) {

		// Any exception from a step is printed and rethrown, so the transaction rolls back, and every step
		// after the failing one is skipped.
		try {

			// Loaded once and reused by every later step except the order lookup, which takes the
			// raw id.
			Estrutura estrutura = estruturaService.getById(estruturaId);

			Set<Pedido> pedidos =  pedidoService.getByEstrutura(estruturaId);

			for(Pedido p : pedidos) {

				// The second argument is false, as in the invoice analysis and client deletes
				// below.
				pedidoDeleteService.delete(p, false);

			}

			Set<OportunidadeFile> ofs = oportunidadeService.getByEstrutura(estrutura);

			for(OportunidadeFile of : ofs) {

				// The structure passed in is read from the file's own EstruturaUsuario, not the
				// one loaded above. Each file must therefore have its EstruturaUsuario and that
				// user's Estrutura set.
				oportunidadeService.deletarOportunidadeFile(of.getId(), of.getEstruturaUsuario().getEstrutura());

			}

			Set<Enriquecimento> enriquecimentos = enriquecimentoService.getByEstrutura(estrutura);

			for(Enriquecimento enriquecimento : enriquecimentos) {

				enriquecimentoService.delete(enriquecimento);

			}

			List<AnaliseFatura> analises = analiseFaturaService.getByEstrutura(estrutura);

			for(AnaliseFatura analise : analises) {

				analiseFaturaService.delete(analise, false);

			}

			List<Cliente> clientes = clienteService.getByEstrutura(estrutura);

			for(Cliente cliente : clientes) {

				clienteService.delete(cliente,false);

			}

			// Tags are removed with one call per structure, after the clients they may belong to.
			clienteTagService.deleteTagByEstrutura(estrutura);

			List<ClienteTrigger> triggers = clienteTriggerService.getByEstrutura(estrutura);

			for(ClienteTrigger trigger : triggers) {

				clienteTriggerService.delete(trigger);

			}

			equipeLogService.delete(estrutura);

			equipeService.deleteByEsturura(estrutura);

			estruturaSenhasService.deleteByEstrutura(estrutura);

			marketingService.deleteByEstrutura(estrutura);

			materialApoioService.deleteByEstrutura(estrutura);

			modeloPropostaRepository.deleteByEstrutura(estrutura);

			notificacoesService.deleteByEstrutura(estrutura);

			notificacoesDiariasScreenService.deleteByEstrutura(estrutura);

			List<ProducaoPainel> paineis = producaoPainelService.getByEstrutura(estrutura);

			for(ProducaoPainel painel : paineis) {

				producaoPainelService.delete(painel);

			}

			serasaService.deleteSerasaByEstrutura(estrutura);

			sessionsService.deleteByEstrutura(estrutura);

			smsService.deleteByEstrutura(estrutura);

			taskService.deleteByEstrutura(estrutura);

			trescxChamadaService.deleteByEstrutura(estrutura);

			trescxLogService.deleteByEstrutura(estrutura);

			// Kanban data is handled through zerar, not through a delete call.
			kanbanPedidosService.zerar(estrutura);
			
			
			// Accounts are fetched with getByEstrutura, not the active-only getAtivos, so inactive
			// accounts are deleted too.
			List<WhatsAppConta> contas = whatsappContaService.getByEstrutura(estrutura);

			for(WhatsAppConta conta : contas) {

				whatsappContaDeleteService.delete(conta);

			}
			
			hierarquiaLogService.deleteByEstrutura(estrutura);

			// Runs last, after every step that could still read EstruturaUsuario rows.
			estruturaUsuarioService.deleteHierarquiaByEstrutura(estrutura);

		    
			

		} catch (Exception e) {

			// The trace goes to standard error first. The original exception is then kept as the
			// cause of the RuntimeException, so callers can still see it.
			e.printStackTrace();
			throw new RuntimeException(e);
		}


	}

}
