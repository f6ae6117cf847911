/*
 * Keeps the persisted Sessions records in step with live HTTP sessions: heartbeats are written
 * through the repository, and ending a session means setting its ativa flag to false and saving
 * it. Each encerrarSessao overload ends in the one taking a Sessions entity, whether the caller
 * holds a session id, a DTO or a user link (EstruturaUsuario). A session counts as active only
 * while ativa is true and its last heartbeat is under ten minutes old. The heartbeat, id-based and
 * user-based entry points and checkAtivos are marked @Async on the asyncDefault executor.
 */
package br.com.quabedex.app.features.sessions.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.sessions.model.Sessions;
import br.com.quabedex.app.features.sessions.model.SessionsDTO;
import br.com.quabedex.app.features.sessions.repository.SessionsRepository;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SessionsService implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(SessionsService.class);

    @Autowired
    private SessionsRepository sessionsRepository;

    /**
     * The repository update runs inside a transaction on the async thread.
     */
    @Transactional
    @Async("asyncDefault")
    public void updateHeartBeat(String sessionId) {
        sessionsRepository.updateHeartBeat(sessionId);
    }

    /**
     * An id with no stored record is ignored, so nothing is saved for it.
     */
    @Async("asyncDefault")
    public void encerrarSessao(String sessionId) {
        Sessions session = getBySessionId(sessionId);
        if (session != null) {
            encerrarSessao(session);
        }
    }

    /**
     * Ends only the sessions getAtivaByEu still reports, so rows whose heartbeat is older than ten
     * minutes keep ativa true.
     */
    @Async("asyncDefault")
    public void encerrarSessao(EstruturaUsuario eu) {
        if (eu == null) {
            return;
        }
        for (Sessions d : getAtivaByEu(eu)) {
            encerrarSessao(d);
        }
    }

    /**
     * If no record matches the DTO's id, null is passed on and the failure surfaces only in the
     * log.
     */
    public void encerrarSessao(SessionsDTO session) {
        encerrarSessao(getBySessionId(session.getSessionId()));
    }

    /**
     * Any failure, from a null session or from the save, is logged and swallowed, so a loop over
     * many sessions keeps going after one fails.
     */
    public void encerrarSessao(Sessions session) {
        try {
            session.setAtiva(false);
            sessionsRepository.save(session);
        } catch (Exception e) {
            logger.error("Erro inesperado", e);
        }
    }

    public List<Sessions> getAtivaByEu(EstruturaUsuario eu) {
        // The cutoff is computed on each call and compared strictly: at 14:30 a heartbeat at 14:21
        // is returned, while ones at 14:20 or 14:19 are not.
        return sessionsRepository.findByEstruturaUsuarioAndAtivaAndLastHeartbeatGreaterThan(eu, true, LocalDateTime.now().minusMinutes(10));
    }

    public List<Sessions> getAtivaByEstrutura(Estrutura e) {
        // Same ten-minute rule, applied across every user link of the given Estrutura.
        return sessionsRepository.findByEstruturaUsuarioEstruturaAndAtivaAndLastHeartbeatGreaterThan(e, true, LocalDateTime.now().minusMinutes(10));
    }

    public List<SessionsDTO> getAtivas(EstruturaUsuario eu) {
        // Active sessions of one user link as DTOs, with an empty user filter, no date bounds and
        // a null Pageable.
        return getSessions(eu, Boolean.TRUE, "", null, null, null);
    }

    public List<SessionsDTO> getSessions(EstruturaUsuario eu, Boolean activeOnly, String userFilter, LocalDate dataInicial, LocalDate dataFinal, Pageable pageable) {
        // The repository takes the dates before the user filter, so the arguments are reordered
        // here, as in countSessions; both need the same filters for a total to match its pages.
        return sessionsRepository.getSessions(eu, activeOnly, dataInicial, dataFinal, userFilter, pageable);
    }

    public long countSessions(EstruturaUsuario eu, Boolean activeOnly, String userFilter, LocalDate dataInicial, LocalDate dataFinal) {
        return sessionsRepository.countSessions(eu, activeOnly, dataInicial, dataFinal, userFilter);
    }

    public void save(Sessions session) {
        sessionsRepository.save(session);
    }

    public Sessions getBySessionId(String sessionId) {
        return sessionsRepository.getBySessionId(sessionId);
    }

    @Async("asyncDefault")
    public void checkAtivos(String sessionId) {
        Sessions session = getBySessionId(sessionId);
        if (session == null) {
            return;
        }
        // Ends the session when the user link or its Estrutura is inactive, except for master
        // users, whose sessions stay open.
        if (!session.getEstruturaUsuario().isAtivo() || !session.getEstruturaUsuario().getEstrutura().isAtivo()) {
            if (!session.getEstruturaUsuario().getUsuario().isMaster()) {
                encerrarSessao(session);
            }
        }
    }

    public void deleteByEstrutura(Estrutura e) {
        // Deletes the session rows of every user link under the Estrutura rather than flagging
        // them inactive.
        sessionsRepository.deleteByEstruturaUsuarioEstrutura(e);
    }
}
