/*
 * Stateless static helpers for Vaadin views. Button factories put Lumo theme variants and an
 * optional tooltip on a new Button. Notification methods wrap the text in a clickable Div and open
 * it only when a current UI exists. Formatters turn values into pt-BR text, giving "" for null,
 * and CSS setters write one inline style property to each component passed. Scrolling runs short
 * JavaScript on the client, either on a given Scroller or on an element found by id.
 */
package br.com.quabedex.app.features.layout;

import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.size.FontWeight;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.layout.util.Overflow;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.layout.util.WhiteSpace;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.shared.HasTooltip;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Static helpers that build buttons, spans and fields, show notifications, format values (pt-BR)
 * and set CSS styles on components.
 */
public class UIUtils {

	/**
	 * Fixed pt-BR locale, so formatting doesn't follow the server's default locale; getLocale
	 * hands the same value to callers.
	 */
	private static final Locale LOCALE = Locale.forLanguageTag("pt-BR");
	/**
	 * Day first, then month, then a four-digit year, all zero-padded; formatters are immutable and
	 * thread-safe, so one shared instance serves every call.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	/**
	 * Milliseconds that the default and success notifications stay open; errors, warnings and
	 * process messages use 5000 instead.
	 */
	private static final int NOTIFICATION_DURATION = 3000;

	private UIUtils() {
	}

	/* ==== BUTTONS ==== */

	private static Button withTooltip(Button button, String tooltip) {
		// A null or empty tooltip leaves the button without one; it never clears a tooltip set
		// before.
		if (tooltip != null && !tooltip.isEmpty()) {
			button.setTooltipText(tooltip);
		}
		return button;
	}

	private static Button small(Button button, String tooltip) {
		button.addThemeVariants(ButtonVariant.LUMO_SMALL);
		return withTooltip(button, tooltip);
	}

	/**
	 * Icon-only small button: LUMO_ICON sizes it for an icon without text, then the extra variants
	 * are added, and passing none adds nothing more.
	 */
	private static Button smallIcon(Component icon, String tooltip, ButtonVariant... variants) {
		Button button = small(new Button(icon), tooltip);
		button.addThemeVariants(ButtonVariant.LUMO_ICON);
		button.addThemeVariants(variants);
		return button;
	}

	public static Button createSmallButton(String text) {
		return small(new Button(text), null);
	}

	public static Button createSmallButton(String text, String tooltip) {
		return small(new Button(text), tooltip);
	}

	public static Button createSmallButton(String text, VaadinIcon icon) {
		return small(new Button(text, new Icon(icon)), null);
	}

	public static Button createSmallButton(String text, VaadinIcon icon, String tooltip) {
		return small(new Button(text, new Icon(icon)), tooltip);
	}

	public static Button createSmallButton(VaadinIcon icon, String tooltip) {
		return smallIcon(new Icon(icon), tooltip);
	}

	public static Button createSmallButton(VaadinIcon icon, String tooltip, ButtonVariant... variants) {
		return smallIcon(new Icon(icon), tooltip, variants);
	}

	public static Button createSmallButton(Icon icon, String tooltip) {
		return smallIcon(icon, tooltip);
	}

	public static Button createSmallButton(LineAwesomeIcon icon, String tooltip) {
		return smallIcon(icon.create(), tooltip);
	}

	public static Button createButton(String text, String tooltip) {
		return withTooltip(new Button(text), tooltip);
	}

	public static Button createButton(String text, String tooltip, ButtonVariant variant) {
		Button button = createButton(text, tooltip);
		button.addThemeVariants(variant);
		return button;
	}

	/**
	 * Unlike the other factories, this one and the next set no tooltip and no theme variant.
	 */
	public static Button createButton(String text, VaadinIcon icon) {
		return new Button(text, new Icon(icon));
	}

	public static Button createButton(String text, LineAwesomeIcon icon) {
		return new Button(text, icon.create());
	}

	public static Button createButton(Icon icon, String tooltip, ButtonVariant variant) {
		Button button = new Button(icon);
		button.addThemeVariants(ButtonVariant.LUMO_ICON, variant);
		return withTooltip(button, tooltip);
	}

