/*
 * Gson deserializer that turns a JSON element into a list of flat string maps without walking
 * Gson's tree. The element is serialized back to text, and each innermost brace-delimited span is
 * cut out as one object. A regex then pulls key:value pairs from each span into a HashMap, and
 * quotes around keys and values are kept because the capture groups include them.
 */
package br.com.quabedex.commons.json.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapListDeserializer implements JsonDeserializer<List<Map<String, Object>>> {

	/**
	 * Group 1 is the key and group 2 the value, each a run of word characters with optional
	 * surrounding quotes, so "id":"7" maps "\"id\"" to "\"7\"".
	 */
	private static final Pattern JSON_DATA_VALUE_PATTERN = Pattern.compile("(\"?\\w*\"?):(\"?\\w*\"?)");

	@Override
	public List<Map<String, Object>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

		List<String> jsonObjects = splitJsonAsObjects(json);

		for (String jsonObj : jsonObjects) {
			maps.add(getJsonAsMap(jsonObj));
		}

		return maps;
	}

	private List<String> splitJsonAsObjects(JsonElement json) {

		List<String> jsonObjs = new ArrayList<String>();

		String strJson = json.toString();
		// -1 means no open brace is pending; each '{' moves the start forward, so for
		// {"a":{"b":1}} only {"b":1} is collected and the outer closing brace is skipped.
		int iPos = -1;

		for (int x = 0; x < strJson.length(); x++) {
			if (strJson.charAt(x) == '{') {
				iPos = x;
			}

			if (iPos != -1 && strJson.charAt(x) == '}') {
				jsonObjs.add(strJson.substring(iPos, x + 1));
				iPos = -1;
			}
		}

		return jsonObjs;
	}

	private Map<String, Object> getJsonAsMap(String jsonObj) {
		Map<String, Object> map = new HashMap<String, Object>();

		Matcher m = JSON_DATA_VALUE_PATTERN.matcher(jsonObj);

		// A repeated key overwrites the earlier entry, so the last value wins.
		while (m.find()) {
			map.put(m.group(1), m.group(2));
		}

		return map;
	}

}
