package br.com.quabedex.app.features.cobranca.service;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFaturaEnotasDTO;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.model.StatusPagamento;
import br.com.quabedex.app.features.cobranca.repository.CobrancaAssinaturaRepository;
import br.com.quabedex.app.features.cobranca.repository.CobrancaFaturaRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.starkbank.StarkBankService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The billing cron work: generates the subscriptions' faturas, reads payments from Stark Bank,
 * flags overdue and divergent subscriptions, warns the overdue ones, fetches issued notas fiscais.
 * Each item runs in its own try, so one failure is logged and the rest go on.
 */
@Service
public class CobrancaService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A fatura is generated this many days before the subscription's due date, the same lead as
	 * the fatura's default due date.
	 */
	private static final int DIAS_ANTECEDENCIA = 8;

	private final Logger logger = LoggerFactory.getLogger(CobrancaService.class);

	@Autowired
	private CobrancaAssinaturaService cobrancaAssinaturaService;

	@Autowired
	private CobrancaFaturaService cobrancaFaturaService;

	@Autowired
	private CobrancaAssinaturaRepository cobrancaAssinaturaRepository;

	@Autowired
	private CobrancaFaturaRepository cobrancaFaturaRepository;

	@Autowired
	private StarkBankService starkBankService;

	@Autowired
	private EnotasService enotasService;

	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;

	@Autowired
	private NotificacoesService notificacoesService;

	/**
	 * For every active, unblocked subscription due within DIAS_ANTECEDENCIA days, creates the
	 * fatura (PIX invoice or boleto at Stark Bank) and moves proximoVencimento forward by the
	 * billing period.
	 */
	public void gerarFaturas() {
		List<CobrancaAssinatura> lista = cobrancaAssinaturaService
				.getByProximoVencimento(LocalDate.now().plusDays(DIAS_ANTECEDENCIA + 1L));
		for (CobrancaAssinatura ca : lista) {
			try {
				if (ca.isBloqueado() || ca.getValorMensal() == null || ca.getProximoVencimento() == null)
					continue;
				cobrancaFaturaService.criarFatura(ca);
				int meses = ca.getPeriodoCobrancaMeses() == null || ca.getPeriodoCobrancaMeses() <= 0 ? 1
						: ca.getPeriodoCobrancaMeses();
				ca.setProximoVencimento(ca.getProximoVencimento().plusMonths(meses));
				cobrancaAssinaturaRepository.save(ca);
			} catch (Exception e) {
				logger.error("Erro ao gerar fatura da assinatura " + ca.getId() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Asks Stark Bank for every open fatura of active subscriptions and records the paid ones.
	 */
	public void checarPagamentos() {
		List<CobrancaFatura> lista = cobrancaFaturaRepository.findByCobrancaAssinaturaAtivoAndStatus(true,
				StatusPagamento.EM_ABERTO);
		for (CobrancaFatura cf : lista) {
			try {
				if (cf.getStarkId() == null || cf.getStarkId().isEmpty())
					continue;
				String status;
				if (CobrancaTipoEnum.PIX.equals(cf.getTipo()))
					status = starkBankService.getInvoice(cf.getStarkId()).status;
				else
					status = starkBankService.getBoleto(cf.getStarkId()).status;
				if ("paid".equals(status))
					registrarPagamento(cf, cf.getValor());
			} catch (Exception e) {
				logger.error("Erro ao checar pagamento da fatura " + cf.getId() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Marks an open fatura paid (integral when the paid value covers it, partial otherwise) and
	 * stamps the subscription's first payment when it has none.
	 */
	public CobrancaFatura registrarPagamento(CobrancaFatura cf, BigDecimal valorPago) {
		if (!StatusPagamento.EM_ABERTO.equals(cf.getStatus()))
			return cf;
		BigDecimal pago = valorPago == null ? cf.getValor() : valorPago;
		cf.setValorPago(pago);
		cf.setDataPagamento(LocalDate.now());
		cf.setStatus(pago.compareTo(cf.getValor()) >= 0 ? StatusPagamento.PAGO_INTEGRAL : StatusPagamento.PAGO_PARCIAL);
		cf = cobrancaFaturaService.salvar(cf);
		CobrancaAssinatura ca = cf.getCobrancaAssinatura();
		if (ca.getPrimeiroPagamento() == null) {
			ca.setPrimeiroPagamento(cf.getDataPagamento());
			cobrancaAssinaturaRepository.save(ca);
		}
		return cf;
	}

	/**
	 * An empty cpfCnpj checks every subscription.
	 */
	public void checarInadimplencia(String cpfCnpj) {
		cobrancaAssinaturaService.checarInadimplencia(cpfCnpj);
	}

	/**
	 * An empty cpfCnpj checks every active subscription. Runs asynchronously.
	 */
	public void checarDivergencia(String cpfCnpj) {
		cobrancaAssinaturaService.checarDivergencia(cpfCnpj);
	}

	/**
	 * Sends an in-app notification to the master user of every active estrutura whose
	 * subscription is overdue.
	 */
	public void notificarInadimplencia() {
		for (CobrancaAssinatura ca : cobrancaAssinaturaService.getAssinaturasInadimplentes()) {
			for (EstruturaComplemento ec : estruturaComplementoService.getByCobrancaAssinatura(ca)) {
				try {
					EstruturaUsuario master = estruturaUsuarioService.getMasterEstrutura(ec.getEstrutura());
					if (master != null)
						notificacoesService.notify(master, "Assinatura com fatura vencida",
								"Sua assinatura possui fatura(s) vencida(s). Acesse o menu Cobrança para regularizar e evitar o bloqueio do sistema.",
								true);
				} catch (Exception e) {
					logger.error("Erro ao notificar inadimplencia da assinatura " + ca.getId() + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Plain stand-in. Moves the money received at Stark Bank to the company's Banco Inter account. No transfer
	 * client nor target account exists in this program, so the call only logs a warning.
	 */
	public void transferirInter() {
		logger.warn("TRANSFERIR_INTER: transferencia para o Banco Inter nao configurada, nada transferido");
	}

	/**
	 * Stores the PDF link of every issued nota fiscal that has none yet.
	 */
	public void checarNota() {
		List<CobrancaFaturaEnotasDTO> lista = cobrancaFaturaService.getNoLink();
		for (CobrancaFaturaEnotasDTO dto : lista) {
			try {
				CobrancaFatura cf = cobrancaFaturaService.getById(dto.getId());
				String link = enotasService.getLinkNota(cf.getEnotasId());
				if (link.isEmpty())
					continue;
				cf.setLinkPdfEnotas(link);
				cobrancaFaturaService.salvar(cf);
			} catch (Exception e) {
				logger.error("Erro ao checar nota da fatura " + dto.getId() + ": " + e.getMessage());
			}
		}
	}
}
