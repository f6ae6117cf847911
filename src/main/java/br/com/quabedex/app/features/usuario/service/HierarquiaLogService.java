/*
 * Writes and reads audit entries about hierarchy changes, each tied to a structure-user link.
 * Callers either pass a finished entry or let the service fill in the text, the current time and
 * the link. Entries can then be listed for a structure, newest first, or deleted all at once.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.model.HierarquiaLog;
import br.com.quabedex.app.features.usuario.repository.HierarquiaLogRepository;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class HierarquiaLogService {
    
    @Autowired
    private HierarquiaLogRepository repository;
    
    public HierarquiaLog save(HierarquiaLog log) {
        return repository.save(log);
    }
    
    /**
     * The time comes from the server clock when this method is called, not from the caller.
     */
    public HierarquiaLog save(EstruturaUsuario eu, String alteracao) {
        var log = new HierarquiaLog();
        log.setAlteracoes(alteracao);
        log.setDataHora(LocalDateTime.now());
        log.setEstruturaUsuario(eu);
        return repository.save(log);
    }
    
    public List<HierarquiaLog> get(Estrutura e, Pageable pageable){
        return repository.findByEstruturaUsuarioEstruturaOrderByDataHoraDesc(e ,pageable);
    }
    
    /**
     * Removes every entry whose linked structure-user belongs to the given structure.
     */
    public void deleteByEstrutura(Estrutura e) {
        repository.deleteByEstruturaUsuarioEstrutura(e);
    }
}
