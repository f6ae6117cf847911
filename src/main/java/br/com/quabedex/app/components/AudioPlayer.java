/*
 * Wraps a browser audio element whose controls are on from construction; setSource changes what it
 * plays.
 */
package br.com.quabedex.app.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;

/**
 * An HTML audio element with the browser's controls.
 */
@Tag("audio")
public class AudioPlayer extends Component {

	private static final long serialVersionUID = 1L;

	public AudioPlayer() {
		getElement().setAttribute("controls", true);
	}

	public void setSource(String url) {
		// A null URL is written as an empty src attribute, not left as it was.
		getElement().setAttribute("src", url == null ? "" : url);
	}
}
