/*
 * Vaadin binder converter between a Double field value and a BigDecimal model value. A missing
 * input is treated as zero on the way to the model.
 */
package br.com.quabedex.app.features.layout;

import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

import java.io.Serializable;
import java.math.BigDecimal;

public class DoubleToBigDecimalConverter implements Converter<Double, BigDecimal>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public Result<BigDecimal> convertToModel(Double presentation, ValueContext valueContext) {
        // A null field value becomes 0.0, so the model never receives null. An emptied field
        // therefore stores zero.
        if (presentation == null)
            presentation = 0.0;
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than
        // the long binary expansion.
        return Result.ok(BigDecimal.valueOf(presentation));
    }

    @Override
    public Double convertToPresentation(BigDecimal model, ValueContext valueContext) {
        return model == null ? null : model.doubleValue();
    }
}
