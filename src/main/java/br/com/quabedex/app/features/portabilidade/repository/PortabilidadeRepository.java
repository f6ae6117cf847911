package br.com.quabedex.app.features.portabilidade.repository;

import br.com.quabedex.app.features.portabilidade.model.Portabilidade;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Portability records keyed by the phone number.
 */
public interface PortabilidadeRepository extends JpaRepository<Portabilidade, Long>, Serializable {
}
