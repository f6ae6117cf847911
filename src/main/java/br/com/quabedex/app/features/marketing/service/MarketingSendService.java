/*
 * Sends marketing items to WhatsApp numbers through the Moorse API, either one item at a time from
 * the bot loop or a whole campaign at once. enviar checks the item's number against the
 * do-not-disturb, WhatsApp-presence and block lists. It then picks the web flow, which sends an
 * optional image and then a text or button message, or the official flow, which sends one template
 * message. Every outcome is recorded on the item and saved. Errors never propagate out of enviar;
 * they become the item's ERRO status and message.
 */
package br.com.quabedex.app.features.marketing.service;

import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemCampos;
import br.com.quabedex.app.features.marketing.model.MarketingItemStatus;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.storage.model.UrlSign;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplateCampos;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppBloqueioService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMoorseApi;

import com.vdurmont.emoji.EmojiParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class MarketingSendService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppMoorseApi moorseApi;

	@Autowired
	private WhatsAppHaveService whatsAppHaveService;

	@Autowired
	private WhatsAppContaService whatsappContaService;

	@Autowired
	private MarketingService marketingService;

	@Autowired
	private WhatsAppBloqueioService whatsAppBloqueioService;

	@Autowired
	private TelefoneService telefoneService;

	public boolean checkIntegration(WhatsAppConta wc) {
		return whatsappContaService.checkIntegration(wc);
	}

	/**
	 * Marks the campaign as processing and saves it before loading its items, then sends them one
	 * after another on the asyncDefault executor.
	 */
	@Async("asyncDefault")
	public void iniciarCampanha(Marketing m, WhatsAppConta wc) {
		try {
			m.setStatus(MarketingStatus.PROCESSANDO);
			marketingService.save(m);
			List<MarketingItem> itens = marketingService.getByMarketing(m);
			for (MarketingItem item : itens) {
				// The campaign is reloaded before each item, so a status change made elsewhere
				// stops the remaining sends. Only items still waiting are sent, and a failure on
				// one item is swallowed so the loop continues.
				try {
					if (marketingService.getById(m.getId()).getStatus().equals(MarketingStatus.PROCESSANDO)
							&& item.getStatus().equals(MarketingItemStatus.AGUARDANDO)) {
						enviar(item, wc);
					}
				} catch (Exception e) {
				}
			}
			// Uses a fresh copy of the campaign so checkFinish sees statuses saved during the
			// loop.
			marketingService.checkFinish(marketingService.getById(m.getId()));
		} catch (Exception e) {
			// Reached only when something outside the per-item try fails, for example saving the
			// campaign or loading its items; the whole campaign then becomes ERRO with the
			// exception message.
			m.setStatus(MarketingStatus.ERRO);
			m.setObservacao(e.getMessage());
			marketingService.save(m);
		}
	}

	public MarketingItem enviar(MarketingItem item, WhatsAppConta wc) {
		try {

			// With no account given, the first account registered for the campaign's structure is
			// used. An empty list throws here, which ends with the item marked ERRO.
			if (wc == null) {
				wc = whatsappContaService.getContaByEstruturaMarketing(item.getMarketing().getEstruturaUsuario().getEstrutura()).get(0);
			}

			// The do-not-disturb, WhatsApp-presence and block checks run in this order. Each one
			// throws a BusinessException whose message the catch below stores as the item's error.
			if (telefoneService.isNaoPerturbe(item.getNumero())) {
				throw new BusinessException("Este número esta na lista de nao perurbe");
			}

			String moorseId = wc.getMooseId();

			WhatsAppHave have = whatsAppHaveService.getHave(item.getNumero());

			if (have == null || !have.getHave()) {
				throw new BusinessException("Este número não tem whatsapp");
			}

			if (whatsAppBloqueioService.isBloqueado(item.getMarketing().getEstruturaUsuario().getEstrutura(), item.getNumero())) {
				throw new BusinessException("Numero bloqueado");
			}

			// Later sends use the WhatsApp-form number from the presence lookup, not the number as
			// typed on the item.
			item.setNumeroWhats(have.getNumeroWhats());

			JSONObject jsonReturn;

			if (!wc.getApiOficial()) {
				jsonReturn = enviarWeb(item, moorseId);
			} else {
				jsonReturn = enviarOficial(item, moorseId);
			}

			// A send counts as accepted only if the response holds data.control, which becomes the
			// message id and moves the item to PROCESSANDO. A null or differently shaped response
			// marks the item ERRO without an error message.
			if (jsonReturn != null && jsonReturn.has("data") && jsonReturn.getJSONObject("data").has("control")) {
				item.setMessageId(jsonReturn.getJSONObject("data").getString("control"));
				item.setStatus(MarketingItemStatus.PROCESSANDO);
			} else {
				item.setMessageId(null);
				item.setStatus(MarketingItemStatus.ERRO);
			}
		} catch (Exception ex) {
			item.setErro(ex.getMessage());
			item.setStatus(MarketingItemStatus.ERRO);
		}

		// The item is saved on every path, success or failure, and the saved instance is returned.
		return marketingService.saveItem(item);
	}

	private JSONObject enviarWeb(MarketingItem item, String moorseId) throws Exception {

		// The contact name comes from the last field whose key contains "#nome"; with no such
		// field the name stays João.
		List<MarketingItemCampos> campos = marketingService.getCampos(item);
		String nome = "João";
		if (!campos.isEmpty()) {
			for (MarketingItemCampos mic : campos) {
				if (mic.getCampo().contains("#nome")) {
					nome = mic.getValor();
				}
			}
		}

		String mensagem = marketingService.getMensagem(item);
		JSONObject jsonReturn = null;

		moorseApi.cadastrarContato(item.getNumeroWhats(), nome, moorseId);

		// The image goes out before the text. When both are sent, the returned JSON is the text or
		// button response; with neither an image nor a message, null is returned and enviar marks
		// the item ERRO.
		if (item.getMarketing().getHashImagem() != null && !item.getMarketing().getHashImagem().isEmpty()) {
			jsonReturn = moorseApi.sendFile(item.getNumeroWhats(), item.getMarketing().getHashImagem(), item.getMarketing().getFilenameImg(), moorseId,
					Boolean.FALSE);
		}

		if (mensagem != null && !mensagem.isEmpty()) {
			// Messages over 1024 characters are rejected before anything besides the contact and
			// the image has been sent.
			if (mensagem.length() > 1024) {
				throw new BusinessException("Mensagem " + mensagem + " ultrapassou os 1024 caracteres");
			}
			// Buttons are used only when the first button has text. EmojiParser turns emoji
			// aliases in the message into Unicode characters before sending.
			if (item.getMarketing().getBotao1() != null && !item.getMarketing().getBotao1().isEmpty()) {
				jsonReturn = moorseApi.sendButton(item.getNumeroWhats(), EmojiParser.parseToUnicode(mensagem), item.getMarketing().getSubtitle(), getButtons(item.getMarketing()),
						moorseId);
			} else {
				jsonReturn = moorseApi.sendText(item.getNumeroWhats(), EmojiParser.parseToUnicode(mensagem), moorseId);
			}
		}

		return jsonReturn;
	}

	/**
	 * Adds each non-null button in order 1, 2, 3; an empty string is still added, because only
	 * null is skipped.
	 */
	private List<String> getButtons(Marketing m) {
		List<String> buttons = new ArrayList<String>();
		if (m.getBotao1() != null) {
			buttons.add(m.getBotao1());
		}
		if (m.getBotao2() != null) {
			buttons.add(m.getBotao2());
		}
		if (m.getBotao3() != null) {
			buttons.add(m.getBotao3());
		}
		return buttons;
	}

	/**
	 * Builds a campaign holding only an image hash and calls enviarOficial on a service created
	 * with new, outside the Spring context.
	 */
	public static void main(String[] args) {
		try {
			MarketingSendService s = new MarketingSendService();
			Marketing m = new Marketing();
			m.setHashImagem("9a4b8236-626e-4c0e-aceb-206e42f957bd.jpg");
			MarketingItem item = new MarketingItem();
			item.setMarketing(m);
			s.enviarOficial(item, "MOORSE_ID_PLACEHOLDER");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the template components array: an optional image header followed by a body whose
	 * parameters are the item's field values.
	 */
	private JSONObject enviarOficial(MarketingItem item, String moorseId) throws Exception {

		JSONArray arrComp = new JSONArray();

		// The image is passed as a signed storage URL from the files-neosales bucket, and append
		// wraps the single parameter in a JSON array.
		if (item.getMarketing().getHashImagem() != null && !item.getMarketing().getHashImagem().isEmpty()) {
			JSONObject paramImagem = new JSONObject();
			paramImagem.put("type", "image");
			JSONObject image = new JSONObject();
			UrlSign urlSign = StorageUtil.getUrlSign(item.getMarketing().getHashImagem(), "files-neosales");
			image.put("link", urlSign.getUrl());
			paramImagem.put("image", image);
			
			JSONObject header = new JSONObject();
			header.put("type", "header");
			header.append("parameters", paramImagem);
			arrComp.put(header);
		}

		List<MarketingItemCampos> campos = marketingService.getCampos(item);
		// Only item fields whose name matches a template field become body parameters, in the
		// order getCampos returns them. The body is added whenever the item has any fields, even
		// if none match, in which case its parameter list is empty.
		if (!campos.isEmpty()) {
			Set<WhatsAppTemplateCampos> camposTemplate = item.getMarketing().getWhatsappTemplate().getCampos();
			JSONArray arrParam = new JSONArray();
			for (MarketingItemCampos campo : campos) {
				boolean tem = false;
				for (WhatsAppTemplateCampos wtc : camposTemplate) {
					if (wtc.getCampo().equals(campo.getCampo())) {
						tem = true;
						break;
					}
				}

				if (tem) {
					JSONObject param = new JSONObject();
					param.put("type", "text");
					param.put("text", campo.getValor());
					arrParam.put(param);
				}
			}
			JSONObject comp = new JSONObject();
			comp.put("type", "body");
			comp.put("parameters", arrParam);
			arrComp.put(comp);
		}

		// The template name comes from the campaign's WhatsApp template, and the API response goes
		// back to enviar for the data.control check.
		return moorseApi.sendTemplate(item.getNumeroWhats(), arrComp, moorseId, item.getMarketing().getWhatsappTemplate().getTemplateName());
	}

}
