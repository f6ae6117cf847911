/*
 * Runtime-retained method annotation holding permission names in value and a message with a
 * default, readable through reflection at run time.
 */
package br.com.quabedex.app.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HasPermissionMethod {
    String[] value();

    String message() default "Você não tem permissão para executar esta operação";
}
