/*
 * Task operations over TaskRepository: saving with a creation timestamp and title check, loading
 * by id, listing and counting per EstruturaUsuario, toggling completion, and deleting by id,
 * entity or Estrutura.
 */
package br.com.quabedex.app.features.task.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.task.model.Task;
import br.com.quabedex.app.features.task.repository.TaskRepository;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TaskService implements Serializable
{

	private static final long serialVersionUID = 1L;
	@Autowired
	private TaskRepository taskRepository;

	public Task save(Task task)
	{
		// The timestamp is set only on the first save and kept on later edits, so newest-first
		// order follows creation, not editing.
		if (task.getDataHoraCriacao() == null)
			task.setDataHoraCriacao(LocalDateTime.now());
		// An empty title is rejected with a BusinessException before anything is stored.
		if (task.getTitulo().isEmpty())
			throw new BusinessException("Titulo é obrigatório");

		return taskRepository.save(task);
	}

	public Task getById(Long id)
	{
		// Optional.get throws NoSuchElementException when no task has this id.
		return taskRepository.findById(id).get();
	}

	public Page<Task> get(EstruturaUsuario euContext, Pageable pageable)
	{
		return taskRepository.findByEstruturaUsuarioOrderByDataHoraCriacaoDesc(euContext, pageable);
	}

	public Long count(EstruturaUsuario euContext)
	{
		return taskRepository.countByEstruturaUsuarioOrderByDataHoraCriacaoDesc(euContext);
	}

	public Task alterarConcluido(Long taskId)
	{
		// Loads the task and delegates, so an unknown id throws before anything changes.
		return alterarConcluido(taskRepository.findById(taskId).get());
	}

	public Task alterarConcluido(Task task)
	{
		// Each call inverts the flag and saves it, so two calls restore the original value.
		task.setConcluido(!task.isConcluido());
		return taskRepository.save(task);
	}

	public void delete(Long taskId)
	{
		// Loading first means an unknown id throws instead of deleting nothing.
		taskRepository.delete(getById(taskId));
	}

	public void delete(Task task)
	{
		taskRepository.delete(task);
	}

	public void deleteByEstrutura(Estrutura e)
	{
		taskRepository.deleteByEstruturaUsuarioEstrutura(e);
	}
}
