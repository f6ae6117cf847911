/*
 * Base view container that the application's screens extend. It lays out a full-size, unpadded
 * vertical column and places each screen's content inside a full-height scroller. It shows
 * notifications through UIUtils.
 */
package br.com.quabedex.app.features.layout;

import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class ViewFrame extends VerticalLayout implements HasStyle, SecurityContext {

    private static final long serialVersionUID = 1L;

    /**
     * Stretches children horizontally and stacks them from the top with no padding or spacing, so
     * content fills the whole area.
     */
    public ViewFrame() {
        setAlignItems(Alignment.STRETCH);
        setJustifyContentMode(JustifyContentMode.START);
        setPadding(false);
        setSpacing(false);
        setSizeFull();
        addClassNames("text-xs", "m-0");
    }

    public void showNotification(String texto) {
        UIUtils.showNotification(texto);
    }

    public void setViewHeader(Component... components) {
    }

    /**
     * removeAll runs first, so every call replaces the previous content instead of stacking
     * another scroller.
     */
    public void setViewContent(Component components) {
        removeAll();
        Scroller scroller = UIUtils.createScroller(components);
        scroller.addClassNames("text-xs", "m-0");
        // 100% height lets the scroller take the frame's full height and scroll content that
        // overflows it.
        scroller.setHeight("100%");
        add(scroller);
    }

    public void setViewFooter(Component... components) {
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
    }
}
