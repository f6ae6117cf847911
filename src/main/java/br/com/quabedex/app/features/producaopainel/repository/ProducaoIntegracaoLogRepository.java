/*
 * Spring Data JPA repository for ProducaoIntegracaoLog entries, read by Estrutura, time and
 * executada flag.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.producaopainel.model.ProducaoIntegracaoLog;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProducaoIntegracaoLogRepository extends JpaRepository<ProducaoIntegracaoLog, Long> , Serializable{

	/**
	 * GreaterThan is strict, so a log whose dataHora equals dataUltimaAtualizacao is left out.
	 */
	List<ProducaoIntegracaoLog> findByEstruturaAndDataHoraGreaterThanAndExecutada(Estrutura estrutura, LocalDateTime dataUltimaAtualizacao, Boolean executada);
	
}
