/*
 * Units a distance may be expressed in: kilometres, miles or nautical miles.
 */
package br.com.quabedex.app.features.cep.model;

public enum DistanceUnitEnum {
	KM, 
	MILES, 
	NAUTICAL_MILES;
}
