/*
 * Spring Data repository for EquipeLog that reaches a log's Estrutura through its
 * EstruturaUsuario, both to list entries newest id first and to delete them all.
 */
package br.com.quabedex.app.features.equipe.repository;

import br.com.quabedex.app.features.equipe.model.EquipeLog;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface EquipeLogRepository extends JpaRepository<EquipeLog, Long>, Serializable {
	
	public List<EquipeLog> findByEstruturaUsuarioEstruturaOrderByIdDesc(Estrutura e);
	
	/**
	 * Same query as above, cut down to the slice that pageable asks for.
	 */
	public List<EquipeLog> findByEstruturaUsuarioEstruturaOrderByIdDesc(Estrutura e, Pageable pageable);
	
	@Transactional
	@Modifying
	public void deleteByEstruturaUsuarioEstrutura(Estrutura e);
	
}
