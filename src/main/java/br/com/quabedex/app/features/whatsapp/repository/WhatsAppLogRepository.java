/*
 * Spring Data JPA repository for WhatsAppLog that offers only the inherited CRUD methods.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppLog;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WhatsAppLogRepository extends JpaRepository<WhatsAppLog, Long>, Serializable {

}