	public static Button createIconButton(LineAwesomeIcon icon, String tooltip) {
		Button button = new Button(icon.create());
		button.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_TERTIARY);
		return withTooltip(button, tooltip);
	}

	/**
	 * Small button with icon and tooltip, filled as primary in the success colour;
	 * createErrorButton does the same in the error colour.
	 */
	public static Button createSuccessButton(String text, VaadinIcon icon, String tooltip) {
		Button button = createSmallButton(text, icon, tooltip);
		button.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SUCCESS);
		return button;
	}

	public static Button createErrorButton(String text, VaadinIcon icon, String tooltip) {
		Button button = createSmallButton(text, icon, tooltip);
		button.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		return button;
	}

	public static Button createCloseButton() {
		return createSmallButton(VaadinIcon.CLOSE, "Fechar", ButtonVariant.LUMO_TERTIARY);
	}

	public static Button createCloseButton(String text) {
		return createSmallButton(text, VaadinIcon.CLOSE);
	}

	public static Button createSaveButton() {
		Button button = createSmallButton("Salvar", VaadinIcon.CHECK);
		button.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		return button;
	}

	public static Button createSearchButton() {
		return createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
	}

	public static Button createEditButton() {
		return createSmallButton(VaadinIcon.EDIT, "Editar");
	}

	public static Button createDeleteButton() {
		return createSmallButton(VaadinIcon.TRASH, "Excluir", ButtonVariant.LUMO_ERROR);
	}

	public static Button createInsertButton() {
		return createSmallButton(VaadinIcon.PLUS, "Novo");
	}

	/**
	 * A null or empty text falls back to the icon-only insert button; otherwise the text shows
	 * beside the plus icon, and the tooltip is the same either way.
	 */
	public static Button createInsertButton(String text) {
		return text == null || text.isEmpty() ? createInsertButton() : createSmallButton(text, VaadinIcon.PLUS, "Novo");
	}

	public static Button createExportButton() {
		return createSmallButton(VaadinIcon.DOWNLOAD, "Exportar");
	}

	public static Button createExportButton(String text) {
		return createSmallButton(text, VaadinIcon.DOWNLOAD, "Exportar");
	}

	/**
	 * A button that scrolls the scroller to its top.
	 */
	public static Button createTopButton(Scroller scroller) {
		Button button = createSmallButton(VaadinIcon.ARROW_CIRCLE_UP, "Ir ao topo");
		// The snippet runs in the browser with this bound to the scroller's element, so only that
		// scroller moves.
		button.addClickListener(e -> scroller.getElement().executeJs("this.scrollTop = 0"));
		return button;
	}

	/**
	 * A button that scrolls the scroller to its end.
	 */
	public static Button createBottomButton(Scroller scroller) {
		Button button = createSmallButton(VaadinIcon.ARROW_CIRCLE_DOWN, "Ir ao final");
		// Setting scrollHeight overshoots the largest scroll offset, and the browser clamps it, so
		// the scroller lands at its end.
		button.addClickListener(e -> scroller.getElement().executeJs("this.scrollTop = this.scrollHeight"));
		return button;
	}

	/* ==== COMPONENTS ==== */

	public static H5 createHeader(String text) {
		return new H5(text);
	}

	public static Span createBreakWrapSpan(String text) {
		Span span = new Span(text);
		setTextWrap(span);
		return span;
	}

	public static Span createSmallSpan(String text) {
		return createSpan(FontSize.S, text);
	}

	public static Span createSpan(FontSize size, String text) {
		Span span = new Span(text);
		setFontSize(size, span);
		return span;
	}

	public static Span createSpan(FontSize size, TextColor color, String text) {
		Span span = createSpan(size, text);
		setTextColor(color, span);
		return span;
	}

	/**
	 * Small, with a clear button; createEmailField sets up an EmailField the same way.
	 */
	public static TextField createTextField(String label) {
		TextField field = new TextField(label);
		field.addThemeVariants(TextFieldVariant.LUMO_SMALL);
		field.setClearButtonVisible(true);
		return field;
	}

	public static EmailField createEmailField(String label) {
		EmailField field = new EmailField(label);
		field.addThemeVariants(TextFieldVariant.LUMO_SMALL);
		field.setClearButtonVisible(true);
		return field;
	}

	public static Scroller createScroller(Component content) {
		Scroller scroller = new Scroller(content);
		// Vertical scrolling only, and full width so the scroller spans its parent.
		scroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
		scroller.setWidthFull();
		return scroller;
	}

	public static ProgressBar createProgressBar() {
		ProgressBar progressBar = new ProgressBar();
		// Indeterminate, so it shows activity without a value and callers need not update it.
		progressBar.setIndeterminate(true);
		return progressBar;
	}

	/* ==== NOTIFICATIONS ==== */

	/**
	 * Shows nothing when called outside a UI thread (no current UI).
	 */
	public static void showNotification(String text) {
		showNotification(text, null, NOTIFICATION_DURATION, Notification.Position.BOTTOM_START);
	}

	/**
	 * The text may hold HTML (e.g. "&lt;BR&gt;").
	 */
	public static void showNotification(String text, NotificationVariant variant, int duration,
			Notification.Position position) {
		// UI.getCurrent is null on threads not bound to a UI, such as background tasks run outside
		// UI.access; the call is then silently dropped.
		if (UI.getCurrent() == null) {
			return;
		}
		Div content = new Div();
		// Set as innerHTML, so markup in text is rendered rather than shown literally; null gives
		// an empty notification.
		content.getElement().setProperty("innerHTML", text == null ? "" : text);
		Notification notification = new Notification(content);
		notification.setDuration(duration);
		notification.setPosition(position);
		if (variant != null) {
			notification.addThemeVariants(variant);
		}
		// Clicking the message closes it before its duration ends.
		content.addClickListener(e -> notification.close());
		notification.open();
	}

	public static void showError(String text) {
		// Errors, warnings and process messages stay 5000 ms in the middle of the screen, longer
		// and more visible than the 3000 ms bottom-start default.
		showNotification(text, NotificationVariant.LUMO_ERROR, 5000, Notification.Position.MIDDLE);
	}

	public static void showWarning(String text) {
		showNotification(text, NotificationVariant.LUMO_CONTRAST, 5000, Notification.Position.MIDDLE);
	}

	public static void showSucess(String text) {
		showNotification(text, NotificationVariant.LUMO_SUCCESS, NOTIFICATION_DURATION,
				Notification.Position.BOTTOM_START);
	}

	public static void showProcessNotification() {
		showProcessNotification("Processo iniciado, você será avisado em notificações quando terminar");
	}

	public static void showProcessNotification(String text) {
		showNotification(text, NotificationVariant.LUMO_PRIMARY, 5000, Notification.Position.MIDDLE);
	}

	/* ==== FORMATTING ==== */

	public static Locale getLocale() {
		return LOCALE;
	}

	public static String formatCurrency(BigDecimal value) {
		// NumberFormat is not thread-safe, so each call builds a new instance rather than sharing
		// one. The pt-BR format gives the real symbol, dot grouping and a comma decimal, e.g.
		// 1234.5 as R$ 1.234,50.
		return value == null ? "" : NumberFormat.getCurrencyInstance(LOCALE).format(value);
	}

	public static String formatDate(LocalDate date) {
		return date == null ? "" : DATE.format(date);
	}

	public static String formatDateTime(LocalDateTime dateTime) {
		return dateTime == null ? "" : DATE_TIME.format(dateTime);
	}

	/**
	 * Example: 1234567 becomes 1.234.567.
	 */
	public static String formatThousand(int value) {
		return NumberFormat.getIntegerInstance(LOCALE).format(value);
	}

	/**
	 * Shows exactly decimals fraction digits, padding with zeros or rounding half-even (the
	 * NumberFormat default): formatDecimal(2.5, 2) gives 2,50 and formatDecimal(0.125, 2) gives
	 * 0,12.
	 */
	public static String formatDecimal(double value, int decimals) {
		NumberFormat format = NumberFormat.getNumberInstance(LOCALE);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(value);
	}

	/* ==== CSS ==== */

	private static void setStyle(String property, String value, Component... components) {
		// With no components, nothing is written.
		for (Component component : components) {
			component.getElement().getStyle().set(property, value);
		}
	}

	public static void setShadow(Shadow shadow, Component... components) {
		setStyle("box-shadow", shadow.getValue(), components);
	}

	public static void setFontSize(FontSize size, Component... components) {
		setStyle("font-size", size.getValue(), components);
	}

	public static void setFontWeight(FontWeight weight, Component... components) {
		setStyle("font-weight", weight.getValue(), components);
	}

	public static void setTextAlign(TextAlign align, Component... components) {
		setStyle("text-align", align.getValue(), components);
	}

	public static void setTextColor(TextColor color, Component... components) {
		setStyle("color", color.getValue(), components);
	}

	public static void setTextColor(String color, Component... components) {
		setStyle("color", color, components);
	}

	public static void setColor(Color color, Component... components) {
		setStyle("color", color.getValue(), components);
	}

	public static void setBackgroundColor(Color color, Component... components) {
		setStyle("background-color", color.getValue(), components);
	}

	public static void removeBackgroundColor(Component... components) {
		for (Component component : components) {
			component.getElement().getStyle().remove("background-color");
		}
	}

	/**
	 * Width defaults to 1px.
	 */
	public static void setBorder(BorderStyle style, Component... components) {
		setBorder(style, "1px", components);
	}

	public static void setBorder(BorderStyle style, String width, Component... components) {
		setStyle("border-style", style.name().toLowerCase(Locale.ROOT), components);
		setStyle("border-width", width, components);
	}

	public static void setOverflow(Overflow overflow, Component... components) {
		setStyle("overflow", overflow.getValue(), components);
	}

	public static void setWhiteSpace(WhiteSpace whiteSpace, Component... components) {
		setStyle("white-space", whiteSpace.getValue(), components);
	}

	/**
	 * Lets long text wrap, breaking words when needed.
	 */
	public static void setTextWrap(Component... components) {
		// white-space normal undoes any nowrap set elsewhere, and overflow-wrap anywhere lets a
		// long unbroken word split at any character.
		setStyle("white-space", "normal", components);
		setStyle("overflow-wrap", "anywhere", components);
	}

	/**
	 * A dialog loses its overlay padding; other components get padding 0.
	 */
	public static void removePadding(Component... components) {
		for (Component component : components) {
			// Dialog content renders in an overlay, so an inline padding on the dialog element
			// would not remove it; the theme variant is used instead.
			if (component instanceof Dialog dialog) {
				dialog.addThemeVariants(DialogVariant.LUMO_NO_PADDING);
			} else {
				component.getElement().getStyle().set("padding", "0");
			}
		}
	}

	public static void setTooltip(String text, Component... components) {
		for (Component component : components) {
			// Components with tooltip support get a Vaadin tooltip; others get the native title
			// attribute, where null becomes an empty title.
			if (component instanceof HasTooltip hasTooltip) {
				hasTooltip.setTooltipText(text);
			} else {
				component.getElement().setAttribute("title", text == null ? "" : text);
			}
		}
	}

	/* ==== SCROLLING ==== */

	public static void goToUp(String id) {
		scroll(id, "0");
	}

	public static void scrollToBottom(String id) {
		scroll(id, "e.scrollHeight");
	}

	private static void scroll(String id, String position) {
		UI ui = UI.getCurrent();
		if (ui != null) {
			// The id goes in as parameter $0, not into the script text; only position is
			// concatenated, and goToUp and scrollToBottom pass the fixed values 0 and
			// e.scrollHeight. A missing element is skipped in the browser, and with no current UI
			// nothing runs.
			ui.getPage().executeJs("const e = document.getElementById($0); if (e) { e.scrollTop = " + position + "; }",
					id);
		}
	}
}
