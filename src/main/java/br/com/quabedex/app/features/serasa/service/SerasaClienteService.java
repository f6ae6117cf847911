/*
 * Looks up the Cliente for a CPF/CNPJ within the user's Estrutura. If the lookup finds none, it
 * calls ClienteService.getAndCreateCliente, so callers always get a result from one of the two
 * lookups.
 */
package br.com.quabedex.app.features.serasa.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SerasaClienteService implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private ClienteService clienteService;
	
	/**
	 * Returns whatever buscarPeloCnpj finds for the Estrutura. Only a null from that lookup
	 * triggers the second call.
	 */
	public Cliente getCliente(EstruturaUsuario estruturaUsuario, String cpfCnpj) {
		Cliente cliente = clienteService.buscarPeloCnpj(cpfCnpj, estruturaUsuario.getEstrutura());
		if (cliente==null) 
			cliente = clienteService.getAndCreateCliente(estruturaUsuario, cpfCnpj);
		return cliente;
	}
}
