package br.com.quabedex.app.features.kanbanpedidos.model;

import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.kanbanpedidos.KanbanColunaView;

import java.io.Serializable;

/**
 * Ties a rendered card container to its column view and the kanban entry behind it, plus an
 * activity id. UI code holding the card can then reach the data it shows.
 */
public class KanbanViewDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Long atividadeId;

	private KanbanColunaView coluna;
	
	private VerticalContainer card;
	
	private KanbanPedidos kp;

	/**
	 * @return the atividadeId
	 */
	public Long getAtividadeId() {
		return atividadeId;
	}

	/**
	 * @param atividadeId the atividadeId to set
	 */
	public void setAtividadeId(Long atividadeId) {
		this.atividadeId = atividadeId;
	}

	/**
	 * @return the coluna
	 */
	public KanbanColunaView getColuna() {
		return coluna;
	}

	/**
	 * @param coluna the coluna to set
	 */
	public void setColuna(KanbanColunaView coluna) {
		this.coluna = coluna;
	}

	/**
	 * @return the card
	 */
	public VerticalContainer getCard() {
		return card;
	}

	/**
	 * @param card the card to set
	 */
	public void setCard(VerticalContainer card) {
		this.card = card;
	}

	/**
	 * @return the kp
	 */
	public KanbanPedidos getKp() {
		return kp;
	}

	/**
	 * @param kp the kp to set
	 */
	public void setKp(KanbanPedidos kp) {
		this.kp = kp;
	}

}
