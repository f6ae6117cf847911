/*
 * Spring Data JPA repository for AnaliseFaturaItem entities with Long ids; its two derived queries
 * list or delete every item tied to one AnaliseFatura, and the delete runs inside a transaction.
 */
package br.com.quabedex.app.features.analisefatura.repository;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaItem;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface AnaliseFaturaItemRepository extends JpaRepository<AnaliseFaturaItem, Long>,Serializable{
@Modifying
@Transactional
void deleteByAnaliseFatura(AnaliseFatura af);
List<AnaliseFaturaItem> findByAnaliseFatura(AnaliseFatura af);
}
