/*
 * Wraps a browser video element whose controls are on from construction; HasSize lets callers set
 * its width and height.
 */
package br.com.quabedex.app.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;

/**
 * An HTML video element with the browser's controls.
 */
@Tag("video")
public class Video extends Component implements HasSize {

	private static final long serialVersionUID = 1L;

	public Video() {
		getElement().setAttribute("controls", true);
	}

	public void setSrc(String src) {
		// A null source is written as an empty src attribute.
		getElement().setAttribute("src", src == null ? "" : src);
	}
}
