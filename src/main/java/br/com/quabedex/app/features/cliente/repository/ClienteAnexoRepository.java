/*
 * Spring Data JPA repository for ClienteAnexo records with Long ids. Each finder's query is
 * derived from its method name and looks attachments up by client or client id, by client plus
 * file name, by owning Estrutura, or by stored file hash.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteAnexo;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClienteAnexoRepository extends JpaRepository<ClienteAnexo, Long>, Serializable {

	List<ClienteAnexo> findByCliente(Cliente cliente);

	List<ClienteAnexo> findByClienteId(Long id);

	List<ClienteAnexo> findByClienteAndNomeArquivo(Cliente cliente, String nomeArquivo);

	List<ClienteAnexo> findByEstruturaUsuarioEstrutura(Estrutura estrutura);

	/**
	 * Returns a list, so several attachments can share one hash.
	 */
	List<ClienteAnexo> findByHashArquivo(String hash);
	
}
