/*
 * Spring Data JPA repository for daily-summary screen entries. It looks up one entry for a user
 * link by its visualizada flag and bulk-deletes entries by the structure their user link belongs
 * to.
 */
package br.com.quabedex.app.features.notificacoes.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.model.NotificacoesDiariasScreen;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface NotificacoesDiariasScreenRepository extends JpaRepository<NotificacoesDiariasScreen, Long>, Serializable {

	/**
	 * Returns null when no row matches.
	 */
	NotificacoesDiariasScreen findFirstByEstruturaUsuarioAndVisualizada(EstruturaUsuario estruturaUsuario,boolean visualizada);

	@Transactional
	@Modifying
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
