package br.com.quabedex.app.features.portabilidade.repository;

import br.com.quabedex.app.features.portabilidade.model.Operadora;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Carriers of the portability base, looked up by their code.
 */
public interface OperadoraRepository extends JpaRepository<Operadora, Long>, Serializable {

	Operadora findFirstByCodigo(String codigo);

	Operadora findFirstByNomeIgnoreCase(String nome);
}
