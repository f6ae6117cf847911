/*
 * Posts one HTML e-mail to a single recipient, with an optional base64 attachment, to the
 * MailerSend email endpoint as JSON; the four-argument send passes no attachment.
 */
package br.com.quabedex.app.features.email.service;

import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;
import br.com.quabedex.integreation.conexaoExterna.method.Request;

import org.json.JSONObject;

public class MailerSender {

	public void send(final String from, final String to, final String subject, final String msg) throws Exception {
		this.send(from, to, subject, msg, null, null);
	}
	
	public void send(final String from, final String to, final String subject, final String msg, 
			final String base64, final String filename) throws Exception {

		// Each address doubles as its own display name.
		JSONObject jFrom = new JSONObject().put("email", from).put("name", from);
		JSONObject jTo = new JSONObject().put("email", to).put("name", to);

		JSONObject j = new JSONObject();
		j.put("from", jFrom);
		// append wraps the value in a JSON array, so to and attachments are sent as lists.
		j.append("to", jTo);
		j.put("subject", subject);
		j.put("html", msg);

		// An attachment is added only when both content and filename are given.
		if(base64 != null && filename != null) {
			JSONObject attach = new JSONObject()
					.put("content", base64)
					.put("filename", filename);
			j.append("attachments", attach);
		}

		// Failures from the POST, and error statuses from the provider, propagate to the caller.
		String url = EnvironmentVariables.getValue("MAILERSEND_URL");
		String token = EnvironmentVariables.getValue("MAILERSEND_TOKEN");
		ExternalConnection conexao = new ExternalConnection();
		Request r = conexao.addHeader("Authorization", "Bearer " + (token == null ? "<MAILERSEND_API_TOKEN>" : token))
		.addHeader("Accept", "text/calendar,application/json,text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
		.setJsonParameters(j).executePost((url == null ? "https://api.mailersend.com" : url) + "/v1/email");
		// Any status of 300 or above, including redirects, counts as failure, with the response
		// body in the message.
		if (r.getHttpStatus() >= 300)
			throw new Exception("MailerSend " + r.getHttpStatus() + ": " + r.getReturnedHtml());
	}
}
