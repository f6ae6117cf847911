/*
 * Renders a short text, such as a person's initials, in a square, rounded, centered badge with a
 * light contrast background and small semibold type.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.size.FontWeight;
import br.com.quabedex.app.features.layout.util.BorderRadius;

import com.vaadin.flow.component.orderedlayout.FlexComponent;

public class Initials extends FlexBoxLayout {

	private static final long serialVersionUID = 1L;
    /**
     * The CSS class name "initials" is applied to the badge so stylesheets can target it.
     */
    private String CLASS_NAME = "initials";

    public Initials(String initials) {
        setAlignItems(Alignment.CENTER);
        setBackgroundColor("var(--lumo-contrast-10pct)");
        setBorderRadius(BorderRadius.L);
        setClassName(CLASS_NAME);
        UIUtils.setFontSize(FontSize.S,this);
        UIUtils.setFontWeight(FontWeight._600,this);
        // Height and width are both the Lumo medium size, which keeps the badge square.
        setHeight("var(--lumo-size-m)");
        setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        setWidth("var(--lumo-size-m)");

        add(initials);
    }
}
