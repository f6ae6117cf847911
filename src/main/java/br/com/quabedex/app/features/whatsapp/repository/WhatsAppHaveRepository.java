/*
 * Spring Data JPA repository for WhatsAppHave, looked up by numero; findByNumero returns null when
 * nothing matches.
 */
package br.com.quabedex.app.features.whatsapp.repository;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WhatsAppHaveRepository extends JpaRepository<WhatsAppHave, Long>, Serializable {

  WhatsAppHave findByNumero(String numero);

}
