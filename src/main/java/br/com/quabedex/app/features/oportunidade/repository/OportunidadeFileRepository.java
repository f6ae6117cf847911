/*
 * Spring Data JPA queries over import batches: listing and counting within a set of user ids,
 * lookups by status or external id, and today's usage count that feeds the daily import limit.
 */
package br.com.quabedex.app.features.oportunidade.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OportunidadeFileRepository extends JpaRepository<OportunidadeFile, Long>, Serializable {
    
    /**
     * The Long argument is matched against the id of estruturaTipo reached through the user's
     * estrutura. Only the requested page is returned, in ascending id order.
     */
    List<OportunidadeFile> findByEstruturaUsuarioEstruturaEstruturaTipoIdAndStatusProcessoOrderByIdAsc(Long estruturaId, StatusProcessoEnum status, Pageable pageable);

    Set<OportunidadeFile> findByEstruturaUsuarioEstrutura(Estrutura estrutura);

    OportunidadeFile findFirstByDataStoneId(Integer dataStoneId);
    
    /**
     * hierarquia holds EstruturaUsuario ids; results come newest id first, one page at a time.
     */
    @Query("SELECT o FROM OportunidadeFile o WHERE o.estruturaUsuario.id in :hierarquia order by o.id desc")
    List<OportunidadeFile> findByHierarquia(@Param("hierarquia") Long[] hierarquia, Pageable pageable);

    /**
     * The %:nomeArquivo% template wraps the filter in wildcards, so any file name containing it
     * matches.
     */
    @Query("SELECT o FROM OportunidadeFile o WHERE o.estruturaUsuario.id in :hierarquia and o.nomeArquivo like %:nomeArquivo% order by o.id desc")
    List<OportunidadeFile> findByHierarquiaAndNomeArquivo(@Param("hierarquia") Long[] hierarquia, @Param("nomeArquivo") String nomeArquivo, Pageable pageable);

    @Query("SELECT count(*) FROM OportunidadeFile o WHERE o.estruturaUsuario.id in :hierarquia order by o.id desc")
    int countByHierarquia(@Param("hierarquia") Long[] hierarquia);

    @Query("SELECT count(*) FROM OportunidadeFile o WHERE o.estruturaUsuario.id in :hierarquia and o.nomeArquivo like %:nomeArquivo% order by o.id desc")
    long countByHierarquiaAndNomeArquivo(@Param("hierarquia") Long[] hierarquia, @Param("nomeArquivo") String nomeArquivo);

    /**
     * Native MySQL query that counts item rows, not files, for all users of the estrutura. It
     * skips failed imports and keeps only imports whose date equals the database's current date.
     * Rejected imports carry no items, so they add nothing.
     */
    @Query(value = "SELECT count(*) total FROM oportunidade_file,oportunidade_file_item,estrutura_usuario where oportunidade_file.id=oportunidade_file_item.oportunidade_file_id and oportunidade_file.estrutura_usuario_id=estrutura_usuario.id and estrutura_usuario.estrutura_id=:estruturaId and oportunidade_file.status_processo !='FINALIZADO_COM_ERRO' and date_format(oportunidade_file.data_hora_importacao,'%Y-%m-%d')=current_date()", nativeQuery = true)
    Integer getTotalProcesso(@Param("estruturaId") Long estruturaId);
    
    List<OportunidadeFile> findByStatusProcesso(StatusProcessoEnum statusProcesso);
}
