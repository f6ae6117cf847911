/*
 * Spring Data JPA repository for user notifications, offering paged finds and matching counts per
 * user link. Each can be narrowed by read flag and by a text filter over subject and message.
 * Every find has a count twin with the same criteria, so the service can pair a page with its
 * total.
 */
package br.com.quabedex.app.features.notificacoes.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.model.Notificacoes;

import java.io.Serializable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface NotificacoesRepository extends JpaRepository<Notificacoes, Long>, Serializable {

	Page<Notificacoes> findByEstruturaUsuarioOrderByDataHoraDesc(EstruturaUsuario estruturaUsuario, Pageable pageable);

	long countByEstruturaUsuarioOrderByDataHoraDesc(EstruturaUsuario estruturaUsuario);

	/**
	 * Spring Data JPA binds %:assunto% as a contains match, so a filter of "abc" hits any subject
	 * or message holding "abc". The parentheses make the user-link condition apply to both sides
	 * of the OR.
	 */
	@Query("Select n FROM Notificacoes n WHERE (n.assunto like %:assunto% OR n.mensagem like %:mensagem%) and n.estruturaUsuario=:eu")
	Page<Notificacoes> findByAssuntoOrMensagemAndEstruturaUsuarioOrderByDataHoraDesc(@Param("assunto") String assunto, @Param("mensagem") String mensagem, @Param("eu") EstruturaUsuario eu, Pageable pageable);

	/**
	 * Keep this WHERE clause identical to the query above, or counts and pages will disagree.
	 */
	@Query("Select count(*) FROM Notificacoes n WHERE (n.assunto like %:assunto% OR n.mensagem like %:mensagem%) and n.estruturaUsuario=:eu")
	long countByAssuntoOrMensagemAndEstruturaUsuarioOrderByDataHoraDesc(@Param("assunto") String assunto, @Param("mensagem") String mensagem, @Param("eu") EstruturaUsuario eu);

	Page<Notificacoes> findByEstruturaUsuarioAndLidoOrderByDataHoraDesc(EstruturaUsuario estruturaUsuario, boolean lido, Pageable pageable);

	long countByEstruturaUsuarioAndLidoOrderByDataHoraDesc(EstruturaUsuario estruturaUsuario, boolean lido);

	/**
	 * Same contains search as the unfiltered-status version, with the read flag added as a third
	 * condition.
	 */
	@Query("Select n FROM Notificacoes n WHERE (n.assunto like %:assunto% OR n.mensagem like %:mensagem%) and lido=:lido and n.estruturaUsuario=:eu")
	Page<Notificacoes> findByAssuntoOrMensagemAndEstruturaUsuarioAndLidoOrderByDataHoraDesc(@Param("assunto") String assunto, @Param("mensagem") String mensagem, @Param("eu") EstruturaUsuario eu, @Param("lido") boolean lido, Pageable pageable);

	@Query("Select count(*) FROM Notificacoes n WHERE (n.assunto like %:assunto% OR n.mensagem like %:mensagem%) and lido=:lido and n.estruturaUsuario=:eu")
	long countByAssuntoOrMensagemAndEstruturaUsuarioAndLidoOrderByDataHoraDesc(@Param("assunto") String assunto, @Param("mensagem") String mensagem, @Param("eu") EstruturaUsuario eu, @Param("lido") boolean lido);

	/**
	 * Runs in its own transaction and removes every notification of every user link in the
	 * structure.
	 */
	@Transactional
	@Modifying
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);


}
