/*
 * Spring Data repository for VivoProspectBiEstrutura, whose query is derived from the method name.
 */
package br.com.quabedex.app.features.vivo.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiEstrutura;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VivoProspectBiEstruturaRepository
		extends JpaRepository<VivoProspectBiEstrutura, Long>, Serializable {

	/**
	 * Returns null when nothing matches and throws if more than one row matches.
	 */
	VivoProspectBiEstrutura findByEstruturaAndCpfCnpj(Estrutura estrutura, String cpfCnpj);

}
