/*
 * Spring Data JPA repository for BotProcess records, with queries derived from method names:
 * lookup by process name, plus listing and bulk deletion by type.
 */
package br.com.quabedex.app.features.bots.repository;

import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.bots.model.BotProcess;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface BotProcessRepository extends JpaRepository<BotProcess, Long>, Serializable{

	BotProcess findByProcessName(String processName);

	List<BotProcess> findByProcessType(BotTypeEnum type);

	@Modifying
	@Transactional
	void deleteByProcessType(BotTypeEnum type);

}
