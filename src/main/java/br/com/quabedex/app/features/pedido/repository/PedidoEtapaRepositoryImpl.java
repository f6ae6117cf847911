/*
 * Feeds an incremental load of pedido stages: findForBi returns the stages of one structure whose
 * update time is at or after the last load time, mapped straight from native SQL to
 * PedidoEtapaBIDTO rows.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoEtapaBIDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class PedidoEtapaRepositoryImpl implements PedidoEtapaRepositoryQuery,Serializable{

	private static final long serialVersionUID = 1L;
	
	@PersistenceContext
    private EntityManager manager;
	
	
	/**
	 * Read-only transaction: the query only reads, so no flush is needed.
	 */
	@Transactional(readOnly = true)
	@Override
	public List<PedidoEtapaBIDTO> findForBi(Long estruturaId, LocalDateTime dataHoraUltimaCarga) {
		// The comparison is >= rather than >, so a stage updated exactly at dataHoraUltimaCarga
		// comes back again on the next load; a null date makes the comparison match no rows.
		String sql="select pe.id,pe.estrutura_id,pe.nome,pe.ativo from pedido_etapa pe\n" + 
				" WHERE pe.estrutura_id=:estruturaId and pe.data_hora_atualizacao>=:dataHoraUltimaCarga";
		
		Query query=manager.createNativeQuery(sql, PedidoEtapaBIDTO.class);
		query.setParameter("estruturaId", estruturaId);
		query.setParameter("dataHoraUltimaCarga",dataHoraUltimaCarga);
		
		return query.getResultList();
	}

}
