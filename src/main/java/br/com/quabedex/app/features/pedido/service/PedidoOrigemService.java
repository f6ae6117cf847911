/*
 * Looks up order-origin records by structure type, either by a fixed name for the built-in origins
 * or by a name the caller gives, and lists them per structure type. The fixed-name getters all
 * delegate to the same repository finder, using the type of the given structure.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.repository.PedidoOrigemRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoOrigemService implements Serializable
{	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fixed origin name that getOrigemAtividade looks up for the structure's type.
	 */
	private final String ORIGEM = "NEOCRM";
	
	@Autowired
	private PedidoOrigemRepository pedidoOrigemRepository;
	
	public PedidoOrigem getOrigemConexao(Estrutura estrutura)
	{
		return pedidoOrigemRepository.findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), "CONEXAO");
	}
	
	public PedidoOrigem getPedidoVivoCorp(Estrutura estrutura)
	{
		return pedidoOrigemRepository.findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), "VIVO-CORP");
	}
	
	public PedidoOrigem getOrigemIW(Estrutura estrutura)
	{
		return pedidoOrigemRepository.findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), "IW");
	}
	
	public PedidoOrigem getOrigemByNome(EstruturaTipo estruturaTipo,String nome)
	{
		return pedidoOrigemRepository.findByEstruturaTipoAndNome(estruturaTipo, nome);
	}
	
	public PedidoOrigem getOrigemAtividade(Estrutura estrutura)
	{
		return pedidoOrigemRepository.findByEstruturaTipoAndNome(estrutura.getEstruturaTipo(), ORIGEM);
	}
	
	public PedidoOrigem getById(Long id)
	{
		// Throws NoSuchElementException when no origin has this id.
		return pedidoOrigemRepository.findById(id).get();
	}
	
	/**
	 * Returns only origins with the active flag set; getByEstruturaTipo below returns active and
	 * inactive ones alike.
	 */
	public List<PedidoOrigem> getByEstruturaTipoActiveOnly(EstruturaTipo estruturaTipo)
	{
		return pedidoOrigemRepository.findByEstruturaTipoIdAndAtivo(estruturaTipo.getId(),true); 
	}
	
	public List<PedidoOrigem> getByEstruturaTipo(EstruturaTipo estruturaTipo)
	{
		return pedidoOrigemRepository.findByEstruturaTipoId(estruturaTipo.getId()); 
	}
}
