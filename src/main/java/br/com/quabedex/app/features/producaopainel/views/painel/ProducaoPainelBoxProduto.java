/*
 * Builds the bold, centred, wrapping heading that names one product line on the production panel,
 * which ProducaoPainelView adds above each group of status cards.
 */
package br.com.quabedex.app.features.producaopainel.views.painel;

import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;

import com.vaadin.flow.component.html.H4;

public class ProducaoPainelBoxProduto {

	public VerticalContainer getBoxProduto(ProducaoDTO prod) {
		final VerticalContainer boxProduto = new VerticalContainer().setPaddingOn().setSpacingOn();
		boxProduto.setWidthFull();
		// The heading text comes from nomeLinha, which the view has already replaced with a
		// placeholder when it was null.
		final H4 lblProduto = new H4(prod.getNomeLinha());
		lblProduto.getStyle().set("fontWeight", "bold");
		lblProduto.setWidthFull();
		boxProduto.add(lblProduto);
		UIUtils.setTextWrap(lblProduto);
		UIUtils.setTextAlign(TextAlign.CENTER, lblProduto);
		return boxProduto;
	}
}
