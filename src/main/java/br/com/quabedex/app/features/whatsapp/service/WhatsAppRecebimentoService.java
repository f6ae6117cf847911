/*
 * Turns incoming WhatsApp webhook JSON into stored messages and routes each conversation.
 * respondido checks the payload, finds the account, the contact and an open atendimento, and saves
 * the received message through receiveMessage, which can download an attached file into storage.
 * It then either records the message for a human attendant or passes it to a bot picked by account
 * id or estrutura id. errorReceived handles error callbacks for messages already sent: it marks
 * them as failed or resends them as a template. The class keeps no state of its own beyond the
 * injected services.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotAliancasul1452;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotGoldcell2;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotIOCM1772;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotInoveline1608;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotMaxplanet325;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotNeoCrm1512;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotPdvVivo86;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppRecebimentoService implements Serializable {
    private static final long serialVersionUID = 1L;

    @Autowired
    private WhatsAppContaService whatsappContaService;

    @Autowired
    private WhatsAppService whatsAppService;

    @Autowired
    private WhatsAppSendService whatsAppSendService;

    @Autowired
    private EstruturaUsuarioService eus;

    @Autowired
    private WhatsAppBotMaxplanet325 whatsAppBotMaxplanet325;

    @Autowired
    private WhatsAppBotGoldcell2 botGoldcell2;

    @Autowired
    private WhatsAppAtendenteService whatsAppAtendenteService;

    @Autowired
    private WhatsAppBotAliancasul1452 whatsAppBotAliancasul1452;

    @Autowired
    private WhatsAppControleService whatsAppControleService;

    @Autowired
    private WhatsAppAtendimentoService whatsAppAtendimentoService;

    @Autowired
    private WhatsAppBotInoveline1608 whatsAppBotInoveline1608;

    @Autowired
    private WhatsAppDayOffService whatsAppDayOffService;

    @Autowired
    private WhatsAppBotPdvVivo86 whatsAppBotPdvVivo86;

    @Autowired
    private WhatsAppMensagemService whatsAppMensagemService;

    @Autowired
    private WhatsAppBotNeoCrm1512 whatsAppBotNeoCrm1512;

    @Autowired
    private WhatsAppBotIOCM1772 whatsAppBotCamargo1772;

    @Autowired
    private ConfigurationsService configurationsService;

    /**
     * Requires the integrationId, from and status keys. When conta is null, the account is looked
     * up by integrationId. Returns null when the message is ignored, when no atendimento can be
     * opened, or when the day-off check stops it; otherwise it returns the saved atendimento.
     * Routing order: the attendant stage first, then the configured no-bot account ids, then fixed
     * account ids, then estrutura ids.
     */
    public WhatsAppAtendimento respondido(JSONObject json, WhatsAppConta conta) {
        this.validarJson(json);

        if (conta == null) {
            conta = this.whatsappContaService.getContaByMoorseId(json.getString("integrationId"));
        }
        EstruturaUsuario master = this.eus.getMasterEstrutura(conta.getEstrutura());
        // Waits a random number of milliseconds from RandomUtil, with bounds 100 and 2000, before
        // the contact is looked up or created.
        SleepUtil.inMiliseconds(RandomUtil.getRandom(100, 2000));
        WhatsApp w = this.getWhats(json, conta, master);
        // Drops the message when the contact is closed and one of its atendimentos closed within
        // the last three minutes. The reply "1" or "Abrir Atendimento" always gets through.
        if (!verificarUltimoAtendimento(w, json.optString("content"))) {
            return null;
        }

        WhatsAppAtendimento wa = this.whatsAppAtendimentoService.getAndCreate(w, null);
        // No atendimento came back, so the contact is forced to FECHADO, and saved only if it was
        // not already closed.
        if (wa == null) {
            if (!w.getEtapa().equals(WhatsAppEtapaEnum.FECHADO)) {
                w.setEtapa(WhatsAppEtapaEnum.FECHADO);
                this.whatsAppService.save(w);
            }
            return null;
        }

        wa.setLida(false);
        w.setEtapa(wa.getEtapa());
        // The message is saved before the atendimento's last-message fields are copied from it, so
        // the copied values come from the stored message.
        WhatsAppMensagem wm = this.receiveMessage(wa, json);

        wa.setUltimaMensagem(wm.getContent());
        wa.setDataHoraUltimaMensagem(wm.getDataHoraCriacao());
        wa = this.whatsAppAtendimentoService.save(wa);
        w = this.whatsAppService.save(w);

        // The day-off check runs after both saves, so a message stopped here stays stored and
        // marked unread, but no bot or attendant step runs.
        if (!this.whatsAppDayOffService.validaDayOff(wa, master)) {
            return null;
        }

        if (w.getEtapa().equals(WhatsAppEtapaEnum.ATENDENTE)) {
            this.whatsAppControleService.gravarNova(wm, wm.getStatus());
            return wa;

        } else {
            // Exact string match against each comma-separated id, with no trimming. For example,
            // the value "5, 7" matches account 5, but it does not match account 7, because that
            // entry is " 7".
            for (String idS : this.configurationsService.get(ConfigurationEnum.CONTAS_WHATS_NO_BOT).getValor()
                    .split(",")) {
                if (conta.getId().toString().equals(idS)) {
                    this.noBot(wm, master);
                    return wa;
                }
            }

            // isNull is true for a missing key and for an explicit JSON null, so both cases become
            // "".
            String content = !json.isNull("content") ? json.getString("content") : "";

            if (conta.getId().equals(68l)) {
                this.botGoldcell2.notBot(wm, master);
                return wa;

            } else if (conta.getId().equals(60l)) {
                this.whatsAppBotAliancasul1452.comercial(wa, master, content);
                return wa;

            } else if (conta.getId().equals(124l)) {
                this.whatsAppBotAliancasul1452.lista(wa, master, content);
                return wa;

            } else if (conta.getId().equals(39l) || conta.getId().equals(158l)) {
                this.whatsAppBotNeoCrm1512.botDefault(wa, master, content);
                return wa;

            } else {
                // Bots run on the INICIAL stage, on any payload with a content key, or on any
                // payload without urlFile. A file-only payload outside INICIAL falls through to
                // the text reply below instead. An account that matches no branch gets no reply
                // and still returns wa.
                if (wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL) || json.has("content")
                        || !json.has("urlFile")) {
                    if ((conta.getId().equals(2l) || conta.getId().equals(42l))) {
                        this.botGoldcell2.botDefault(wa, master, content);
                        return wa;

                    } else if (conta.getEstrutura().getId().equals(1452l)) {
                        this.whatsAppBotAliancasul1452.botDefault(wa, master, content);
                        return wa;

                    } else if (conta.getEstrutura().getId().equals(325l)) {
                        this.whatsAppBotMaxplanet325.botDefault(wa, master, content);
                        return wa;

                    } else if (conta.getEstrutura().getId().equals(1608l)) {
                        this.whatsAppBotInoveline1608.botDefault(wa, master, content);
                        return wa;

                    } else if (conta.getEstrutura().getId().equals(86l)) {
                        this.whatsAppBotPdvVivo86.botDefault(wa, master, content);
                        return wa;

                    } else if (conta.getEstrutura().getId().equals(1772l)) {
                        this.whatsAppBotCamargo1772.botDefault(wa, master, content);
                        return wa;
                    }

                } else {
                    if (!wa.getEtapa().equals(WhatsAppEtapaEnum.INICIAL)) {
                        this.whatsAppSendService.sendMessageText(wa, master,
                                "Desculpe, não consigo entender arquivos e audios.\n"
                                        + "Você poderá enviar após ser encaminhado para um atendente.");
                    }
                }
            }
        }
        return wa;
    }

    /**
     * Builds and saves the received message. content becomes "" when it is missing or null.
     * Failures in the file download are logged and do not stop the save, so the message may be
     * stored with a file name but no urlFile.
     */
    private WhatsAppMensagem receiveMessage(WhatsAppAtendimento wa, JSONObject json) {
        WhatsAppMensagem m = new WhatsAppMensagem();
        m.setContent(json.has("content") && !json.isNull("content") ? json.getString("content") : "");

        try {
            // An unknown type, or a missing one, throws here. In that case a type containing
            // BUTTON after uppercasing, such as "quick_button", becomes BUTTONS, and anything else
            // becomes ARQUIVO.
            m.setContentTipo(WhatsAppContentTipoEnum.valueOf(json.getString("type").toUpperCase()));

        } catch (Exception e) {
            if (json.has("type") && json.getString("type").toUpperCase().contains("BUTTON")) {
                m.setContentTipo(WhatsAppContentTipoEnum.BUTTONS);

            } else {
                m.setContentTipo(WhatsAppContentTipoEnum.ARQUIVO);
            }
        }

        m.setDataHoraCriacao(DateTimeUtil.timeStampToDate(json.getString("answeredDate")));
        m.setStatus(WhatsAppStatusEnum.RESPONDIDA);
        m.setTipo(WhatsAppMensagemTipoEnum.RECEBIDA);
        m.setWhatsappAtendimento(wa);
        // The message is attributed to the atendimento's current attendant, which may be null.
        m.setEstruturaUsuario(wa.getAtendente());

        // For a contact card, content is replaced by the text that getContato builds, and no file
        // is fetched.
        if (m.getContentTipo().equals(WhatsAppContentTipoEnum.CONTATO)) {
            m.setContent(this.getContato(json));

        } else if (!m.getContentTipo().equals(WhatsAppContentTipoEnum.TEXTO) && json.has("urlFile")) {
            try {
                String extensao = FileUtil.getExtension(json.getString("urlFile"));
                String filenameOriginal = FilenameUtils.getName(json.getString("urlFile"));
                String fileName = HashUtil.getUUI() + extensao;

                URL urlArquivo = this.urlArquivo(json.getString("urlFile"));

                // Up to 11 attempts (retry 0 through 10), with a 5-second pause after each
                // failure; setting retry to 99 ends the loop on success. If every attempt fails,
                // input stays null and the upload is skipped.
                int retry = 0;
                InputStream input = null;
                while (retry <= 10) {
                    try {
                        input = this.abrirArquivo(urlArquivo);
                        retry = 99;

                    } catch (Exception ex) {
                        SleepUtil.inSeconds(5);
                        retry++;
                    }
                }

                if (input != null) {
                    String url = StorageUtil.uploadObjectInputStream(fileName, input);
                    m.setUrlFile(url);
                }

                m.setFileName(fileName);
                m.setNomeOriginal(filenameOriginal);

            } catch (Exception e) { // NOSONAR
                LoggerFactory.getLogger(WhatsAppRecebimentoService.class).error(e.getMessage());
            }
        }

        return this.whatsAppMensagemService.saveMessage(m);
    }

    private URL urlArquivo(String valor) throws MalformedURLException {
        URL url = new URL(valor);
        String protocolo = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocolo) && !"https".equalsIgnoreCase(protocolo)) {
            throw new MalformedURLException("Protocolo não suportado: " + protocolo);
        }
        return url;
    }

    /**
     * Every address the host resolves to must be public, for the link and for each redirect it
     * follows. Loopback, wildcard, link-local and private ranges (10/8, 172.16/12, 192.168/16)
     * throw before any connection is made, and the connection goes to the addresses checked. An
     * answer of 400 or above throws, as URL.openStream does.
     */
    private InputStream abrirArquivo(URL url) throws IOException {
        DnsResolver resolver = host -> {
            InetAddress[] enderecos = InetAddress.getAllByName(host);
            for (InetAddress endereco : enderecos) {
                if (endereco.isLoopbackAddress() || endereco.isAnyLocalAddress() || endereco.isLinkLocalAddress()
                        || endereco.isSiteLocalAddress()) {
                    throw new UnknownHostException("Endereço não permitido: " + host);
                }
            }
            return enderecos;
        };
        HttpResponse resposta = HttpClients.custom().setDnsResolver(resolver).build().execute(new HttpGet(url.toString()));
        if (resposta.getStatusLine().getStatusCode() >= 400) {
            throw new IOException("HTTP " + resposta.getStatusLine().getStatusCode() + ": " + url);
        }
        return resposta.getEntity().getContent();
    }

    /**
     * Only checks that the keys are present; their values are read later and can still throw
     * there.
     */
    private void validarJson(JSONObject json) {
        if (!json.has("integrationId") || !json.has("from") || !json.has("status")) {
            throw new BusinessException("Falta to ou from ou stats");
        }
    }

    /**
     * Finds the contact by sender number within the account, or creates it under the master
     * estrutura.
     */
    private WhatsApp getWhats(JSONObject json, WhatsAppConta conta, EstruturaUsuario master) {
        WhatsApp w = this.whatsAppService.getByNumeroAndConta(json.getString("from"), conta);
        if (w == null) {
            w = this.whatsAppService.criar(json.getString("from"), master, conta);
        }
        return w;
    }

    /**
     * Example: a contact closed with a last message at 10:00. A new message at 10:02 finds 10:03
     * still after now and returns false. At 10:04 the check returns true, and the message opens a
     * new atendimento.
     */
    private boolean verificarUltimoAtendimento(WhatsApp w, String resposta) {
        if ((resposta != null && (resposta.equals("1") || resposta.equals("Abrir Atendimento")))
                || !w.getEtapa().equals(WhatsAppEtapaEnum.FECHADO)) {
            return true;
        }

        List<WhatsAppAtendimento> lista = this.whatsAppAtendimentoService.getByWhatsappAndEtapa(w,
                WhatsAppEtapaEnum.FECHADO);
        for (WhatsAppAtendimento wa : lista) {
            if (wa.getDataHoraUltimaMensagem() != null
                    && wa.getDataHoraUltimaMensagem().plusMinutes(3L).isAfter(LocalDateTime.now())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the sent message by the callback's id. When the error's description contains a
     * configured session-expired phrase, a non-text message is marked ERRO with a note. A text
     * message is instead resent as a template: the old control records and the old message are
     * deleted, and the template is recorded. Any other error stores the description, or the whole
     * error JSON, as the note. Exceptions are logged, and the method returns null.
     */
    public WhatsAppAtendimento errorReceived(JSONObject json) {
        try {
            if (!json.has("error") || !json.has("id")) {
                return null;
            }

            JSONObject jError = json.getJSONObject("error");
            String msgId = json.getString("id");
            WhatsAppMensagem m = this.whatsAppMensagemService.getByMessageId(msgId);

            if (this.foraSessao(jError)) {
                if (m == null) {
                    return null;
                }

                if (!m.getContentTipo().equals(WhatsAppContentTipoEnum.TEXTO)) {
                    m.setObservacoes(
                            "Sessão de 24 horas encerrada, " + "Você precisa iniciar uma conversa com mensagem de texto.");
                    m.setStatus(WhatsAppStatusEnum.ERRO);
                    this.whatsAppMensagemService.saveMessage(m);
                    this.whatsAppControleService.gravarNova(m, WhatsAppStatusEnum.ERRO);

                } else {
                    // The template is sent before the old records are deleted, so mt must be
                    // recorded only after the deletion of the original.
                    WhatsAppMensagem mt = this.whatsAppSendService
                            .sendTemplate(m.getWhatsappAtendimento(), m.getEstruturaUsuario(), m.getContent());
                    this.whatsAppControleService.deleteByAtendimento(m.getWhatsappAtendimento());
                    this.whatsAppMensagemService.deleteMensage(m);
                    this.whatsAppControleService.gravarNova(mt, mt.getStatus());
                }

            } else {
                if (json.optJSONObject("error") != null && json.getJSONObject("error").has("description")) {
                    m.setObservacoes(json.getJSONObject("error").getString("description"));

                } else {
                    m.setObservacoes("erro ao receber mensagem: "
                            + jError.toString());
                }

                m = this.whatsAppMensagemService.saveMessage(m);
                this.whatsAppControleService.gravarNova(m, WhatsAppStatusEnum.ERRO);
            }
            return m.getWhatsappAtendimento();

        } catch (Exception e) {
            LoggerFactory.getLogger(WhatsAppRecebimentoService.class).error(e.getMessage());
        }
        return null;
    }

    /**
     * Example: a name "X" with two phones gives "Nome Contato: X<BR>Número Contato: p1<BR>Número
     * Contato: p2<BR>". The org company is used only when there is no formatted name. Any parsing
     * error returns the text built so far.
     */
    private String getContato(JSONObject json) {
        StringBuilder retorno = new StringBuilder();
        try {
            if (!json.has("contact")) {
                return retorno.toString();
            }
            JSONObject jContato = json.getJSONObject("contact");

            if (jContato.has("name") && jContato.getJSONObject("name").has("formattedName")) {
                retorno.append("Nome Contato: ")
                        .append(jContato.getJSONObject("name").getString("formattedName") + "<BR>");

            } else if (jContato.has("org") && jContato.getJSONObject("org").has("company")) {
                retorno.append("Nome Comercial: ")
                        .append(jContato.getJSONObject("org").getString("company") + "<BR>");
            }

            if (jContato.has("phones")) {
                for (int i = 0; i < jContato.getJSONArray("phones").length(); i++) {
                    JSONObject jPhone = jContato.getJSONArray("phones").getJSONObject(i);
                    retorno.append("Número Contato: ")
                            .append(jPhone.getString("phone") + "<BR>");
                }
            }
        } catch (Exception ex) { // NOSONAR
        }

        return retorno.toString();
    }

    /**
     * Reads the comma-separated phrase list from configuration. The check is true when the
     * description contains any phrase as a substring, and false when there is no description.
     */
    private boolean foraSessao(JSONObject jError) {
        if (jError.has("description")) {
            for (String s : this.configurationsService.get(ConfigurationEnum.FRASES_SESSAO_INATIVA_META).getValor()
                    .split(",")) {
                if (jError.getString("description").contains(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands the conversation to an online attendant, or to the master estrutura when no one is
     * online. It sets both the contact and the atendimento to ATENDENTE and clears the contact's
     * error date and count. The control record is written only after both saves.
     */
    private void noBot(WhatsAppMensagem wm, EstruturaUsuario master) {
        EstruturaUsuario eu = this.whatsAppAtendenteService
                .getAtendenteOnline(wm.getWhatsappAtendimento().getWhatsapp(), master);

        if (eu == null) {
            eu = master;
        }

        WhatsAppAtendimento wa = wm.getWhatsappAtendimento();
        WhatsApp w = wa.getWhatsapp();

        w.setUltimoAtendente(eu);
        w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
        wa.setAtendente(eu);
        wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);

        w.setDataErro(null);
        w.setErros(0);

        this.whatsAppService.save(w);
        this.whatsAppAtendimentoService.save(wa);
        this.whatsAppControleService.gravarNova(wm, wm.getStatus());
    }

    /**
     * Shows how org.json treats an explicit null: has is true, and opt returns JSONObject.NULL,
     * which equals null. The code above therefore checks isNull rather than has alone.
     */
    public static void main(String[] args) {
        JSONObject j = new JSONObject("{\n" +
                " \"content\":null\n" +
                " }");

        System.out.println(j.has("content"));
        System.out.println(j.opt("content"));
        System.out.println(j.opt("content").equals(null));
    }
}
