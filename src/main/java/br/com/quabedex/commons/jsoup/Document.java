/*
 * Wraps a parsed jsoup Document as an Element that copies its tag, base URI and attributes and
 * prepends its HTML. It adds a select variant that throws JsoupException with the caller's message
 * when the CSS query finds nothing.
 */
package br.com.quabedex.commons.jsoup;

import br.com.quabedex.commons.exception.JsoupException;

import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class Document extends Element {

	public Document(org.jsoup.nodes.Document document) {
		super(document.tag(), document.baseUri(), document.attributes());
		prepend(document.html());
	}

	private Document(Tag tag, String baseUri, Attributes attributes) {
		super(tag, baseUri, attributes);
	}

	public Elements select(String cssQuery, String errorMessage) throws JsoupException {
		Elements elements = select(cssQuery);

		if (elements != null && elements.size() > 0) {
			return elements;
		} else {
			throw new JsoupException(errorMessage);
		}
	}

}
