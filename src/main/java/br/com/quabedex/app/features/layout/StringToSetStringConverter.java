/*
 * Vaadin binder converter that stores a set of strings as one comma-joined string and splits it
 * back into a set for display.
 */
package br.com.quabedex.app.features.layout;

import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StringToSetStringConverter implements Converter<Set<String>, String>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public Result<String> convertToModel(Set<String> presentation, ValueContext valueContext) {
        // Joins in the set's iteration order, so the order of elements in the stored string is not
        // fixed.
        return Result.ok(StringUtils.join(presentation, ","));
    }

    @Override
    public Set<String> convertToPresentation(String model, ValueContext valueContext) {
        // A null model gives an empty set. Splitting keeps empty middle pieces and does not trim
        // spaces, so "a,b,,a" becomes {"a","b",""} and "" becomes {""}.
        String[] arr = model == null ? new String[0] : model.split(",");
        return new HashSet<String>(Arrays.asList(arr));
    }
}
