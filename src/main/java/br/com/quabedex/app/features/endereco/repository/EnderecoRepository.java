/*
 * Spring Data JPA repository giving save and lookup for Endereco entities keyed by Long ids;
 * EnderecoService uses it.
 */
package br.com.quabedex.app.features.endereco.repository;

import br.com.quabedex.app.features.endereco.model.Endereco;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EnderecoRepository extends JpaRepository<Endereco, Long>, Serializable {

}
