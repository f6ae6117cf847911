/*
 * Wraps ProducaoPedidoEtapaRepository for the etapas linked to a ProducaoColunas. The list and
 * count methods apply the same name filter, so a paged view can show one page together with the
 * total of the same filtered set.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoEtapa;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPedidoEtapaRepository;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProducaoPedidoEtapaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ProducaoPedidoEtapaRepository pper;

	public ProducaoPedidoEtapa save(ProducaoPedidoEtapa ppe) {
		return pper.save(ppe);
	}

	/**
	 * Only delete runs inside its own transaction here; save relies on the repository's default
	 * behaviour.
	 */
	@Transactional
	public void delete(ProducaoPedidoEtapa ppe) {
		pper.delete(ppe);
	}

	/**
	 * A null or empty name lists every etapa of the column. Otherwise only etapas whose name
	 * contains the text are listed, paged by pageable.
	 */
	public List<ProducaoPedidoEtapa> getEtapas(ProducaoColunas pc, String nome, Pageable pageable) {
		if (nome == null || nome.isEmpty())
			return pper.findByProducaoColunas(pc, pageable);
		else
			return pper.findByProducaoColunasAndPedidoEtapaNomeContains(pc, nome, pageable);
	}

	/**
	 * Uses the same branch as getEtapas so the total agrees with the pages it lists.
	 */
	public long countEtapas(ProducaoColunas pc, String nome) {
		if (nome == null || nome.isEmpty())
			return pper.countByProducaoColunas(pc);
		else
			return pper.countByProducaoColunasAndPedidoEtapaNomeContains(pc, nome);
	}

}
