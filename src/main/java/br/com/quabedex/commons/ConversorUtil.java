/*
 * Parses numeric strings into Integers; equal values such as "7" and "07" collapse into one
 * element.
 */
package br.com.quabedex.commons;

import java.util.Set;
import java.util.stream.Collectors;

public class ConversorUtil {
    
    public Set<Integer> setStringToInteger(Set<String> lista){
        return lista.stream().map(Integer::valueOf).collect(Collectors.toSet());
    }

}
