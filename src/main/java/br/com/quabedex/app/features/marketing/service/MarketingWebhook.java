/*
 * Receives a JSON message event over HTTP and applies it to marketing campaign items, answering
 * with a JSON object holding success and erro. The request must carry the expected token parameter
 * and a non-empty body, and emoji in the content and contact name are rewritten as HTML decimal
 * entities before anything reads them. A RESPONDIDA event is matched to the sender's latest item
 * in the account's structure. If the campaign has an attendant, a WhatsApp conversation and
 * attendance are opened and annotated with the campaign. Other events are matched by message id
 * and stamp the send, read or receive time, and events with no matching item are handed to the
 * WhatsApp receiving or status services.
 */
package br.com.quabedex.app.features.marketing.service;

import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemCampos;
import br.com.quabedex.app.features.marketing.model.MarketingItemStatus;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppRecebimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppStatusService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vdurmont.emoji.EmojiParser;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MarketingWebhook implements Serializable {
    private static final long serialVersionUID = 1L;
    private Logger logger = LoggerFactory.getLogger(MarketingWebhook.class);
    @Autowired
    private MarketingService marketingService;
    @Autowired
    private WhatsAppService whatsappService;
    @Autowired
    private WhatsAppMensagemService whatsAppMensagemService;
    @Autowired
    private WhatsAppContaService whatsappContaService;
    @Autowired
    private WhatsAppAtendimentoService whatsAppAtendimentoService;
    @Autowired
    private WhatsAppControleService whatsAppControleService;
    @Autowired
    private WhatsAppRecebimentoService whatsAppRecebimentoService;
    @Autowired
    private WhatsAppStatusService whatsAppStatusService;

    /**
     * The response body is written only on the paths that call printErro or printSucesso. Early
     * returns and caught exceptions leave it empty.
     */
    public void webhook(ServletRequest request, ServletResponse response) {
        PrintWriter out = null;
        JSONObject jsonBody = null;
        try {
            // The writer is taken last, so the encoding applies. If that fails nothing can be
            // answered, so the request ends with no body.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
        } catch (IOException e) {
            return;
        }

        try {
            // The token must equal the fixed value. Any other value gets an error JSON and nothing
            // is processed.
            String token = request.getParameter("token");
            if (!token.equals("WEBHOOK_TOKEN_PLACEHOLDER")) {
                printErro("Token invalido", out);
                return;
            }
            String body = InputStreamUtil.toString(request.getInputStream());
            if (body.isEmpty()) {
                printErro("Body is empty", out);
                return;
            }

            jsonBody = new JSONObject(body);

            // Must run before content is read below, because it rewrites jsonBody in place. msg,
            // the stored replies and the forwarded body therefore all carry the entity form.
            emojiToDecimal(jsonBody);

            // A status name that is not a MarketingItemStatus constant throws. The catch below
            // only logs it, and no body is written.
            MarketingItemStatus status = MarketingItemStatus.valueOf(jsonBody.getString("status"));
            // The account may be null. Only the RESPONDIDA branch checks for that.
            WhatsAppConta wc = whatsappContaService.getContaByMoorseId(jsonBody.getString("integrationId"));
            MarketingItem item;

            if (status.equals(MarketingItemStatus.RESPONDIDA)) {
                if (wc == null) {
                    return;
                }
                item = marketingService.getByNumeroWhats(wc.getEstrutura(), jsonBody.getString("from"));
                // A reply counts for the campaign only if the item was sent and its send time plus
                // one month is not before the start of today. An item sent at 15:00 on day D still
                // counts on the same day of the next month, but not on the day after.
                if (item == null || item.getDataHoraEnvio() == null
                    || item.getDataHoraEnvio().plusMonths(1).isBefore(LocalDate.now().atStartOfDay())) {
                    // TODO: Abrir chamado de qualquer forma?
                    whatsAppRecebimentoService.respondido(jsonBody, wc);
                    return;
                }
                // The same status is set again just before the item is saved.
                item.setStatus(MarketingItemStatus.RESPONDIDA);
                String msg = jsonBody.has("content") && !jsonBody.getString("content").isEmpty()
                    ? jsonBody.getString("content")
                    : "";
                // Tem atendente?
                if (item.getMarketing().getAtendente() != null) {
                    // Se o numero ja estiver com atendente, apenas repassa a resposta
                    WhatsApp w = whatsappService.getByNumeroAndConta(item.getNumeroWhats(), wc);
                    if (w != null && w.getEtapa().equals(WhatsAppEtapaEnum.ATENDENTE)) {
                        whatsAppRecebimentoService.respondido(jsonBody, wc);
                        return;
                    }
                    // Only an attendance account is passed on. Otherwise criarChamado picks the
                    // structure's first attendance account.
                    criarChamado(jsonBody, item, msg, wc.isAtendimento() ? wc : null);
                }
                // Replies accumulate comma-separated: null plus "Sim" gives "Sim", and a later
                // "Ok" gives "Sim, Ok".
                item.setRespostas(item.getRespostas() == null ? msg : item.getRespostas() + ", " + msg);
            } else {
                // optString yields "" when id is absent, and getItemByMessageId returns null for
                // that.
                item = marketingService.getItemByMessageId(jsonBody.optString("id"));
                if (item == null) {
                    // ERROR events for unknown messages go to errorReceived. Every other status
                    // goes to status control.
                    if (status.equals(MarketingItemStatus.ERROR)) {
                        whatsAppRecebimentoService.errorReceived(jsonBody);
                        return;
                    } else {
                        whatsAppStatusService.controlar(jsonBody);
                        return;
                    }
                }
                // Only ENVIADA, LIDA and RECEBIDA are accepted for a known item. Any other status,
                // including ERROR, gets "Status invalido" and nothing is saved. The times are
                // server time, not taken from the payload.
                switch (status) {
                case ENVIADA:
                    item.setDataHoraEnvio(LocalDateTime.now());
                    break;
                case LIDA:
                    item.setDataHoraLeitura(LocalDateTime.now());
                    break;
                case RECEBIDA:
                    item.setDataHoraRecebimento(LocalDateTime.now());
                    break;
                default:
                    printErro("Status invalido", out);
                    return;
                }
            }
            // The stored status is always the event's own status.
            item.setStatus(status);
            marketingService.saveItem(item);
            printSucesso(out);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * Failures are logged and not rethrown, so the body may be left partly converted and
     * processing continues.
     */
    private void emojiToDecimal(JSONObject jsonBody) {
        try {
            if (jsonBody.has("content") && !jsonBody.isNull("content")) {
                jsonBody.put("content", EmojiParser.parseToHtmlDecimal(jsonBody.getString("content")));
            }
            if (jsonBody.has("contactUser")) {
                JSONObject j = jsonBody.getJSONObject("contactUser");
                if (j.has("name") && !j.isNull("name")) {
                    j.put("name", EmojiParser.parseToHtmlDecimal(j.getString("name")));
                    jsonBody.put("contactUser", j);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Success and error answers share the same two keys, so clients can always read both success
     * and erro.
     */
    private void printSucesso(PrintWriter out) {
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", true);
        jsonRetorno.put("erro", "");
        out.print(jsonRetorno.toString());
    }

    private void printErro(String msg, PrintWriter out) {
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", false);
        jsonRetorno.put("erro", msg);
        out.print(jsonRetorno.toString());
    }

    /**
     * With no account given, the first attendance account of the campaign structure is used. When
     * there is none, no ticket is opened and the reply is not forwarded. A failure while opening
     * the ticket is logged and passed on, so webhook neither saves the item as answered nor answers
     * success.
     */
    private void criarChamado(JSONObject body, MarketingItem item, String resposta, WhatsAppConta wc) {
        try {
            if (wc == null) {
                List<WhatsAppConta> contas = whatsappContaService
                    .getContaByEstruturaAtendimento(item.getMarketing().getEstruturaUsuario().getEstrutura());
                if (contas.size() <= 0) {
                    return;
                }
                wc = contas.get(0);
            }

            // An existing conversation keeps its name and document. A new one takes them from the
            // item's fields.
            WhatsApp w = whatsappService.getByNumeroAndConta(item.getNumeroWhats(), wc);
            if (w == null) {
                List<MarketingItemCampos> campos = marketingService.getCampos(item);
                String cnpj = "";
                String nome = "";
                if (!campos.isEmpty()) {
                    for (MarketingItemCampos mic : campos) {
                        // Field names are matched by case-insensitive substring, and the last
                        // valid document in posicao order wins. A field such as #NOMEFANTASIA also
                        // matches #NOME, and the last such field sets the name.
                        if ((mic.getCampo().toUpperCase().contains("#CNPJ")
                            || mic.getCampo().toUpperCase().contains("#CPF")
                            || mic.getCampo().toUpperCase().contains("#CPFCNPJ"))
                            && ValidationUtil.isValidCnpjAndCpf(mic.getValor())) {
                            cnpj = StringUtil.numbersOnly(mic.getValor());
                        }
                        if (mic.getCampo().toUpperCase().contains("#NOME")) {
                            nome = mic.getValor().trim();
                        }
                    }
                }
                w = new WhatsApp();
                w.setDataHoraCriacao(LocalDateTime.now());
                w.setNome(nome);
                w.setCnpjEscolhido(cnpj);
                w.setNumero(item.getNumeroWhats());
                w.setWhatsappConta(wc);
            }

            // Setting the ATENDENTE stage here is what sends later replies from this number down
            // the forward-only path in webhook.
            w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
            w.setUltimoAtendente(item.getMarketing().getAtendente().getEstruturaUsuario());
            w = whatsappService.save(w);

            WhatsAppAtendimento wa = whatsAppAtendimentoService.getAndCreate(w, null);
            wa.setAtendente(item.getMarketing().getAtendente().getEstruturaUsuario());
            wa.setDataHoraTransferencia(LocalDateTime.now());
            wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
            wa.setDataHoraUltimaMensagem(LocalDateTime.now());
            wa.setUltimaMensagem(resposta);
            wa = whatsAppAtendimentoService.save(wa);

            // Gravar a mensagem que foi encaminhada pro tal numero
            gravarMsgMarketing(body, item, wa);
            whatsAppRecebimentoService.respondido(body, wc);
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Template campaigns record the template name in the note, while other campaigns record their
     * text with the item's fields filled in by getMensagem. For a template campaign named X using
     * template Y, the note reads "Atendimento criado via Resposta do Marketing", "Nome Campanha:
     * X" and "Template: Y" on separate lines.
     */
    private void gravarMsgMarketing(JSONObject body, MarketingItem item, WhatsAppAtendimento wa) {
        Marketing marketing = item.getMarketing();
        String anotacao = "Atendimento criado via Resposta do Marketing\nNome Campanha: " + marketing.getNomeCampanha()
            + "\n";
        if (item.getMarketing().getWhatsappTemplate() != null) {
            anotacao += "Template: " + item.getMarketing().getWhatsappTemplate().getTemplateName();
        } else {
            anotacao += "Mensagem: " + marketingService.getMensagem(item);
        }
        // The note is written under the campaign's attendant and then registered as LIDA, so it is
        // recorded as already read.
        WhatsAppMensagem m = whatsAppMensagemService.inserirAnotacao(wa,
            item.getMarketing().getAtendente().getEstruturaUsuario(), anotacao);
        whatsAppControleService.gravarNova(m, WhatsAppStatusEnum.LIDA);
    }
}
