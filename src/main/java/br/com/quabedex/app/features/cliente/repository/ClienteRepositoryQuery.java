/*
 * Declares the custom native-SQL client queries implemented by ClienteRepositoryImpl. They filter
 * and count clients under a user's access rules, match clients to trigger tags, edit tags in bulk,
 * and fetch the responsibles and contact persons of a client set.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteFilter;
import br.com.quabedex.app.features.cliente.model.ClienteLastOrderDTO;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavelDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pessoa.model.PessoaDTO;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;

public interface ClienteRepositoryQuery {

	public Set<ClienteDTO> filterCliente(ClienteFilter filter, EstruturaUsuario eu, Pageable pageable);

	public long countCliente(ClienteFilter filter, EstruturaUsuario eu);

	public List<ClienteLastOrderDTO> getByTriggers(Estrutura estrutura, ClienteTrigger trigger);

	/**
	 * action picks how tags is applied to the clients in listaIds; LIMPAR ignores tags.
	 */
	public void updateListaClienteTags(Estrutura estrutura, ClienteTagsActionEnum action, String tags,
			Set<Long> listaIds);

	public List<ClienteResponsavelDTO> getResponsaveis(Estrutura estrutura, Set<ClienteDTO> clientes);

	public List<PessoaDTO> getPessoas(Estrutura estrutura, Set<ClienteDTO> clientes);
}
