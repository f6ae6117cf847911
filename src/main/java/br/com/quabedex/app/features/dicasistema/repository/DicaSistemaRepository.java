/*
 * Spring Data repository for DicaSistema rows, where each row's lista_tipo_estrutura column holds
 * a comma-separated list of structure type names and padrao marks the default tip. The native
 * queries use MySQL FIND_IN_SET to match one type name against an entry of that list.
 */
package br.com.quabedex.app.features.dicasistema.repository;

import br.com.quabedex.app.features.dicasistema.model.DicaSistema;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DicaSistemaRepository extends JpaRepository<DicaSistema, Long>, Serializable {

    /**
     * FIND_IN_SET matches whole list entries only, so a row stored as "A,B" matches "B" while "AB"
     * would not match "A". Ordering by padrao desc puts the default tip first.
     */
    @Query(nativeQuery = true, value = "SELECT d.* FROM dica_sistema d WHERE FIND_IN_SET(:estruturaTipo,d.lista_tipo_estrutura) order by d.padrao desc")
    public List<DicaSistema> getByEstruturaTipo(@Param("estruturaTipo") String estruturaTipo);

    @Query(nativeQuery = true, value = "SELECT d.* FROM dica_sistema d WHERE FIND_IN_SET(:estruturaTipo,d.lista_tipo_estrutura) and d.modulo=:modulo order by d.padrao desc")
    public List<DicaSistema> getByEstruturaTipoAndModule(@Param("estruturaTipo") String estruturaTipo, @Param("modulo") String modulo);

    public Page<DicaSistema> findByTituloContains(String titulo, Pageable pageable);

    /**
     * Returns each distinct non-empty module name used by tips of the type, sorted alphabetically.
     */
    @Query(nativeQuery = true, value = "SELECT d.modulo FROM dica_sistema d WHERE FIND_IN_SET(:estruturaTipo,d.lista_tipo_estrutura) and modulo is not null  and modulo !='' group by d.modulo order by d.modulo")
    public List<String> findModulesList(@Param("estruturaTipo") String estruturaTipo);

    /**
     * Expects at most one default row per type; updatePadrao is what keeps that true before a new
     * default is saved.
     */
    @Query(nativeQuery = true, value = "SELECT d.* FROM dica_sistema d WHERE FIND_IN_SET(:estruturaTipo,d.lista_tipo_estrutura) and d.padrao=1")
    public DicaSistema getPadrao(@Param("estruturaTipo") String estruturaTipo);

    public long countByTituloContains(String titulo);

    @Modifying
    @Query(nativeQuery = true, value = "update dica_sistema set padrao=0 where padrao=1 and find_in_set(:tipo,lista_tipo_estrutura)")
    public void updatePadrao(@Param("tipo") String tipo);
}
