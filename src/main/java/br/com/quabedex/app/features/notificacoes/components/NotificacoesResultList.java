/*
 * Builds a scrollable Vaadin list with one row per notification. Each row holds a Details with a
 * Summary (subject and date) as its header, the cleaned HTML message as its body, an optional
 * download link, and a ToggleStatusButton beside it. The list never changes read state itself. A
 * click on a row's button calls every registered ChangeStatusListener with that row's
 * notification, button and summary. The listener can then save the change and call setLido on the
 * button and the summary to refresh the row.
 */
package br.com.quabedex.app.features.notificacoes.components;

import br.com.quabedex.app.features.notificacoes.model.Notificacoes;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * The list of notifications: each one a collapsible entry (subject and date as summary, the
 * message as content) with a button that toggles it between read and unread.
 */
public class NotificacoesResultList extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Receives the notification whose button was clicked, with the button and summary to update.
	 */
	@FunctionalInterface
	public interface ChangeStatusListener extends Serializable {
		/**
		 * Gets the exact button and summary of the clicked row, so the listener can update that
		 * row without rebuilding the list.
		 */
		void onChangeStatus(Notificacoes item, ToggleStatusButton button, Summary summary);
	}

	/**
	 * Button showing whether the notification is read; a click asks to toggle it.
	 */
	public static class ToggleStatusButton extends Button {

		private static final long serialVersionUID = 1L;

		/**
		 * Applies the theme first, then routes the initial state through setLido, so building and
		 * toggling share one display path.
		 */
		public ToggleStatusButton(boolean lido) {
			addThemeVariants(ButtonVariant.LUMO_SMALL, ButtonVariant.LUMO_TERTIARY);
			setLido(lido);
		}

		/**
		 * Only the display changes, not the entity. true shows the open envelope and offers "mark
		 * unread"; false shows the closed envelope and offers "mark read".
		 */
		public void setLido(boolean lido) {
			setIcon(lido ? VaadinIcon.ENVELOPE_OPEN_O.create() : VaadinIcon.ENVELOPE.create());
			setText(lido ? "Marcar como não lida" : "Marcar como lida");
		}
	}

	/**
	 * Summary line of a notification: subject and date, in bold while unread.
	 */
	public static class Summary extends HorizontalLayout {

		private static final long serialVersionUID = 1L;

		private final Span assunto = new Span();

		public Summary(Notificacoes n) {
			setDefaultVerticalComponentAlignment(FlexComponent.Alignment.BASELINE);
			assunto.setText(n.getAssunto());
			// A null dataHora gives an empty date span instead of failing on format.
			Span data = new Span(n.getDataHora() == null ? "" : n.getDataHora().format(FormatDate.DATETIME_BR.toDTF()));
			data.getStyle().set("font-size", "var(--lumo-font-size-s)").set("color", "var(--lumo-secondary-text-color)");
			add(assunto, data);
			// Sets the initial bold or normal weight from the entity's read flag.
			setLido(n.isLido());
		}

		/**
		 * Only the subject changes weight; the date span keeps its secondary style.
		 */
		public void setLido(boolean lido) {
			assunto.getStyle().set("font-weight", lido ? "normal" : "bold");
		}
	}

	/**
	 * Shared by every row's click lambda and read when the click happens, so a listener added
	 * after setItems still gets clicks. A listener added twice is called twice.
	 */
	private final List<ChangeStatusListener> listeners = new ArrayList<>();

	public NotificacoesResultList() {
		setWidthFull();
		// flex-grow and overflow:auto let the list take the remaining height and scroll inside it.
		getStyle().set("flex-grow", "1").set("overflow", "auto");
	}

	public void addChangeStatusListener(ChangeStatusListener listener) {
		listeners.add(listener);
	}

	/**
	 * Replaces the shown entries with the given notifications, in order.
	 */
	public void setItems(List<Notificacoes> items) {
		// Clears first, so repeated calls replace the rows instead of appending to them.
		removeAll();
		// Both null and an empty list show the placeholder text instead of an empty layout.
		if (items == null || items.isEmpty()) {
			add(new Span("Nenhuma notificação."));
			return;
		}
		for (Notificacoes n : items) {
			add(createItem(n));
		}
	}

	private HorizontalLayout createItem(Notificacoes n) {
		Summary summary = new Summary(n);
		Div mensagem = new Div();
		// pre-line turns newlines in plain-text messages into visible line breaks.
		mensagem.getStyle().set("white-space", "pre-line");
		// The message goes through jsoup's relaxed safelist before it is set as innerHTML, so
		// formatting tags such as tables are kept and tags outside the list are dropped. A null
		// message gives an empty body.
		mensagem.getElement().setProperty("innerHTML", n.getMensagem() == null ? "" : Jsoup.clean(n.getMensagem(), Safelist.relaxed()));
		Details details = new Details(summary, mensagem);
		// The link is added only when hashFile is non-null and non-empty. Its URL is computed
		// once, when the row is built, from hashFile and bucket.
		if (n.getHashFile() != null && !n.getHashFile().isEmpty()) {
			Anchor arquivo = new Anchor(StorageUtil.getUrlSign(n.getHashFile(), n.getBucket()).getUrl(), "Baixar arquivo");
			arquivo.setTarget("_blank");
			details.add(arquivo);
		}
		details.setWidthFull();
		ToggleStatusButton button = new ToggleStatusButton(n.isLido());
		// The lambda captures this row's n, button and summary, so each listener gets the objects
		// of the clicked row.
		button.addClickListener(e -> {
			for (ChangeStatusListener l : listeners) {
				l.onChangeStatus(n, button, summary);
			}
		});
		HorizontalLayout row = new HorizontalLayout(details, button);
		row.setWidthFull();
		// START alignment keeps the button at the top of the row when the Details expands.
		row.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.START);
		row.getStyle().set("border-bottom", "1px solid var(--lumo-contrast-10pct)");
		return row;
	}

}
