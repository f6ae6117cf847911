/*
 * Spring Data JPA access to CepLocalidade, mixing derived finders, JPQL and one native query.
 * Lookups go by state, name, locality type, IBGE code or general CEP. setDddByUfAndNome writes a
 * DDD in bulk. findLocatesAround computes each row's great-circle distance in SQL, keeps rows
 * within kms of the given coordinates and leaves out the origin's own id.
 */
package br.com.quabedex.app.features.cep.repository;

import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepTipoLocalidadeEnum;
import br.com.quabedex.app.features.cep.model.CepUf;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CepLocalidadeRepository extends JpaRepository<CepLocalidade, Long>, Serializable {
	
	/**
	 * Returns a single entity; if several rows match all three criteria, Spring Data throws
	 * instead of choosing one.
	 */
	@Query(" from CepLocalidade as CL where CL.cepUf=:cepUf and CL.nome = :nome and CL.cepTipoLocalidade=:tipoLocalidade")
	CepLocalidade findByUfAndNome(@Param("cepUf") CepUf cepUf, @Param("nome") String nome, @Param("tipoLocalidade") CepTipoLocalidadeEnum tipoLocalidade);
	
	/**
	 * Bulk update bypasses loaded entities and ignores locality type, so every locality with that
	 * state and name receives the DDD, unlike the three-criteria lookup above.
	 */
	@Modifying
	@Query("update CepLocalidade CL set CL.ddd = :ddd where CL.cepUf = :cepUf and CL.nome = :nome")
	void setDddByUfAndNome(@Param("cepUf") CepUf cepUf, @Param("nome") String nome, @Param("ddd") String ddd);
	
	/**
	 * Unlike findByUfAndNome, the locality type here is fixed by the literal 1 rather than passed
	 * in.
	 */
	@Query(" from CepLocalidade as CL where CL.cepUf=:cepUf and CL.cepTipoLocalidade = 1")
	List<CepLocalidade> findByCepUf(@Param("cepUf") CepUf cepUf);
	
	/**
	 * Wildcards on both sides make this a substring match, so "Paulo" matches any name containing
	 * it; case sensitivity follows the database collation.
	 */
	@Query(" from CepLocalidade as CL where CL.nome like %:nome% and CL.cepUf=:cepUf")
	List<CepLocalidade> findLikeNomeAndCepUf(@Param("nome") String nome, @Param("cepUf") CepUf cepUf);

	CepLocalidade findByCodigoIbge(String codigoIbge);

	/**
	 * Exact match on cepGeral; duplicate values would make this single-result call throw.
	 */
	CepLocalidade findByCepGeral(String cep);
	
	// Great-circle distance in km (Earth radius 6371 km) from the origin coordinates
	@Query(nativeQuery = true, value = "SELECT *, (6371 *\n"
			+ "        acos(\n"
			+ "            cos(radians(:latitudeOrigem)) *\n"
			+ "            cos(radians(latitude)) *\n"
			+ "            cos(radians(:longitudeOrigem) - radians(longitude)) +\n"
			+ "            sin(radians(:latitudeOrigem)) *\n"
			+ "            sin(radians(latitude))\n"
			+ "        )) AS distance\n"
			+ "FROM cep_localidade HAVING distance <= :kms AND id !=:localidadeOrigemId ")
	List<CepLocalidade> findLocatesAround(@Param("localidadeOrigemId") Long localidadeOrigemId,
			@Param("latitudeOrigem") Double latitude, @Param("longitudeOrigem") Double longitude, @Param("kms") Long kms);
	
	@Query(value = "FROM CepLocalidade WHERE cepTipoLocalidade = 1")
	List<CepLocalidade> findAllCidades();

	/**
	 * Overloads the derived findByCodigoIbge(String), but the explicit query selects localities
	 * whose code is null or empty.
	 */
	@Query(value = "from CepLocalidade where codigoIbge is null or codigoIbge='' ")
	List<CepLocalidade> findByCodigoIbge();
	
}
