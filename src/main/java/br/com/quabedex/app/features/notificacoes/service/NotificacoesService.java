/*
 * Manages in-app notifications for user links. notify pushes a live broadcast and then stores the
 * notification as unread, while listing and counting pick a repository query by read status and by
 * whether a text filter is given. setLido and toggle change the read flag after checking that the
 * notification belongs to the caller's structure or user link. deleteByEstrutura clears
 * notifications and their logs together.
 */
package br.com.quabedex.app.features.notificacoes.service;

import br.com.quabedex.app.features.broadcast.model.BroadcastNotificationDTO;
import br.com.quabedex.app.features.broadcast.service.BroadcastNotification;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.model.Notificacoes;
import br.com.quabedex.app.features.notificacoes.repository.NotificacoesRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class NotificacoesService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private NotificacoesRepository notificacoesRepository;

	@Autowired
	private NotificacoesLogService notificacoesLogService;

	public enum StatusEnum {
		LIDO, NAO_LIDO, TODOS
	}

	/**
	 * An empty filter picks the plain per-user query, and any other text picks the
	 * subject-or-message search; a null status falls through to the BusinessException.
	 */
	public Page<Notificacoes> getNotificacoes(EstruturaUsuario eu, StatusEnum statusEnum, String filter, Pageable pageable) {
		if (null != statusEnum) {
			switch (statusEnum) {
				case LIDO:
					if (filter.isEmpty()) {
						return notificacoesRepository.findByEstruturaUsuarioAndLidoOrderByDataHoraDesc(eu, true, pageable);
					} else {
						return notificacoesRepository.findByAssuntoOrMensagemAndEstruturaUsuarioAndLidoOrderByDataHoraDesc(filter, filter, eu, true, pageable);
					}
				case NAO_LIDO:
					if (filter.isEmpty()) {
						return notificacoesRepository.findByEstruturaUsuarioAndLidoOrderByDataHoraDesc(eu, false, pageable);
					} else {
						return notificacoesRepository.findByAssuntoOrMensagemAndEstruturaUsuarioAndLidoOrderByDataHoraDesc(filter, filter, eu, false, pageable);
					}
				case TODOS:
					if (filter.isEmpty()) {
						return notificacoesRepository.findByEstruturaUsuarioOrderByDataHoraDesc(eu, pageable);
					} else {
						return notificacoesRepository.findByAssuntoOrMensagemAndEstruturaUsuarioOrderByDataHoraDesc(filter, filter, eu, pageable);
					}
			}
		}
		throw new BusinessException("Erro ao buscar notificacoes");
	}

	public long countNotificacoes(EstruturaUsuario eu, StatusEnum statusEnum, String filter) {
		switch (statusEnum) {
			case LIDO:
				if (filter.isEmpty()) {
					return notificacoesRepository.countByEstruturaUsuarioAndLidoOrderByDataHoraDesc(eu, true);
				} else {
					return notificacoesRepository.countByAssuntoOrMensagemAndEstruturaUsuarioAndLidoOrderByDataHoraDesc(filter, filter, eu, true);
				}
			case NAO_LIDO:
				if (filter.isEmpty()) {
					return notificacoesRepository.countByEstruturaUsuarioAndLidoOrderByDataHoraDesc(eu, false);
				} else {
					return notificacoesRepository.countByAssuntoOrMensagemAndEstruturaUsuarioAndLidoOrderByDataHoraDesc(filter, filter, eu, false);
				}
			default:
				if (filter.isEmpty()) {
					return notificacoesRepository.countByEstruturaUsuarioOrderByDataHoraDesc(eu);
				} else {
					return notificacoesRepository.countByAssuntoOrMensagemAndEstruturaUsuarioOrderByDataHoraDesc(filter, filter, eu);
				}
		}

	}

	/**
	 * Short form: passes both flags as false and no screen name.
	 */
	public Notificacoes notify(EstruturaUsuario eu, String assunto, String mensagem) {
		return notify(eu, assunto, mensagem, false, false, null);
	}

	public Notificacoes notify(EstruturaUsuario eu, String assunto, String mensagem, Boolean dontClose) {
		return notify(eu, assunto, mensagem, false, false, null);
	}

	/**
	 * Broadcasts before saving, so a save that fails validation still leaves the live notification
	 * already sent. bucket and hashFile are set to empty strings so save's
	 * hashFile-requires-bucket check passes.
	 */
	public Notificacoes notify(EstruturaUsuario eu, String assunto, String mensagem, Boolean dontClose, Boolean slowClose, String tela) {
		BroadcastNotificationDTO dto = new BroadcastNotificationDTO();
		dto.setEstruturaUsuario(eu);
		dto.setAssunto(assunto);
		dto.setNotificacao(mensagem);
		BroadcastNotification.broadcast(dto);
		Notificacoes notificacao = new Notificacoes();
		notificacao.setBucket("");
		notificacao.setHashFile("");
		notificacao.setAssunto(assunto);
		notificacao.setDataHora(LocalDateTime.now());
		notificacao.setEstruturaUsuario(eu);
		notificacao.setLido(false);
		notificacao.setMensagem(mensagem);
		return save(notificacao);
	}

	public List<Notificacoes> setLido(String listaNotificacoes, Estrutura estrutura, boolean lido) {
		List<Notificacoes> retorno = new ArrayList<>();
		// Takes comma-separated ids such as "3,7"; each must exist and belong to the given
		// structure. The first bad one throws after the earlier ids have already been passed to
		// save.
		for (String id : listaNotificacoes.split(",")) {
			Notificacoes notificacao = notificacoesRepository.findById(StringUtil.toLong(id)).orElse(null);
			// Ownership is checked by structure id, so any user link of the same structure may
			// change the flag.
			if (notificacao == null || !notificacao.getEstruturaUsuario().getEstrutura().getId().equals(estrutura.getId())) {
				throw new BusinessException("Notificacao invalida");
			}
			notificacao.setLido(lido);
			retorno.add(notificacoesRepository.save(notificacao));
		}
		return retorno;
	}

	private Notificacoes save(Notificacoes notificacao) {
		// Rules are checked in order: user link required, a missing dataHora filled with now,
		// subject and message non-empty, and a non-empty hashFile needing a bucket.
		if (notificacao.getEstruturaUsuario() == null) {
			throw new BusinessException("Estrutura usuario é obrigatoria");
		}
		if (notificacao.getDataHora() == null) {
			notificacao.setDataHora(LocalDateTime.now());
		}
		if (notificacao.getAssunto().isEmpty() || notificacao.getMensagem().isEmpty()) {
			throw new BusinessException("Asunto e mensagem são obrigatórios");
		}
		if (!notificacao.getHashFile().isEmpty() && notificacao.getBucket().isEmpty()) {
			throw new BusinessException("HashFile exige bucket");
		}
		return notificacoesRepository.save(notificacao);
	}

	/**
	 * Flips the read flag. Ownership here means equality with the exact user link, which is
	 * stricter than setLido's same-structure check.
	 */
	public Notificacoes toggle(Long notificacaoId, EstruturaUsuario eu) {
		Notificacoes notificacao = notificacoesRepository.findById(notificacaoId).orElse(null);
		if (notificacao == null || !notificacao.getEstruturaUsuario().equals(eu)) {
			throw new BusinessException("Notificacao invalida");
		}
		notificacao.setLido(!notificacao.isLido());
		return notificacoesRepository.save(notificacao);
	}

	public long getTotalNaoLidas(EstruturaUsuario eu) {
		// getTotalElements reports all matching unread rows, not only those fitting the 9999-row
		// page.
		Page<Notificacoes> notificacoes = getNotificacoes(eu, StatusEnum.NAO_LIDO, "", PageRequest.of(0, 9999));
		return notificacoes.getTotalElements();
	}

	public void deleteByEstrutura(Estrutura estrutura) {
		// Notifications are removed before the log rows of the same structure, each through its
		// own repository delete.
		notificacoesRepository.deleteByEstruturaUsuarioEstrutura(estrutura);
		notificacoesLogService.deleteByEstrutura(estrutura);
	}

}
