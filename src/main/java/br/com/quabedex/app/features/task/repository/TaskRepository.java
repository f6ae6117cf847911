/*
 * Spring Data repository for Task entities keyed by Long, with derived queries that page, count or
 * delete tasks by their EstruturaUsuario.
 */
package br.com.quabedex.app.features.task.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.task.model.Task;

import java.io.Serializable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface TaskRepository extends JpaRepository<Task, Long>, Serializable
{
	/**
	 * Spring Data derives the query: one page of this user's tasks, newest creation time first.
	 */
	Page<Task> findByEstruturaUsuarioOrderByDataHoraCriacaoDesc(EstruturaUsuario eu, Pageable pageable);

	/**
	 * Counts this user's tasks; the ordering in the name does not change the count.
	 */
	long countByEstruturaUsuarioOrderByDataHoraCriacaoDesc(EstruturaUsuario eu);

	/**
	 * Removes every task whose EstruturaUsuario belongs to the given Estrutura, joining the
	 * caller's transaction or starting one.
	 */
	@Modifying
	@Transactional
	void deleteByEstruturaUsuarioEstrutura(Estrutura estrutura);
}
