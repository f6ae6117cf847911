/*
 * Spring Data JPA repository for CepBairro keyed by Long; both finders are derived from their
 * names, selecting by locality, optionally narrowed by exact name.
 */
package br.com.quabedex.app.features.cep.repository;

import br.com.quabedex.app.features.cep.model.CepBairro;
import br.com.quabedex.app.features.cep.model.CepLocalidade;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CepBairroRepository extends JpaRepository<CepBairro, Long>, Serializable {
	
	List<CepBairro> findByCepLocalidade(CepLocalidade cepLocalidade);
	
	List<CepBairro> findByNomeAndCepLocalidade(String nome, CepLocalidade cepLocalidade);
	
}
