// Stand-in for the StarkBank SDK's Boleto (a bank slip): create/get/delete go to the billing stand-in server (STARKBANK_URL); written for this project.
package com.starkbank;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A boleto. Built from a map of its fields ({@code amount} in cents, {@code name}, {@code taxId},
 * {@code streetLine1}, {@code streetLine2}, {@code district}, {@code city}, {@code stateCode}, {@code zipCode},
 * {@code due}, {@code fine}, {@code interest}, {@code overdueLimit}, {@code tags}); the server fills {@code id},
 * {@code status}, {@code line}, {@code barCode} and {@code created}. Cancelling is {@code delete(id)}.
 */
public class Boleto {

	public String id;
	public Long amount;
	public String name;
	public String taxId;
	public String streetLine1;
	public String streetLine2;
	public String district;
	public String city;
	public String stateCode;
	public String zipCode;
	public String due;
	public Double fine;
	public Double interest;
	public Long overdueLimit;
	public List<String> tags;
	public String status;
	public String line;
	public String barCode;
	public Long fee;
	public String created;

	public Boleto(Map<String, Object> data) {
		this.amount = StarkHttp.toLong(data.get("amount"));
		this.name = StarkHttp.toStr(data.get("name"));
		this.taxId = StarkHttp.toStr(data.get("taxId"));
		this.streetLine1 = StarkHttp.toStr(data.get("streetLine1"));
		this.streetLine2 = StarkHttp.toStr(data.get("streetLine2"));
		this.district = StarkHttp.toStr(data.get("district"));
		this.city = StarkHttp.toStr(data.get("city"));
		this.stateCode = StarkHttp.toStr(data.get("stateCode"));
		this.zipCode = StarkHttp.toStr(data.get("zipCode"));
		this.due = StarkHttp.toStr(data.get("due"));
		this.fine = StarkHttp.toDouble(data.get("fine"));
		this.interest = StarkHttp.toDouble(data.get("interest"));
		this.overdueLimit = StarkHttp.toLong(data.get("overdueLimit"));
		this.tags = StarkHttp.toList(data.get("tags"));
	}

	private Boleto(JSONObject json) {
		this(json.toMap());
		this.id = StarkHttp.toStr(json.opt("id"));
		this.status = StarkHttp.toStr(json.opt("status"));
		this.line = StarkHttp.toStr(json.opt("line"));
		this.barCode = StarkHttp.toStr(json.opt("barCode"));
		this.fee = StarkHttp.toLong(json.opt("fee"));
		this.created = StarkHttp.toStr(json.opt("created"));
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		o.putOpt("amount", amount);
		o.putOpt("name", name);
		o.putOpt("taxId", taxId);
		o.putOpt("streetLine1", streetLine1);
		o.putOpt("streetLine2", streetLine2);
		o.putOpt("district", district);
		o.putOpt("city", city);
		o.putOpt("stateCode", stateCode);
		o.putOpt("zipCode", zipCode);
		o.putOpt("due", due);
		o.putOpt("fine", fine);
		o.putOpt("interest", interest);
		o.putOpt("overdueLimit", overdueLimit);
		if (tags != null) {
			o.put("tags", new JSONArray(tags));
		}
		return o;
	}

	/** Registers the boletos; returns them as stored, with ids. */
	public static List<Boleto> create(List<Boleto> boletos) {
		JSONArray arr = new JSONArray();
		for (Boleto b : boletos) {
			arr.put(b.toJson());
		}
		JSONObject res = StarkHttp.send("POST", "/v2/boleto", new JSONObject().put("boletos", arr));
		return list(res.getJSONArray("boletos"));
	}

	public static Boleto get(String id) {
		return new Boleto(StarkHttp.get("/v2/boleto/" + id).getJSONObject("boleto"));
	}

	/** Cancels the boleto; returns it with status "canceled". */
	public static Boleto delete(String id) {
		return new Boleto(StarkHttp.send("DELETE", "/v2/boleto/" + id, null).getJSONObject("boleto"));
	}

	private static List<Boleto> list(JSONArray arr) {
		List<Boleto> l = new ArrayList<>();
		for (int k = 0; k < arr.length(); k++) {
			l.add(new Boleto(arr.getJSONObject(k)));
		}
		return l;
	}
}
