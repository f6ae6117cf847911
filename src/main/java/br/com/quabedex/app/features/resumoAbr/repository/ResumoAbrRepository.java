/*
 * Spring Data JPA repository for ResumoAbrFile that adds JPQL counts and paged lookups limited to
 * rows whose user id is in a given array. The name variants also require nomeArquivo to contain
 * the given text. Each count shares its WHERE clause with the matching find, so a total agrees
 * with the pages it describes.
 */
package br.com.quabedex.app.features.resumoAbr.repository;

import br.com.quabedex.app.features.resumoAbr.model.ResumoAbrFile;

import java.io.Serializable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ResumoAbrRepository extends JpaRepository<ResumoAbrFile, Long>, Serializable {

	
	@Query("SELECT count(*) FROM ResumoAbrFile o WHERE o.estruturaUsuario.id in :hierarquia order by o.id desc")
    public long countByHierarquia(@Param("hierarquia") Long[] hierarquia);
	
	/**
	 * Spring Data wraps the bound value in %, so "abc" matches "lote_abc.xlsx"; a % or _ inside
	 * the value acts as a wildcard too.
	 */
	@Query("SELECT count(*) FROM ResumoAbrFile o WHERE o.estruturaUsuario.id in :hierarquia and nomeArquivo LIKE %:nomeArquivo% order by o.id desc")
    public long countByHierarquiaAndNomeArquivo(@Param("hierarquia") Long[] hierarquia,@Param("nomeArquivo") String  nomeArquivo);
	
	
	/**
	 * Ordering is fixed by the query, highest id first, and the Pageable supplies only page and
	 * size.
	 */
	@Query("SELECT o FROM ResumoAbrFile o WHERE o.estruturaUsuario.id in :hierarquia order by o.id desc")
    public Page<ResumoAbrFile> findByHierarquia(@Param("hierarquia") Long[] hierarquia, Pageable pageable);
	
	@Query("SELECT o FROM ResumoAbrFile o WHERE o.estruturaUsuario.id in :hierarquia and nomeArquivo LIKE %:nomeArquivo% order by o.id desc")
    public Page<ResumoAbrFile> findByHierarquiaAndNomeArquivo(@Param("hierarquia") Long[] hierarquia,@Param("nomeArquivo") String  nomeArquivo, Pageable pageable);
	
}
