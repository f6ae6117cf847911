/*
 * Shows a zero-based Spring Data page as a one-based label with previous and next buttons. A click
 * does not move the paginator itself: it only sends currentPage minus or plus one to each
 * registered listener. The caller is expected to load that page and pass the result back to
 * updateState, which stores the page number and count and then recomputes the label and buttons in
 * refresh. Until updateState is first called, both fields are 0.
 */
package br.com.quabedex.app.features.notificacoes.components;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Page navigation of the notifications screen: previous/next buttons and "x de y". Pages are
 * zero-based; the listeners receive the requested page.
 */
public class NotificacoesPaginator extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Receives the zero-based page the user asked for.
	 */
	@FunctionalInterface
	public interface ChangePageListener extends Serializable {
		void onChangePage(int page);
	}

	private final Button btnAnterior = new Button(VaadinIcon.ANGLE_LEFT.create());

	private final Button btnProxima = new Button(VaadinIcon.ANGLE_RIGHT.create());

	private final Span lblPagina = new Span();

	private final List<ChangePageListener> listeners = new ArrayList<>();

	/**
	 * Zero-based, and starts at 0 with totalPages 0, so a new paginator shows "0 de 0" with both
	 * buttons disabled.
	 */
	private int currentPage;

	private int totalPages;

	public NotificacoesPaginator() {
		setWidthFull();
		setPadding(true);
		setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
		setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
		btnAnterior.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		btnProxima.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		// The lambdas read currentPage when clicked, so they always use the value from the latest
		// updateState.
		btnAnterior.addClickListener(e -> fire(currentPage - 1));
		btnProxima.addClickListener(e -> fire(currentPage + 1));
		add(btnAnterior, lblPagina, btnProxima);
		refresh();
	}

	/**
	 * Listeners run in the order they were added; with none registered a click has no effect.
	 */
	private void fire(int page) {
		for (ChangePageListener l : listeners) {
			l.onChangePage(page);
		}
	}

	private void refresh() {
		// Adds one for display, except when there are no pages. For example, page 2 of 5 shows "3
		// de 5", and an empty result shows "0 de 0".
		lblPagina.setText((totalPages == 0 ? 0 : currentPage + 1) + " de " + totalPages);
		btnAnterior.setEnabled(currentPage > 0);
		// On the last page, e.g. page 4 of 5, 4 + 1 < 5 is false and the button is disabled; with
		// 0 pages both buttons are disabled.
		btnProxima.setEnabled(currentPage + 1 < totalPages);
	}

	/**
	 * Takes the current page number and the page count from the loaded page.
	 */
	public void updateState(Page<?> page) {
		// Spring Data page numbers are zero-based, matching currentPage directly.
		currentPage = page.getNumber();
		totalPages = page.getTotalPages();
		refresh();
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void addChangePageListener(ChangePageListener listener) {
		listeners.add(listener);
	}

}
