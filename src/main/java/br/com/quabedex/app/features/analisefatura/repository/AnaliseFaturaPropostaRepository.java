/*
 * Spring Data JPA repository for AnaliseFaturaProposta entities with Long ids, adding derived
 * queries that return one analysis's proposals as a Set or delete all of them within a
 * transaction.
 */
package br.com.quabedex.app.features.analisefatura.repository;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaProposta;

import java.io.Serializable;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface AnaliseFaturaPropostaRepository extends JpaRepository<AnaliseFaturaProposta, Long>,Serializable{
@Modifying
@Transactional
void deleteByAnaliseFatura(AnaliseFatura af);
Set<AnaliseFaturaProposta> findByAnaliseFatura(AnaliseFatura af);
}
