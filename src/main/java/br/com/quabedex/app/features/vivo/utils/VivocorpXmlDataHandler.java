/*
 * Turns parts of an XML reply into org.json values. dataHandler picks one RS_DATA block by
 * position, drops newlines and ERROR elements, and converts the block with XML.toJSONObject.
 * getJsonArray reads one key as an array, wrapping a single object in a one-element array.
 * getFieldValue returns the content of the first entry whose NAME matches, or "".
 */
package br.com.quabedex.app.features.vivo.utils;

import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class VivocorpXmlDataHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	public static JSONArray dataHandler(String xmlData, Integer indice, String field) {
		if (indice < 0)
			throw new BusinessException("Informe o indice para buscar o JSONARRAY");
		return getJsonArray(dataHandler(xmlData, indice), field);
	}

	public static JSONArray getJsonArray(JSONObject retorno, String field) {
		if (field.isEmpty())
			throw new BusinessException("Informe o field para buscar o JSONARRAY");
		try {
			return retorno.getJSONArray(field);
		} catch (Exception e) {
			try {
				JSONArray ja = new JSONArray();
				ja.put(retorno.getJSONObject(field));
				return ja;
			} catch (Exception e1) {
				return new JSONArray();
			}
		}
	}

	public static JSONObject dataHandler(String xmlData, Integer indice) {
		String[] arrData = xmlData.split("<RS_DATA>");
		// Index 0 of the split is the text before the first <RS_DATA>, so indice 0 selects the
		// first block. A missing or unclosed block gives null, which the three-argument overload
		// turns into an empty array because getJsonArray catches the resulting exceptions.
		if (indice + 1 >= arrData.length)
			return null;
		String data = arrData[indice + 1];
		/*
		 * Caso nao retorne o fim do xml ele nao fará parse
		 */
		if (!data.contains("</RS_DATA>"))
			return null;
		data = data.substring(0, data.indexOf("</RS_DATA")).replaceAll("\n", "");
		data = data.replaceAll("<ERROR>(.*?)ERROR>", "");
		return XML.toJSONObject(data);
	}

	public static String getFieldValue(JSONArray fields, String fieldName) {
		for (int i = 0; i < fields.length(); i++) {
			try {
				if (fields.getJSONObject(i).getString("NAME").equals(fieldName)) {
					return fields.getJSONObject(i).get("content").toString();
				}
			} catch (Exception e) {
				continue;
			}
		}
		return "";
	}

}
