package br.com.quabedex.app.features.layout.size;

import java.io.Serializable;

/**
 * A sizing-scheme described by CSS-class names and a {@link #getVariable() variable}.
 */
public interface Size extends Serializable {

    /**
     * @return the variable of this size
     */
    String getVariable();

    /**
     * @return the CSS-class for the size-related spacing
     */
    String getSpacingClassName();

    /**
     * @return the CSS attributes for the size-related margins
     */
    String[] getMarginAttributes();

    /**
     * @return the CSS attributes for the size-related paddings
     */
    String[] getPaddingAttributes();

}
