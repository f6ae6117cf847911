/*
 * Inline pill showing a short text followed by a small close button, with a light primary
 * background and medium rounded corners. The pieces are laid out in a flex row centered vertically
 * and carry the token class name. The button has no listener in this class, so what closing does
 * is up to whoever builds the token.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.size.Left;
import br.com.quabedex.app.features.layout.size.Right;
import br.com.quabedex.app.features.layout.util.BorderRadius;
import br.com.quabedex.app.features.layout.util.Display;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;

/**
 * Token
 */
public class Token extends FlexBoxLayout {

    private static final long serialVersionUID = 1L;
    private final String CLASS_NAME = "token";

    /**
     * Construtor
     *
     * @param text
     */
    public Token(String text) {
        this.setAlignItems(FlexComponent.Alignment.CENTER);
        this.setBackgroundColor("var(--lumo-primary-color-10pct)");
        this.setBorderRadius(BorderRadius.M);
        this.setClassName("token");
        this.setDisplay(Display.INLINE_FLEX);
        // A small left padding and an extra-small right padding keep the close button near the
        // right edge, and extra-small spacing separates it from the label.
        this.setPadding(Left.S, Right.XS);
        this.setSpacing(Right.XS);

        // Label
        Span label = UIUtils.createSpan(FontSize.S, TextColor.BODY, text);

        // Close button
        Button button = UIUtils.createSmallButton(VaadinIcon.CLOSE_SMALL, "Fechar", ButtonVariant.LUMO_SMALL,
                ButtonVariant.LUMO_TERTIARY_INLINE);

        this.add(label, button);

    }
}
