package br.com.quabedex.app.features.layout;

/**
 * Border settings for FlexBoxLayout; Style holds the CSS border-style values.
 */
public class Border {

	public enum Style {

		DOTTED("dotted"),
		SOLID("solid");

		private final String value;

		Style(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private Border() {
	}
}
