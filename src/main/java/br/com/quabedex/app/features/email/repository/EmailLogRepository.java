package br.com.quabedex.app.features.email.repository;

import br.com.quabedex.app.features.email.model.EmailLog;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Between includes both ends, so a log sent exactly at fimMes is counted.
 */
public interface EmailLogRepository extends JpaRepository<EmailLog, Long>, Serializable {

	/**
	 * Conta os e-mails enviados no período informado
	 * @param inicioMes
	 * @param fimMes
	 */
	long countByDataHoraEnvioBetween(LocalDateTime inicioMes, LocalDateTime fimMes);
    
    
    
}
