/*
 * Turns the configured USUARIO_DIAS_BLOQUEIO_INATIVIDADE day count into a cutoff timestamp and
 * passes it to the repository's bloqueioInatividade call in one step.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsuarioInatividadeService {

	@Autowired private EstruturaUsuarioRepository estruturaUsuarioRepository;
	@Autowired private ConfigurationsService configurationsService;
	
	public void bloquearPorInatividade() {
		Integer dias = configurationsService.get(ConfigurationEnum.USUARIO_DIAS_BLOQUEIO_INATIVIDADE).getIntValue();
		// With a setting of 30, the cutoff is exactly 30 days before now. A missing value fails
		// when the Integer is unboxed.
		LocalDateTime dataHora = LocalDateTime.now().minusDays(dias);
		estruturaUsuarioRepository.bloqueioInatividade(dataHora);
	}
}
