/*
 * Builds a bordered, shadowed card in a column. Its first row is a centred, small-font header
 * strip, and below it sits either a single text value or a layout the caller supplies. Both
 * constructors pass into create with null for the content they don't take, and that null decides
 * which branch fills the card below the header.
 */
package br.com.quabedex.app.components.containers;

import br.com.quabedex.app.features.layout.Border;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.Bottom;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.size.Left;
import br.com.quabedex.app.features.layout.size.Right;
import br.com.quabedex.app.features.layout.size.Top;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.layout.util.TextAlign;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

public class BoxMain extends FlexBoxLayout {
	private static final long serialVersionUID = 1L;

	/**
	 * Text variant: body is null, so create shows valor in the dotted value box.
	 */
	public BoxMain(String header, String valor) {
		create(header, valor, null);
	}

	/**
	 * Custom variant: valor is null, and the given layout is added unchanged under the header.
	 */
	public BoxMain(String header, FlexBoxLayout body) {
		create(header, null, body);
	}

	/**
	 * The header row is added before the body, so in the column direction set first it always sits
	 * on top.
	 */
	private void create(String header, String valor, FlexBoxLayout body) {
		setFlexDirection(FlexLayout.FlexDirection.COLUMN);
		UIUtils.setShadow(Shadow.S, this);
		setPadding(Bottom.S, Top.S, Left.S, Right.S);
		setBorder(Border.Style.SOLID, "1px", Color.AQUAMARINE);
		final FlexBoxLayout boxHeader = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
		boxHeader.setWidthFull();
		// The header strip gets its own fixed background, separate from the card's border colour.
		boxHeader.setBackgroundColor("#F0ECEB");
		final Span spanHeader = new Span(header);
		spanHeader.getElement().getStyle().set("text-overflow", "ellipsis");
		spanHeader.setWidthFull();
		UIUtils.setTextAlign(TextAlign.CENTER, spanHeader);
		UIUtils.setTextColor(TextColor.TERTIARY, spanHeader);
		UIUtils.setFontSize(FontSize.XXS, spanHeader);
		boxHeader.add(spanHeader);
		add(boxHeader);
		// Without a custom body, the value is shown in a dotted box below the header
		if (body == null) {
			final FlexBoxLayout boxNumeros = new FlexBoxLayout();
			boxNumeros.setWidthFull();
			final Span spanQuantidade = new Span(valor);
			spanQuantidade.getStyle().set("border-style", "dotted");
			spanQuantidade.getStyle().set("border-width", "1px");
			spanQuantidade.getStyle().set("border-color", "#DDD7D7");
			UIUtils.setTextAlign(TextAlign.CENTER, spanHeader);
			UIUtils.setTextAlign(TextAlign.CENTER, spanQuantidade);
			UIUtils.setFontSize(FontSize.XS, spanQuantidade);
			// The value span takes all free width in its row, so its dotted border stretches
			// across the card with the text centred inside.
			boxNumeros.setFlexGrow(1, spanQuantidade);
			boxNumeros.add(spanQuantidade);
			add(boxNumeros);
		} else {
			add(body);
		}
	}

}
