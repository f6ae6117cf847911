/*
 * Records integration runs per structure and decides, from the runs executed in the last hour,
 * whether another run may start.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.producaopainel.model.ProducaoIntegracaoLog;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoIntegracaoLogRepository;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProducaoIntegracaoLogService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ProducaoIntegracaoLogRepository producaoIntegracaoLogRepository;

	public ProducaoIntegracaoLog save(ProducaoIntegracaoLog pil) {
		return producaoIntegracaoLogRepository.save(pil);
	}

	/**
	 * Stamps the log with the current local date-time before saving, which permite later compares
	 * against.
	 */
	public ProducaoIntegracaoLog create(Estrutura e, String json, Integer registros, boolean executada, String observacao) {
		ProducaoIntegracaoLog pil = new ProducaoIntegracaoLog();
		pil.setDataHora(LocalDateTime.now());
		pil.setEstrutura(e);
		pil.setJson(json);
		pil.setRegistros(registros);
		pil.setExecutada(executada);
		pil.setObservacoes(observacao);

		return save(pil);
	}

	public boolean permite(Estrutura e) {
		// Counts only executed logs strictly newer than now minus one hour, using the server's
		// default time zone.
		List<ProducaoIntegracaoLog> lista = producaoIntegracaoLogRepository.findByEstruturaAndDataHoraGreaterThanAndExecutada(e, LocalDateTime.now().minusHours(1), true);
		if (lista.size() <= 0) {
			return true; // Não foi integrado na última hora
		}

		LocalTime agora = LocalTime.now();

		// After 21:00 (strictly), up to 20 recent runs still pass. For example, 5 runs at 21:30
		// allow another run, while 5 runs at 15:00 or 21 runs at 22:00 do not.
		if ((agora.isAfter(LocalTime.of(21, 0))) && (lista.size() <= 20)) {
			return true; // Foi integrado na última hora, mas após as 21h permite até 20 execuções
		}

		return false;
	}

}
