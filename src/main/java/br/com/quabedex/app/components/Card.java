/*
 * Builds a full-size, shadowed card in three stacked boxes for header, content and footer. The
 * header and content boxes are added at construction. The footer box joins the card only when
 * setFooter receives at least one element. The setters return the card, so calls can be chained.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class Card extends VerticalContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * The three boxes are created once and reused; setters change their children but never replace
	 * the boxes.
	 */
	private final VerticalContainer headerBox = new VerticalContainer();
	private final VerticalContainer contentBox = new VerticalContainer();
	private final HorizontalContainer footerBox = new HorizontalContainer();

	public Card() {
		super();
		this.setPadding(false);
		headerBox.setAlignItems(Alignment.START);
		headerBox.setWidthFull();
		headerBox.setPadding(false);

		contentBox.setAlignItems(Alignment.START);
		contentBox.setId("contentBox");

		// The footer is capped at 40px high so it stays a single strip under the content.
		footerBox.setMaxHeight("40px");
		footerBox.setAlignItems(Alignment.CENTER);
		footerBox.setPadding(false);

		// setDefaultParam repeats setPadding(false) and also sets full size, space-between
		// justification and a small shadow.
		setDefaultParam();
		add(headerBox, contentBox);
	}

	/**
	 * This removes the header box itself, so a later setHeader fills a box that is no longer
	 * shown.
	 */
	public void removeHeader() {
		remove(headerBox);
	}

	private void setDefaultParam() {
		this.setWidthFull();
		this.setHeightFull();
		this.setPadding(false);
		this.setJustifyContentMode(JustifyContentMode.BETWEEN);
		UIUtils.setShadow(Shadow.S, this);
	}

	public Card setHeader(String header) {
		// The text is upper-cased, so "Vendas" is shown as "VENDAS". Removing the old children
		// makes this call replace the header rather than add to it.
		H4 h4 = new H4(header.toUpperCase());
		h4.setWidthFull();
		headerBox.removeAll();
		headerBox.add(h4);
		return this;
	}

	public Card addContent(Component component) {
		contentBox.add(component);
		return this;
	}

	/**
	 * Unlike addContent, this skips null entries. It appends to the existing content instead of
	 * replacing it.
	 */
	public Card setContent(Component... components) {
		for (Component component : components) {
			if (component != null) {
				contentBox.add(component);
			}
		}
		return this;
	}

	public Card setFooter(Component... footers) {
		// A null or empty array leaves the card as it is, with no footer box added.
		if (footers == null || footers.length <= 0) {
			return this;
		}
		for (Component footer : footers) {
			if (footer != null) {
				footerBox.add(footer);
			}
		}
		// The footer box is added after the header and content, so it sits at the bottom of the
		// card.
		add(footerBox);
		return this;
	}

	public VerticalLayout getHeaderBox() {
		return headerBox;
	}

	public VerticalLayout getContentBox() {
		return contentBox;
	}

	public HorizontalLayout getFooterBox() {
		return footerBox;
	}
}
