/*
 * Thin service over EquipeLogRepository. It builds change-log entries stamped with the current
 * time, reads an Estrutura's entries page by page, newest id first, and removes all entries of an
 * Estrutura.
 */
package br.com.quabedex.app.features.equipe.service;

import br.com.quabedex.app.features.equipe.model.EquipeLog;
import br.com.quabedex.app.features.equipe.repository.EquipeLogRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class EquipeLogService {

	@Autowired
	private EquipeLogRepository equipeLogRepository;
	
	public EquipeLog save(EquipeLog eLog) {
		return equipeLogRepository.save(eLog);
	}
	
	/**
	 * Builds a new entry for eu with the server's local time and the given change text, then
	 * persists it.
	 */
	public EquipeLog save(EstruturaUsuario eu, String alteracoes) {
		EquipeLog eLog = new EquipeLog();
		eLog.setDataHora(LocalDateTime.now());			
		eLog.setEstruturaUsuario(eu);
		eLog.setAlteracoes(alteracoes);
		
		return equipeLogRepository.save(eLog);
	}
	
	/**
	 * Newest id first; for example, page 0 of size 10 gives the ten highest ids.
	 */
	public List<EquipeLog> get(Estrutura e, Pageable pageable){
		return equipeLogRepository.findByEstruturaUsuarioEstruturaOrderByIdDesc(e, pageable);
	}
	
	/**
	 * Removes every entry whose EstruturaUsuario belongs to e.
	 */
	public void delete(Estrutura e) {
		equipeLogRepository.deleteByEstruturaUsuarioEstrutura(e);
	}
	
}
