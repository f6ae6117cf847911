/*
 * Creates, updates and cancels subscription invoices backed by Stark Bank charges, and links them
 * to eNotas sales. criarFatura works out the amount and due date, creates a PIX invoice or a
 * boleto at Stark Bank, and then persists through salvar, which rejects invoices that have no
 * subscription or a value that is not positive. Update and cancel act on the Stark Bank charge
 * first, append the justification to observacao, save, and then record the justification in the
 * subscription log.
 */
package br.com.quabedex.app.features.cobranca.service;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFaturaEnotasDTO;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.model.StatusPagamento;
import br.com.quabedex.app.features.cobranca.repository.CobrancaFaturaRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.starkbank.StarkBankService;
import br.com.quabedex.app.features.starkbank.StarkBankTipoEnum;
import br.com.quabedex.app.features.starkbank.dto.StarkBankBoletoDTO;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.starkbank.Boleto;
import com.starkbank.Invoice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobrancaFaturaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private StarkBankService starkBankService;

	@Autowired
	private CobrancaFaturaRepository cobrancaFaturaRepository;

	@Autowired
	private EnotasService enotasService;
	@Autowired
	private CobrancaAssinaturaLogService logService;

	public CobrancaFatura getById(Long id) {
		// Calls get on the Optional directly, so an unknown id throws NoSuchElementException
		// rather than a BusinessException.
		return cobrancaFaturaRepository.findById(id).get();
	}

	public void updateFatura(EstruturaUsuario eu, CobrancaFatura cf, String justificativa) {
		// A PIX invoice gets updateInvoice with false here, while cancelarFatura passes true; a
		// boleto is deleted at Stark Bank by its starkId. The local status is not changed.
		if (cf.getTipo().equals(CobrancaTipoEnum.PIX))
			starkBankService.updateInvoice(cf, false);
		else
			starkBankService.deleteBoleto(cf.getStarkId());
		// Justifications accumulate one per line, so an observacao of "a" followed by the
		// justification "b" becomes "a\nb".
		cf.setObservacao(cf.getObservacao() == null ? justificativa : cf.getObservacao() + "\n" + justificativa);
		salvar(cf);
		logService.create(eu, cf.getCobrancaAssinatura(), justificativa);
	}

	public void cancelarFatura(EstruturaUsuario eu, CobrancaFatura cf, String justificativa) {
		if (cf.getTipo().equals(CobrancaTipoEnum.PIX))
			starkBankService.updateInvoice(cf, true);
		else
			starkBankService.deleteBoleto(cf.getStarkId());
		// The eNotas sale is cancelled only when an id is present, and the id and PDF link are
		// then cleared so the invoice no longer points at that sale.
		if (cf.getEnotasId() != null && !cf.getEnotasId().isEmpty()) {
			enotasService.cancelarVenda(cf.getEnotasId());
			cf.setEnotasId(null);
			cf.setLinkPdfEnotas(null);
		}
		cf.setObservacao(cf.getObservacao() == null ? justificativa : cf.getObservacao() + "\n" + justificativa);
		cf.setStatus(StatusPagamento.CANCELADO);
		salvar(cf);
		logService.create(eu, cf.getCobrancaAssinatura(), justificativa);
	}

	public CobrancaFatura criarFatura(CobrancaAssinatura ca) {
		return criarFatura(ca, false, null, null, null, null);
	}

	public CobrancaFatura criarFaturaAvulsa(CobrancaAssinatura ca, BigDecimal valor, CobrancaTipoEnum tipo,
			LocalDate dataVencimento, String observacao) {
		return criarFatura(ca, true, tipo, valor, dataVencimento, observacao);
	}

	/**
	 * Regular invoices take their value from the subscription and ignore the valor argument.
	 * Avulsa invoices must supply a positive valor and may override the subscription's tipo.
	 */
	private CobrancaFatura criarFatura(CobrancaAssinatura ca,
			boolean avulsa,
			CobrancaTipoEnum tipo,
			BigDecimal valor,
			LocalDate dataVencimento,
			String observacao) {
		CobrancaFatura cf = new CobrancaFatura();
		cf.setAvulsa(avulsa);
		cf.setCobrancaAssinatura(ca);
		cf.setObservacao(observacao);
		cf.setDataHoraCriacao(LocalDateTime.now());
		if (!avulsa) {
			valor = ca.getValorMensal();
			// The discount applies only while descontoAte is after today. With 100 monthly and 20
			// off until a later date, the invoice is 80 with desconto 20; on or after descontoAte,
			// the full 100 is charged.
			if (ca.getDescontoAte() != null &&
					ca.getValorDesconto() != null &&
					(ca.getDescontoAte().isAfter(LocalDate.now())) && ca.getValorDesconto() != null) {
				cf.setDesconto(ca.getValorDesconto());
				valor = valor.subtract(ca.getValorDesconto());
			}
		}
		if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0)
			throw new BusinessException(avulsa ? "Fatura avulsa precisa de valor" : "Valor nao pode ser zero");
		cf.setStatus(StatusPagamento.EM_ABERTO);
		// A null tipo falls back to the subscription's tipo, so regular invoices always use it.
		cf.setTipo(tipo != null ? tipo : ca.getTipo());
		cf.setValor(valor);
		// A null date becomes today plus 8 days, and any weekend result is then moved forward to
		// Monday.
		cf.setDataVencimento(getVencimento(dataVencimento));

		// The charge is created at Stark Bank before salvar runs. A value at or below zero, such
		// as 100 monthly with 100 off, is rejected above before any charge is created.
		if (cf.getTipo().equals(CobrancaTipoEnum.PIX)) {
			Invoice invoice = starkBankService.createInvoice(
					StarkBankTipoEnum.MENSALIDADE,
					null,
					ca.getCpfCnpj(),
					ca.getNome(),
					ca.getListaEmail(),
					valor.doubleValue(),
					cf.getDataVencimento());
			// The Stark Bank id is kept in starkId, which updateFatura and cancelarFatura later
			// use to reach the same charge.
			cf.setStarkId(invoice.id);
		} else {
			StarkBankBoletoDTO dto = new StarkBankBoletoDTO();
			dto.setBairro(ca.getBairro());
			dto.setCep(ca.getCep());
			dto.setCidade(ca.getCidade());
			dto.setCompl(ca.getCompl());
			dto.setCpfCnpj(ca.getCpfCnpj());
			dto.setEndereco(ca.getLogradouro());
			dto.setEstado(ca.getEstado());
			dto.setNome(ca.getNome());
			dto.setNumero(ca.getNumero());
			dto.setListaEmail(ca.getListaEmail());
			dto.setValor(valor.doubleValue());
			dto.setVencimento(cf.getDataVencimento());
			// The boleto receives the subscriber's full address, with the value converted from
			// BigDecimal to double.
			Boleto boleto = starkBankService.createBoleto(null, dto);

			cf.setStarkId(boleto.id);
		}
		return salvar(cf);
	}

	public CobrancaFatura salvar(CobrancaFatura cf) {
		// These checks guard every write, including emitirNota and updateFatura, which save
		// directly without going through criarFatura.
		if (cf.getCobrancaAssinatura() == null)
			throw new BusinessException("Sem assiantura");
		if (cf.getDataHoraCriacao() == null)
			cf.setDataHoraCriacao(LocalDateTime.now());
		// A null valor throws a NullPointerException here, because compareTo is called on it.
		if (cf.getValor().compareTo(BigDecimal.ZERO) <= 0)
			throw new BusinessException("Valor nao pode ser zero");
		return cobrancaFaturaRepository.save(cf);
	}

	public List<CobrancaFaturaEnotasDTO> getNoLink() {
		return cobrancaFaturaRepository.findNotaEmitida();
	}

	public List<CobrancaFatura> getByCobrancaAssinatura(CobrancaAssinatura ca) {
		// somente faturas criadas a partir de 2020-06-01
		LocalDateTime ldt = DateTimeUtil.toDate("2020-06-01", FormatDate.US_DATE).atStartOfDay();
		return cobrancaFaturaRepository
				.findByCobrancaAssinaturaAndDataHoraCriacaoGreaterThanOrderByDataHoraCriacaoDesc(ca, ldt);
	}

	public List<CobrancaFatura> getAvencer(CobrancaAssinatura ca) {
		// The bound is yesterday with a strict greater-than, so an open invoice due today is
		// included.
		return cobrancaFaturaRepository
				.findByCobrancaAssinaturaAndStatusAndDataVencimentoGreaterThan(ca, StatusPagamento.EM_ABERTO,
						LocalDate.now().minusDays(1));
	}

	public List<CobrancaFatura> getInadimplentes() {
		return cobrancaFaturaRepository.findInadimplentes();
	}

	public CobrancaFatura emitirNota(CobrancaFatura cf) {
		BigDecimal valor = cf.getValor();
		// Issues an eNotas sale dated today for the invoice's full value, using the client id that
		// CobrancaAssinaturaService.save stored on the subscription; the returned sale id is then
		// saved on the invoice.
		String vendaId = enotasService.emitirVenda(
				cf.getCobrancaAssinatura().getEnotasClienteId(),
				LocalDate.now(),
				valor,
				"Mensalidade");
		cf.setEnotasId(vendaId);
		return salvar(cf);
	}

	// vencimento padrão em 8 dias, passando para o próximo dia útil se cair no fim de semana
	private LocalDate getVencimento(LocalDate dataVencimento) {
		// Weekend dates move forward one day at a time: a Saturday takes two steps to Monday, and
		// a Sunday takes one. Weekday holidays are not considered.
		dataVencimento = dataVencimento == null ? LocalDate.now().plusDays(8) : dataVencimento;

		while (dataVencimento.getDayOfWeek().equals(DayOfWeek.SATURDAY)
				|| dataVencimento.getDayOfWeek().equals(DayOfWeek.SUNDAY)) {
			dataVencimento = dataVencimento.plusDays(1);
		}
		return dataVencimento;
	}

}
