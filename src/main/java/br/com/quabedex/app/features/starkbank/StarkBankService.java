/*
 * Builds request maps for the Stark Bank SDK and turns any failure into a BusinessException with a
 * Portuguese message. Invoices and boletos are created one at a time through the SDK's list-based
 * create, then read, updated or cancelled by the id Stark Bank returned. Amounts go out as whole
 * cents through toCentavos, and invoice due times are the end of the due day at offset -03:00.
 * Tags carry the charge type and, when known, the buyer id and the first e-mail.
 */
package br.com.quabedex.app.features.starkbank;

import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.StatusPagamento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.starkbank.dto.StarkBankBoletoDTO;
import br.com.quabedex.commons.StringUtil;

import com.starkbank.Boleto;
import com.starkbank.Invoice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Stark Bank charges: PIX invoices (credit purchases and subscription faturas) and boletos. Values
 * are sent in cents; ids come back from Stark Bank and are stored by the callers.
 */
@Service
public class StarkBankService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a PIX invoice. eu is the buyer for credit purchases and null for subscription faturas.
	 */
	public Invoice createInvoice(StarkBankTipoEnum tipo, EstruturaUsuario eu, String cpfCnpj, String nome, String email,
			double valor, LocalDate vencimento) {
		HashMap<String, Object> data = new HashMap<>();
		// For example, a valor of 49.9 is sent as an amount of 4990.
		data.put("amount", toCentavos(valor));
		data.put("taxId", StringUtil.numbersOnly(cpfCnpj));
		data.put("name", nome);
		// The due time is 23:59:59 on the given day, written as an ISO local date-time with -03:00
		// appended so the deadline is tied to that offset.
		data.put("due", vencimento.atTime(23, 59, 59).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "-03:00");
		List<String> tags = new ArrayList<>();
		// Example tags: tipo CREDITO with an eu id of 7 gives "credito" and "estrutura-usuario-7".
		// Only the first comma-separated e-mail is added, trimmed and lower-cased.
		tags.add(tipo.name().toLowerCase());
		if (eu != null && eu.getId() != null)
			tags.add("estrutura-usuario-" + eu.getId());
		if (email != null && !email.isBlank())
			tags.add(email.split(",")[0].trim().toLowerCase());
		data.put("tags", tags);
		try {
			List<Invoice> invoices = new ArrayList<>();
			invoices.add(new Invoice(data));
			// The SDK creates objects in batches, so a one-element list is sent and its single
			// result is returned.
			return Invoice.create(invoices).get(0);
		} catch (Exception e) {
			// Any SDK or network error becomes a BusinessException that carries only the message;
			// the cause is not attached.
			throw new BusinessException("Erro ao criar fatura no Stark Bank: " + e.getMessage());
		}
	}

	public Invoice getInvoice(String id) {
		try {
			return Invoice.get(id);
		} catch (Exception e) {
			throw new BusinessException("Erro ao consultar fatura no Stark Bank: " + e.getMessage());
		}
	}

	/**
	 * Cancels the invoice when cancel is set or the fatura is no longer open (for example a manual
	 * settlement); otherwise sends the fatura's current value and due date.
	 */
	public Invoice updateInvoice(CobrancaFatura cf, boolean cancel) {
		Map<String, Object> patch = new HashMap<>();
		// Status is compared as EM_ABERTO.equals, so a null status also leads to cancellation. A
		// patch holds either the status or the amount and due date, never both.
		if (cancel || !StatusPagamento.EM_ABERTO.equals(cf.getStatus())) {
			patch.put("status", "canceled");
		} else {
			patch.put("amount", toCentavos(cf.getValor()));
			patch.put("due", cf.getDataVencimento().atTime(23, 59, 59).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "-03:00");
		}
		try {
			return Invoice.update(cf.getStarkId(), patch);
		} catch (Exception e) {
			throw new BusinessException("Erro ao alterar fatura no Stark Bank: " + e.getMessage());
		}
	}

	/**
	 * Issues a boleto. The first argument (the buyer) is unused: boletos are only issued for
	 * subscription faturas, whose payer data come in the DTO.
	 */
	public Boleto createBoleto(EstruturaUsuario eu, StarkBankBoletoDTO dto) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("amount", toCentavos(dto.getValor()));
		data.put("name", dto.getNome());
		data.put("taxId", StringUtil.numbersOnly(dto.getCpfCnpj()));
		data.put("streetLine1", join(dto.getEndereco(), dto.getNumero()));
		// A missing complement is sent as an empty string instead of being left out.
		data.put("streetLine2", dto.getCompl() == null ? "" : dto.getCompl());
		data.put("district", dto.getBairro());
		data.put("city", dto.getCidade());
		data.put("stateCode", dto.getEstado());
		data.put("zipCode", formatCep(dto.getCep()));
		// Boletos take the bare due date, with no time or offset, unlike invoices.
		data.put("due", dto.getVencimento().format(DateTimeFormatter.ISO_LOCAL_DATE));
		// Tags are set only when there is an e-mail list. They then hold "mensalidade" and the
		// first e-mail; otherwise the boleto has no tags.
		if (dto.getListaEmail() != null && !dto.getListaEmail().isBlank())
			data.put("tags", List.of(StarkBankTipoEnum.MENSALIDADE.name().toLowerCase(),
					dto.getListaEmail().split(",")[0].trim().toLowerCase()));
		try {
			List<Boleto> boletos = new ArrayList<>();
			boletos.add(new Boleto(data));
			return Boleto.create(boletos).get(0);
		} catch (Exception e) {
			throw new BusinessException("Erro ao criar boleto no Stark Bank: " + e.getMessage());
		}
	}

	public Boleto getBoleto(String id) {
		try {
			return Boleto.get(id);
		} catch (Exception e) {
			throw new BusinessException("Erro ao consultar boleto no Stark Bank: " + e.getMessage());
		}
	}

	public Boleto deleteBoleto(String id) {
		try {
			return Boleto.delete(id);
		} catch (Exception e) {
			throw new BusinessException("Erro ao cancelar boleto no Stark Bank: " + e.getMessage());
		}
	}

	/**
	 * BigDecimal.valueOf uses the double's shortest decimal text, so 19.99 becomes 1999 rather
	 * than the 1998 a plain cast of 19.99*100 would give. Half-up rounding turns 10.005 into 1001.
	 */
	private long toCentavos(double valor) {
		return BigDecimal.valueOf(valor).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
	}

	/**
	 * Uses the same rounding as the double version; a null valor throws NullPointerException.
	 */
	private long toCentavos(BigDecimal valor) {
		return valor.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
	}

	/**
	 * For example, "Rua A" and "10" give "Rua A, 10". A blank numero leaves the street alone, and
	 * a null street becomes empty.
	 */
	private String join(String logradouro, String numero) {
		String l = logradouro == null ? "" : logradouro;
		return numero == null || numero.isBlank() ? l : l + ", " + numero;
	}

	/**
	 * A result of exactly eight characters from numbersOnly is split as 12345-678; any other
	 * length is sent as numbersOnly returned it.
	 */
	private String formatCep(String cep) {
		String c = StringUtil.numbersOnly(cep);
		return c.length() == 8 ? c.substring(0, 5) + "-" + c.substring(5) : c;
	}
}
