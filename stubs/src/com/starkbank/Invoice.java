// Stand-in for the StarkBank SDK's Invoice (a PIX charge): create/get/update go to the billing stand-in server (STARKBANK_URL); written for this project.
package com.starkbank;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A PIX invoice. Built from a map of its fields ({@code amount} in cents, {@code taxId}, {@code name}, {@code due},
 * {@code expiration} in seconds, {@code fine}, {@code interest}, {@code tags}); the server fills {@code id},
 * {@code status}, {@code link}, {@code brcode} and the dates. Cancelling is {@code update(id, {"status":
 * "canceled"})}.
 */
public class Invoice {

	public String id;
	public Long amount;
	public Long nominalAmount;
	public String taxId;
	public String name;
	public String due;
	public Long expiration;
	public Double fine;
	public Double interest;
	public List<String> tags;
	public String status;
	public String link;
	public String brcode;
	public String pdf;
	public Long fee;
	public String created;
	public String updated;

	public Invoice(Map<String, Object> data) {
		this.amount = StarkHttp.toLong(data.get("amount"));
		this.taxId = StarkHttp.toStr(data.get("taxId"));
		this.name = StarkHttp.toStr(data.get("name"));
		this.due = StarkHttp.toStr(data.get("due"));
		this.expiration = StarkHttp.toLong(data.get("expiration"));
		this.fine = StarkHttp.toDouble(data.get("fine"));
		this.interest = StarkHttp.toDouble(data.get("interest"));
		this.tags = StarkHttp.toList(data.get("tags"));
	}

	private Invoice(JSONObject json) {
		this(json.toMap());
		this.id = StarkHttp.toStr(json.opt("id"));
		this.nominalAmount = StarkHttp.toLong(json.opt("nominalAmount"));
		this.status = StarkHttp.toStr(json.opt("status"));
		this.link = StarkHttp.toStr(json.opt("link"));
		this.brcode = StarkHttp.toStr(json.opt("brcode"));
		this.pdf = StarkHttp.toStr(json.opt("pdf"));
		this.fee = StarkHttp.toLong(json.opt("fee"));
		this.created = StarkHttp.toStr(json.opt("created"));
		this.updated = StarkHttp.toStr(json.opt("updated"));
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		o.putOpt("amount", amount);
		o.putOpt("taxId", taxId);
		o.putOpt("name", name);
		o.putOpt("due", due);
		o.putOpt("expiration", expiration);
		o.putOpt("fine", fine);
		o.putOpt("interest", interest);
		if (tags != null) {
			o.put("tags", new JSONArray(tags));
		}
		return o;
	}

	/** Creates the invoices; returns them as stored, with ids. */
	public static List<Invoice> create(List<Invoice> invoices) {
		JSONArray arr = new JSONArray();
		for (Invoice i : invoices) {
			arr.put(i.toJson());
		}
		JSONObject res = StarkHttp.send("POST", "/v2/invoice", new JSONObject().put("invoices", arr));
		return list(res.getJSONArray("invoices"));
	}

	public static Invoice get(String id) {
		return new Invoice(StarkHttp.get("/v2/invoice/" + id).getJSONObject("invoice"));
	}

	/** Changes {@code amount}, {@code due}, {@code expiration} or cancels ({@code status = "canceled"}). */
	public static Invoice update(String id, Map<String, Object> patchData) {
		JSONObject res = StarkHttp.send("PATCH", "/v2/invoice/" + id, new JSONObject(patchData));
		return new Invoice(res.getJSONObject("invoice"));
	}

	private static List<Invoice> list(JSONArray arr) {
		List<Invoice> l = new ArrayList<>();
		for (int k = 0; k < arr.length(); k++) {
			l.add(new Invoice(arr.getJSONObject(k)));
		}
		return l;
	}
}
