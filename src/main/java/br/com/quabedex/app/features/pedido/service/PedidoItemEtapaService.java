/*
 * Finds, creates and saves the item stages (PedidoItemEtapa) of an Estrutura. A stage is keyed by
 * name, Estrutura and origin id, and getAndCreate creates and saves a missing stage directly
 * through the repository. salvar refuses a stage that has no Estrutura.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.repository.PedidoItemEtapaRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoItemEtapaService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The name getEtapaInicial passes to getAndCreate.
	 */
	private final String NOME_ETAPA_INICIAL = "CONCLUIDO";

	@Autowired
	private PedidoItemEtapaRepository pedidoItemEtapaRepository;

	public List<PedidoItemEtapa> getAllAtivos(Estrutura e) {
		return pedidoItemEtapaRepository.findByEstruturaAndAtivo(e, true);
	}
	
	public PedidoItemEtapa getEtapaInicial(Estrutura estrutura, PedidoOrigem origem) {
		return getAndCreate(estrutura, NOME_ETAPA_INICIAL, origem);
	}
	
	/**
	 * Rejects a stage without an Estrutura before saving.
	 */
	public PedidoItemEtapa salvar(PedidoItemEtapa itemEtapa) {
		
		if (itemEtapa.getEstrutura() == null)
			throw new BusinessException("Estrutura nao informada");
		
		return pedidoItemEtapaRepository.save(itemEtapa);
	}
	public PedidoItemEtapa getByIdAndEstrutura(Long id, Estrutura estrutura) {
		return pedidoItemEtapaRepository.findByIdAndEstrutura(id, estrutura);
	}

	public List<PedidoItemEtapa> getByEstrutura(Estrutura estrutura) {
		return pedidoItemEtapaRepository.findByEstrutura(estrutura);
	}

	/**
	 * When several rows match, the first one the repository returns is used, and null is returned
	 * when none match.
	 */
	public PedidoItemEtapa getByNameAndPedidoOrigemAndEstrutura(Estrutura estrutura, String nome, Long idPedidoOrigem) {
		List<PedidoItemEtapa> listaPedidoItemEtapa = pedidoItemEtapaRepository.findByNomeAndEstruturaAndPedidoOrigemId(nome,
				estrutura, idPedidoOrigem);
		if (listaPedidoItemEtapa != null && listaPedidoItemEtapa.size() > 0) {
			return listaPedidoItemEtapa.get(0);
		} else {
			return null;
		}
	}
	
	public PedidoItemEtapa getByNome(Estrutura estrutura, String nome, PedidoOrigem pedidoOrigem) {

		if (nome == null) {
			throw new BusinessException("Nome da Etapa do item pedido não informado");
		}
		// replace runs a single pass over non-overlapping pairs of spaces, then trim strips the
		// ends. For example, "A   B" with three spaces becomes "A  B" with two, so longer runs are
		// only shortened.
		nome = nome.replace("  ", " ").trim();
		if (nome.isEmpty()) {
			throw new BusinessException("Nome da etapa do item pedido não informado");
		}
		
		// pedidoOrigem is dereferenced here, so it must not be null.
		return getByNameAndPedidoOrigemAndEstrutura(estrutura, nome, pedidoOrigem.getId());
	}
	
	public PedidoItemEtapa getAndCreate(Estrutura estrutura, String nome, PedidoOrigem pedidoOrigem) {

		if (nome == null) {
			throw new BusinessException("Nome da Etapa do item pedido não informado");
		}
		nome = nome.replace("  ", " ").trim();
		if (nome.isEmpty()) {
			throw new BusinessException("Nome da etapa do item pedido não informado");
		}
		// If no stage matches, a new one is saved as active with an empty description. It is saved
		// through the repository directly, so the Estrutura check in salvar is not run.
		PedidoItemEtapa pie = getByNameAndPedidoOrigemAndEstrutura(estrutura, nome, pedidoOrigem.getId());
		if (pie == null) {
			pie = new PedidoItemEtapa();
			pie.setAtivo(true);
			pie.setEstrutura(estrutura);
			pie.setNome(nome);
			pie.setDescricao("");
			pie.setPedidoOrigem(pedidoOrigem);
			pie = pedidoItemEtapaRepository.save(pie);
		}
		return pie;
	}
}
