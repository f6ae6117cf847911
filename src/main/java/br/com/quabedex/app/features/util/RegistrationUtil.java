/*
 * Collects listener registration handles so they can all be removed at once.
 */
package br.com.quabedex.app.features.util;

import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;

public class RegistrationUtil {
	private final List<Registration> registrations;
	
	public RegistrationUtil() {
		this.registrations = new ArrayList<>();
	}
	
	public void add(Registration registration) {
		this.registrations.add(registration);
	}
	
	public void clear() {
		// Each handle is removed, then the list is emptied so a later clear does not remove them
		// again.
		this.registrations.forEach(r -> r.remove());
		this.registrations.clear();
	}

}
