/*
 * Spring Data JPA repository for CepLogradouro, with derived finders by locality, neighbourhood,
 * CEP and name, plus one native join for free-text street search within a state.
 */
package br.com.quabedex.app.features.cep.repository;

import br.com.quabedex.app.features.cep.model.CepBairro;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepLogradouro;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CepLogradouroRepository extends JpaRepository<CepLogradouro, Long>, Serializable {
	
	List<CepLogradouro> findByCepLocalidade(CepLocalidade cepLocalidade);
	
	List<CepLogradouro> findByCepBairro(CepBairro cepBairro);
	
	/**
	 * Joins street to locality to state; the state acronym must match exactly while locality and
	 * street are substrings, so "SP", "Paulo", "Paulista" finds streets containing "Paulista" in
	 * SP localities containing "Paulo".
	 */
	@Query(nativeQuery = true, value="SELECT LOG.* FROM cep_logradouro as LOG inner join cep_localidade LOC on LOG.cep_localidade_id=LOC.id inner join cep_uf CU on LOC.cep_uf_sigla=CU.sigla "
			+ " where CU.sigla=:uf AND LOC.nome like %:localidade% and LOG.nome like %:logradouro%")
	List<CepLogradouro> findCepUfAndLikeLocalidadeAndLikeLogradouro(@Param("uf") String uf, @Param("localidade") String localidade, @Param("logradouro") String logradouro);

	/**
	 * Single-result lookup; more than one street with the same CEP makes it throw.
	 */
	CepLogradouro findByCep(String cep);

	List<CepLogradouro> findByNome(String nome);
}
