/*
 * A dialog for picking one emoji from the EmojiEnum constants, shown 100 at a time. show() builds
 * the layout and paging buttons, then calls showEmojis(), which refills the shared content
 * container for the current page. Clicking an emoji stores its button in select and closes the
 * dialog, after which getSelectName and getSelectValue read the choice. Nothing is displayed until
 * show() is called.
 */
package br.com.quabedex.app.features.emoji;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;

public class EmojiView extends Dialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Current page index, clamped by the arrow buttons to 0..19; page p shows constants p*100 to
	 * p*100+99, so page 3 covers indices 300 to 399.
	 */
	private int page = 0;
	private final HorizontalContainer content = new HorizontalContainer();
	private Button select;

	public EmojiView() {

	}

	/**
	 * Returns the button id, which showEmojis sets to the constant's name(); returns an empty
	 * string when nothing has been picked yet.
	 */
	public String getSelectName() {
		if (select == null) {
			return "";
		}
		return select.getId().get();
	}

	/**
	 * Returns the button text, which is the constant's toString(), or an empty string before any
	 * pick.
	 */
	public String getSelectValue() {
		if (select == null) {
			return "";
		}
		return select.getText();
	}

	public void show() {
		final VerticalContainer main = new VerticalContainer();
		main.setWidth("780px");
		this.setWidth("815px");

		final Button bNext = UIUtils.createSmallButton(VaadinIcon.ARROW_CIRCLE_RIGHT, "Próxima pagina");
		bNext.addClickListener(e -> {
			// Page 19, covering indices 1900 to 1999, is the last reachable page, so further
			// clicks redraw that page.
			if (page >= 19) {
				page = 19;
			} else {
				page++;
			}
			showEmojis();
		});

		final Button bPrev = UIUtils.createSmallButton(VaadinIcon.ARROW_CIRCLE_LEFT, "Pagina Anterior");
		bPrev.addClickListener(e -> {
			if (page <= 0) {
				page = 0;
			} else {
				page--;
			}
			showEmojis();
		});

		final Button bClose = UIUtils.createSmallButton(VaadinIcon.CLOSE_CIRCLE, "Fechar");
		bClose.addClickListener(e -> {
			this.close();
		});

		final HorizontalContainer hButtons = new HorizontalContainer(bPrev, bClose, bNext);
		hButtons.setWidthFull();
		hButtons.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

		main.add(content);

		showEmojis();

		this.add(main, hButtons);
		this.open();
	}

	private void showEmojis() {
		// Clearing first makes each page replace the previous buttons instead of appending to
		// them.
		content.removeAll();
		final EmojiEnum[] emojis = EmojiEnum.values();
		int i = 0;
		// 100 emojis per page
		for (i = (page * 100); i <= ((page * 100) + 99); i++) {
			final Button b = UIUtils.createSmallButton(emojis[i].toString());
			b.setId(emojis[i].name());
			// Each listener captures its own button b, so the one clicked becomes select.
			b.addClickListener(e -> {
				this.select = b;
				this.close();
			});

			content.add(b);
		}
	}
}
