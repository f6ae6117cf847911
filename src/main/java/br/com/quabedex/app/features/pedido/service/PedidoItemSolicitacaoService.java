/*
 * Looks up item request types for an EstruturaTipo by fixed names, plus the list of active ones.
 * Every lookup goes to the repository with the type and either a name or the active flag.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoItemSolicitacaoService implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These names must match the stored request names exactly, accents and spacing included.
	 */
	private final String PORTADO = "PORTADO";
	private final String NOVO = "NOVO";
	private final String RENOVACAO = "RENOVAÇÃO";
	private final String NOVO_PORTADO = "NOVO / PORTADO";
	@Autowired
	private PedidoItemSolicitacaoRepository repository;
	
	public PedidoItemSolicitacao getPortado(EstruturaTipo et) {
		// For this one operator the ported lookup uses the combined name instead of PORTADO; every
		// other operator uses PORTADO.
		if(et.getOperadora().equals(OperadoraEnum.TIM))
			return repository.findByEstruturaTipoAndNome(et, NOVO_PORTADO);
		return repository.findByEstruturaTipoAndNome(et, PORTADO);
	}

	public PedidoItemSolicitacao getNovo(EstruturaTipo et) {
		return repository.findByEstruturaTipoAndNome(et, NOVO);
	}
	public PedidoItemSolicitacao getRenovacao(EstruturaTipo et) {
		return repository.findByEstruturaTipoAndNome(et, RENOVACAO);
	}
	public List<PedidoItemSolicitacao> getAtivos(EstruturaTipo et) {
		return repository.findByEstruturaTipoAndAtivo(et, Boolean.TRUE);
	}

	public PedidoItemSolicitacao getByNome(EstruturaTipo et, String nome) {
		return repository.findByEstruturaTipoAndNome(et, nome);
	}
}
