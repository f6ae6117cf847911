/*
 * The small JSON reader and writer that the stand-in servers of stubs/ share (they run on the JDK alone,
 * compiled together by stubs/start.sh); written for this project.
 */
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Minimal JSON: parse to Map/List/String/Double/Boolean/null, and write those back. */
final class Json {
	private final String s;
	private int i;
	private Json(String s) { this.s = s; }

	static Object parse(String s) {
		Json j = new Json(s);
		try {
			Object v = j.value();
			if (j.skip() && j.i != s.length()) throw new IllegalArgumentException("Unexpected character at " + j.i);
			return v;
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			throw new IllegalArgumentException("Malformed JSON near " + j.i);
		}
	}

	private boolean skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return true; }

	private char next() {
		if (skip() && i >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
		return s.charAt(i);
	}

	private Object value() {
		char c = next();
		if (c == '"') return string();
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			char end = c == '{' ? '}' : ']', sep = ',';
			i++;
			if (next() == end) i++;
			else while (sep == ',') {
				if (c == '[') list.add(value());
				else {
					String k = string();
					if (next() != ':') throw new IllegalArgumentException("Expected ':' at " + i);
					i++;
					map.put(k, value());
				}
				sep = next();
				i++;
				if (sep != ',' && sep != end) throw new IllegalArgumentException("Expected ',' or '" + end + "' at " + (i - 1));
			}
			return c == '{' ? map : list;
		}
		for (String w : new String[] { "true", "false", "null" }) {
			if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		if (start == i) throw new IllegalArgumentException("Unexpected character at " + i);
		return Double.valueOf(s.substring(start, i));
	}

	private String string() {
		if (next() != '"') throw new IllegalArgumentException("Expected a string at " + i);
		StringBuilder b = new StringBuilder();
		for (char c = s.charAt(++i); c != '"'; c = s.charAt(++i)) {
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
				else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
			}
			b.append(c);
		}
		i++;
		return b.toString();
	}

	static String write(Object o) {
		if (o == null) return "null";
		StringBuilder b = new StringBuilder();
		if (o instanceof Map<?, ?> m) {
			m.forEach((k, v) -> b.append(b.length() == 0 ? "{" : ",").append(write(String.valueOf(k))).append(':').append(write(v)));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			c.forEach(v -> b.append(b.length() == 0 ? "[" : ",").append(write(v)));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf(d.longValue());
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		for (char c : o.toString().toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + b + "\"";
	}
}
