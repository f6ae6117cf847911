/*
 * Builds one fixed-width card for a single panel row, with the column name on top and the quantity
 * and formatted value side by side below it. The view creates a new instance for every row and
 * adds each card to the wrapping row of its product, so cards move to a new line when the row runs
 * out of width.
 */
package br.com.quabedex.app.features.producaopainel.views.painel;

import br.com.quabedex.app.features.layout.Border;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.math.BigDecimal;

public class ProducaoPainelBoxStatus {

	public FlexBoxLayout boxStatus(ProducaoDTO prod) {
		final FlexBoxLayout boxPainel = new FlexBoxLayout();
		boxPainel.setFlexDirection(FlexLayout.FlexDirection.COLUMN);
		// A fixed width keeps every card in a wrapping row the same size.
		boxPainel.setWidth("180px");
		UIUtils.setShadow(Shadow.S, boxPainel);
		boxPainel.setPaddingS();
		boxPainel.setBorder(Border.Style.DOTTED, "2px", Color.BLUE);

		final FlexBoxLayout boxStatus = new FlexBoxLayout();
		boxStatus.setWidthFull();
		final Span spanStatus = new Span(prod.getNomeColuna());
		UIUtils.setTextColor(TextColor.TERTIARY, spanStatus);
		boxStatus.add(spanStatus);
		boxPainel.add(boxStatus);

		final FlexBoxLayout boxNumeros = new FlexBoxLayout();
		boxNumeros.setWidthFull();
		// Quantity and value must be non-null, because calling toString or doubleValue on a null
		// one throws before the card is built.
		final Span spanQuantidade = new Span(prod.getQuantidade().toString());
		spanQuantidade.getStyle().set("border-style", "dotted");
		spanQuantidade.getStyle().set("border-width", "1px");
		spanQuantidade.getStyle().set("border-color", "#DDD7D7");
		final Span spanValor = new Span(UIUtils.formatCurrency(BigDecimal.valueOf(prod.getValor().doubleValue())));
		spanValor.getStyle().set("border-style", "dotted");
		spanValor.getStyle().set("border-width", "1px");
		spanValor.getStyle().set("border-color", "#DDD7D7");
		UIUtils.setTextAlign(TextAlign.CENTER, spanStatus);
		UIUtils.setTextAlign(TextAlign.RIGHT, spanValor);
		UIUtils.setTextAlign(TextAlign.CENTER, spanQuantidade);
		UIUtils.setTextWrap(spanQuantidade, spanValor);
		// With grow factors 1 and 2, the free space in the numbers row is split one part to the
		// quantity and two parts to the value; for example, 90px spare gives 30px and 60px.
		boxNumeros.setFlexGrow(1, spanQuantidade);
		boxNumeros.setFlexGrow(2, spanValor);
		boxNumeros.add(spanQuantidade, spanValor);
		boxPainel.add(boxNumeros);
		return boxPainel;
	}
}
