/*
 * Looks up an environment variable via System.getenv; null when unset.
 */
package br.com.quabedex.commons.enviroment;

public class EnvironmentVariables {

	public static String getValue(String variable) {
		return System.getenv(variable);
	}

}
