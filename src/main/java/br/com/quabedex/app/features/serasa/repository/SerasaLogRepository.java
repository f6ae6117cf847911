/*
 * Spring Data JPA repository for SerasaLog entities keyed by Long, with only the inherited CRUD
 * and paging methods.
 */
package br.com.quabedex.app.features.serasa.repository;

import br.com.quabedex.app.features.serasa.model.SerasaLog;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SerasaLogRepository extends JpaRepository<SerasaLog, Long>, Serializable {}
