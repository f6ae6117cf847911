/*
 * Spring Data derived queries over EmailAtividade. The paged list and the count by structure feed
 * the view's lazy grid, and the other two filter on the structure's active flag and the activity's
 * own flag.
 */
package br.com.quabedex.app.features.email.repository;

import br.com.quabedex.app.features.email.model.EmailAtividade;
import br.com.quabedex.app.features.email.model.EmailAtividadeTipoEnum;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface EmailAtividadeRepository extends JpaRepository<EmailAtividade, Long>, Serializable {
	/**
	 * The method name follows estruturaUsuario.estrutura, and the Pageable limits the rows to one
	 * grid page.
	 */
	List<EmailAtividade> findByEstruturaUsuarioEstrutura(Estrutura estrutura, Pageable pageable);
	
	
	long countByEstruturaUsuarioEstrutura(Estrutura estrutura);
	
	/**
	 * Verifica atividades de acordo com o status dos parâmetros
	 * @param estruturaUsuario_estruturaAtivo
	 * @param ativo
	 */
	List<EmailAtividade> findByEstruturaUsuarioEstruturaAtivoAndAtivo(Boolean estruturaUsuario_estruturaAtivo, Boolean ativo);


	/**
	 * Returns the first activity matching the structure flag, the active flag and the type, or
	 * null if none matches.
	 */
	EmailAtividade findFirstByEstruturaUsuarioEstruturaAtivoAndAtivoAndTipo(Boolean estruturaUsuario_estruturaAtivo,
			Boolean ativo, EmailAtividadeTipoEnum tipo);
}
