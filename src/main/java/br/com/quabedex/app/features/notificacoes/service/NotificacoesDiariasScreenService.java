/*
 * Thin service over the daily-summary screen repository. create stores a summary as not yet
 * viewed, and getByEu returns the first such unviewed entry for a user link, or null when none is
 * left.
 */
package br.com.quabedex.app.features.notificacoes.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.model.NotificacoesDiariasScreen;
import br.com.quabedex.app.features.notificacoes.repository.NotificacoesDiariasScreenRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificacoesDiariasScreenService {

	@Autowired
	private NotificacoesDiariasScreenRepository repository;

	public NotificacoesDiariasScreen getByEu(EstruturaUsuario eu) {
		return repository.findFirstByEstruturaUsuarioAndVisualizada(eu, false);
	}

	public void create(EstruturaUsuario eu, String mensagem) {
		NotificacoesDiariasScreen nds = new NotificacoesDiariasScreen();
		nds.setEstruturaUsuario(eu);
		nds.setMensagem(mensagem);
		// Starting unviewed is what makes the entry visible to getByEu.
		nds.setVisualizada(false);
		save(nds);
	}

	public void save(NotificacoesDiariasScreen nds) {
		repository.save(nds);
	}

	/**
	 * Bulk removal of every screen entry under the structure, run in the repository's own
	 * transaction.
	 */
	public void deleteByEstrutura(Estrutura estrutura) {
		repository.deleteByEstruturaUsuarioEstrutura(estrutura);
	}

}
