package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.waha.service.WahaService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppContaRepository;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppHaveRepository;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppHaveService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppHaveRepository repository;

	@Autowired
	private WhatsAppMoorseApi api;

	@Autowired
	private WahaService wahaService;

	@Autowired
	private WhatsAppContaRepository contaRepository;

	@Autowired
	private ConfigurationsService configurationsService;

	public boolean have(String numero) {
		WhatsAppHave w = this.getHave(numero);
		if (w == null) {
			return false;
		}
		return w.getHave();
	}

	public WhatsAppHave getHave(String numero) {
		return this.getHave(numero, false);
	}

	/**
	 * The stored answer for the number; without one, or when forced, asks the provider of the
	 * service account and stores the answer. It returns null when the number cannot be checked.
	 */
	public WhatsAppHave getHave(String numero, boolean force) {

		try {
			
			numero = StringUtil.numbersOnly(numero);
			
			// prefixes the Brazilian country code when missing
			if(!numero.startsWith("55") || numero.length() <12) {
				// For example, "11987654321" (11 digits) becomes "5511987654321". A number
				// starting with 55 but shorter than 12 digits is prefixed too: "5591234567"
				// becomes "555591234567".
				numero = "55"+numero;
			}

			WhatsAppHave wh = repository.findByNumero(numero);
			if (wh != null && !force) {
				return wh;
			}
			if (wh == null) {
				wh = new WhatsAppHave();
				wh.setNumero(numero);
			}
			WhatsAppConta conta = getContaServico();
			String numeroWhats;
			if (WhatsAppFornecedorEnum.MOORSE.equals(conta.getFornecedor())) {
				numeroWhats = api.checkNumber(numero, conta.getMooseId());
			} else if (WhatsAppFornecedorEnum.NEO.equals(conta.getFornecedor())) {
				numeroWhats = wahaService.checkNumber(conta.getMooseId(), numero);
			} else {
				return null;
			}
			wh.setHave(numeroWhats != null);
			wh.setDataHora(LocalDateTime.now());
			wh.setNumeroWhats(numeroWhats == null ? numero : numeroWhats);
			return repository.save(wh);

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * The account that checks numbers and sends the system's own messages: the one whose mooseId
	 * is the value of the SERVICO_ENVIO_WHATS configuration row.
	 */
	public WhatsAppConta getContaServico() {
		WhatsAppConta conta = contaRepository
				.findByMooseId(configurationsService.get(ConfigurationEnum.SERVICO_ENVIO_WHATS).getValor());
		if (conta == null) {
			throw new BusinessException("Conta de envio do WhatsApp (SERVICO_ENVIO_WHATS) não encontrada");
		}
		return conta;
	}

}
