package br.com.quabedex.app.features.portabilidade.service;

import br.com.quabedex.app.features.portabilidade.model.Operadora;
import br.com.quabedex.app.features.portabilidade.model.Portabilidade;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Finds the carrier of a phone number from the portability base. Never returns null: when the
 * number has no known carrier, the result is an unsaved Operadora whose nome is null.
 */
@Service
public class OperadoraService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PortabilidadeConsultaService portabilidadeConsultaService;

	public Operadora getOperadora(String numero) {
		String digitos = numero == null ? "" : numero.replaceAll("\\D", "");
		if (!digitos.isEmpty() && digitos.length() <= 18) {
			Portabilidade portabilidade = portabilidadeConsultaService.getPortabilidade(Long.valueOf(digitos));
			if (portabilidade != null && portabilidade.getOperadora() != null) {
				return portabilidade.getOperadora();
			}
		}
		return new Operadora();
	}
}
