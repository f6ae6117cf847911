/*
 * Spring Data JPA repository for MaterialApoio entities with Long ids. It combines the standard
 * JPA operations with the native queries declared in MaterialApoioRepositoryQuery.
 */
package br.com.quabedex.app.features.materialapoio.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoio;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface MaterialApoioRepository 
	extends JpaRepository<MaterialApoio, Long>, MaterialApoioRepositoryQuery,Serializable {

	/**
	 * Derived delete that removes every material whose EstruturaUsuario belongs to the given
	 * Estrutura.
	 */
	@Transactional
	@Modifying
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);
}
