package br.com.quabedex.app.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Controlar o acesso na View
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface HasPermissionView {
	/**
	 * Parâmetros que controlam o acesso
	 */
    String[] value();
}
