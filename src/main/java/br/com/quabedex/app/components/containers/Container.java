/*
 * Wraps a Vaadin Dialog as a draggable, resizable dialog. Its content goes into a scrollable
 * vertical layout, and its footer holds close, scroll-down, scroll-up and save buttons. The
 * constructor wires the footer, then the layout, then adds a hidden message row above the
 * scroller. Callers fill the content through insert, reach the buttons through the getters to
 * attach their own actions, and call setJustClose for views that only need closing. The scroller's
 * generated id is shared state that the up and down buttons use to target this dialog's scroller.
 */
package br.com.quabedex.app.components.containers;

import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class Container extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;

	/**
	 * Buttons
	 */
	private final Button btnClose = UIUtils.createCloseButton();
	private final Button btnSave = UIUtils.createSaveButton();
	/**
	 * Icon-only buttons whose tooltips and click listeners are set in setFooter.
	 */
	private final Button bDown = new Button(LineAwesomeIcon.ARROW_CIRCLE_DOWN_SOLID.create());
	private final Button bUp = new Button(LineAwesomeIcon.ARROW_CIRCLE_UP_SOLID.create());

	/**
	 * Content
	 */
	private final VerticalContainer dialogLayout = new VerticalContainer();
	private final Scroller scroller = new Scroller(dialogLayout);
	/**
	 * Prefixed with "scroller-" and suffixed by HashUtil.getUUI(). It serves both as the
	 * scroller's element id and as the target the scroll buttons pass to UIUtils, so the two uses
	 * must stay in sync.
	 */
	private final String scrollerId = "scroller-" + HashUtil.getUUI();
	/**
	 * Hidden by setLayout; the span inside it is styled with white text.
	 */
	private final HorizontalContainer messageContainer = new HorizontalContainer();
	private final Span spanMessage = new Span();

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public Container() {
		setId("containerX");
		setMinWidth("360px");
		setDraggable(true);
		setCloseOnOutsideClick(false);
		setResizable(true);

		setFooter();
		setLayout();

		add(messageContainer);
		add(scroller);
	}

	/**
	 * Removes only inserted content; the footer buttons and the message row stay.
	 */
	public void clear() {
		dialogLayout.removeAll();
	}

	/**
	 * Leaves close as the only visible footer button. The others come back only through setVisible
	 * on the buttons returned by the getters.
	 */
	public void setJustClose() {
		btnClose.setVisible(true);
		bUp.setVisible(false);
		bDown.setVisible(false);
		btnSave.setVisible(false);
	}

	/**
	 * No save action is attached here; callers add their listener through this getter.
	 */
	public Button getButtonSave() {
		return btnSave;
	}

	public Button getButtonClose() {
		return btnClose;
	}

	public Button getButtonDown() {
		return bDown;
	}

	public Button getButtonUp() {
		return bUp;
	}

	public void setHeader(String text) {
		setHeaderTitle(text);
	}

	public void insert(Component... components) {
		dialogLayout.add(components);
	}

	private void setFooter() {
		bUp.setWidth("min-content");
		bUp.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_SMALL);
		bUp.getElement().setProperty("title", "Ir ao topo");
		bUp.addClickListener(click -> UIUtils.goToUp(scrollerId));

		bDown.setWidth("min-content");
		bDown.addThemeVariants(ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_SMALL);
		bDown.getElement().setProperty("title", "Ir ao final");
		bDown.addClickListener(click -> goToDown());

		{
			// Footer order from left to right is close, down, up, save.
			getFooter().add(btnClose, bDown, bUp, btnSave);
		}
	}

	private void setLayout() {
		addThemeVariants(DialogVariant.LUMO_NO_PADDING);

		dialogLayout.setSizeFull();
		{
			scroller.setId(scrollerId);
			scroller.addClassName("p-xs");
			scroller.setHeight("99%");
			dialogLayout.setPadding(false);
			dialogLayout.setSpacing(false);
			dialogLayout.setAlignItems(FlexComponent.Alignment.STRETCH);
		}
		messageContainer.setVisible(false);
		messageContainer.add(spanMessage);
		spanMessage.getElement().getStyle().set("color", Color.WHITE.getValue());
	}

	public void setHorizontalAlign(FlexComponent.Alignment align) {
		dialogLayout.setAlignItems(align);
	}

	/**
	 * The boxed Boolean is unboxed when passed on, so null throws a NullPointerException.
	 */
	public void setSpacing(Boolean spacing) {
		dialogLayout.setSpacing(spacing);
	}

	public void setPadding(Boolean padding) {
		dialogLayout.setPadding(padding);
	}

	/**
	 * Does the same as the down button and can also be called directly, for example after insert.
	 */
	public void goToDown() {
		UIUtils.scrollToBottom(scrollerId);
	}

}
