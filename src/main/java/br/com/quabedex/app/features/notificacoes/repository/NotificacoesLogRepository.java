/*
 * Spring Data JPA repository for notification log rows. Its only addition is a transactional
 * delete of every log whose user link belongs to the given structure.
 */
package br.com.quabedex.app.features.notificacoes.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.notificacoes.model.NotificacoesLog;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface NotificacoesLogRepository extends JpaRepository<NotificacoesLog, Long>, Serializable {


	@Transactional
	@Modifying
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);

}
