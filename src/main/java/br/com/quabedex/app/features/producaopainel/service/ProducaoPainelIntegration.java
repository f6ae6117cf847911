/*
 * Serves an HTTP export of production panel rows as semicolon CSV or as a JSON array, driven by a
 * JSON request body. doIntegration checks the request in a fixed order: empty body, structure
 * token, the pils frequency gate, user token, the user's link to the structure, the date range,
 * then panel ownership. Rejections after the structure token is resolved are logged through pils
 * with success false. An accepted request is logged before the repository query, and its record
 * count is saved after the output is written. getCsv, getCabecalho and getJson share the getField,
 * getDate and getDDD helpers, and the ets checks on the structure decide which optional column
 * groups appear.
 */
package br.com.quabedex.app.features.producaopainel.service;

import br.com.quabedex.app.features.cep.model.Ddd;
import br.com.quabedex.app.features.cep.repository.DddRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoExportacaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoIntegracaoLog;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelRepository;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProducaoPainelIntegration implements Serializable {

    private static final long serialVersionUID = 1L;
    @Autowired
    private DddRepository dddRepository;
    /**
     * Decides, per structure, which optional column groups (telephony, isVivo, isClaro, isTicket)
     * the CSV header, CSV rows and JSON objects carry.
     */
    @Autowired
    private EstruturaTipoService ets;
    @Autowired
    private EstruturaComplementoService estruturaComplementoService;
    @Autowired
    private ProducaoPainelRepository ppr;

    @Autowired
    private UsuarioService usuarioService;

    @Autowired
    private EstruturaUsuarioService eus;
    @Autowired
    private ProducaoPainelService painelService;

    /**
     * Used both to gate how often a structure may call (permite) and to record each attempt from
     * the frequency check onward.
     */
    @Autowired
    private ProducaoIntegracaoLogService pils;

    /**
     * Every answer goes through the response writer: the HTML help page, error JSON of the form
     * {"success":false,"erro":msg}, or the export. A content type is set only on the export path.
     */
    public void doIntegration(ServletRequest request, ServletResponse response) {
        PrintWriter out;
        try {
            // The encoding is set before getWriter because, under the servlet rules, it no longer
            // affects a writer that has already been obtained.
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
        } catch (IOException e) {
            // Without a writer nothing can be reported, so the method returns with no output and
            // no log row.
            return;
        }

        try {

            String body = InputStreamUtil.toString(request.getInputStream());

            // A request with no body gets the help page instead of an error, with no token check
            // and no log row.
            if (body.isEmpty()) {
                out.print(example());
                return;
            }
            // Malformed JSON or a missing tokenEstrutura throws a JSONException here. The catch
            // below prints its message, and no log row is written because no structure is known
            // yet.
            JSONObject jsonBody = new JSONObject(body);

            EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(jsonBody.getString("tokenEstrutura"));

            // Not logged, since every log row is tied to a structure and none was found.
            if (estruturaCompl == null) {
                printErro("Token Estrutura Inválido", out);
                return;
            }

            // Runs before the user token is checked, so a refused request is rejected and logged
            // even when its user token is bad.
            if (!pils.permite(estruturaCompl.getEstrutura())) {
                printErro("Ultima consulta a menos de 1 hora", out);
                pils.create(estruturaCompl.getEstrutura(), jsonBody.toString(), 0, false, "Ultima consulta a menos de 1 hora");
                return;
            }

            Usuario u = usuarioService.getByIntegrationToken(jsonBody.getString("tokenUsuario"));

            if (u == null) {
                printErro("Token usuario Inválido", out);
                pils.create(estruturaCompl.getEstrutura(), jsonBody.toString(), 0, false, "tokenn usuario invalido");
                return;
            }

            // If the user has no link to this structure, Optional.get throws
            // NoSuchElementException. It reaches the catch below and is printed without a log row.
            EstruturaUsuario eu = eus.getByUsuarioAndEstrutura(u, estruturaCompl.getEstrutura()).get();

            LocalDate dtIni;
            LocalDate dtFim;

            // The default range applies only when both dates are absent, e.g. today minus 90 days
            // through today. If just one is present, getString on the other throws and ends in the
            // generic error.
            if (!jsonBody.has("dataInicial") && !jsonBody.has("dataFinal")) {
                dtIni = LocalDate.now().minusDays(90);
                dtFim = LocalDate.now();
            } else {
                // Expects ISO yyyy-MM-dd, such as 2022-04-01. Any other shape throws
                // DateTimeParseException.
                dtIni = LocalDate.parse(jsonBody.getString("dataInicial"));
                dtFim = LocalDate.parse(jsonBody.getString("dataFinal"));
            }

            // Counts whole days and excludes the end date, so 2022-04-01 to 2022-04-30 gives 29.
            // An end before the start gives a negative value, which passes the check below.
            long diff = ChronoUnit.DAYS.between(dtIni, dtFim);

            // Up to 93 days is accepted. For example, 2022-01-01 to 2022-04-05 gives 94 and is
            // refused, while the 90-day default gives exactly 90 and passes.
            if (diff > 93) {
                printErro("Máximo de 90 dias", out);
                pils.create(estruturaCompl.getEstrutura(), jsonBody.toString(), 0, false, "Periodo superior a 90 dias");
                return;
            }

            // painelId must hold digits. Anything else makes Long.valueOf throw
            // NumberFormatException, which lands in the generic error.
            ProducaoPainel painel = painelService.getById(Long.valueOf(jsonBody.getString("painelId")));

            // The panel must belong to the structure of the token. Ids are compared with
            // Objects.equals, so a null id fails the match instead of throwing. This match is also
            // what lets getCsv use the panel's structure while getCabecalho uses the token's
            // structure.
            if (painel == null || painel.getEstrutura() == null
                    || !Objects.equals(painel.getEstrutura().getId(), estruturaCompl.getEstrutura().getId())) {
                printErro("Painel Inválido", out);
                pils.create(estruturaCompl.getEstrutura(), jsonBody.toString(), 0, false, "Painel invalido");
                return;
            }

            // Logged as successful with 0 records before the query, so the attempt stays recorded
            // even if the export later throws. The count is filled in after the output.
            ProducaoIntegracaoLog pil = pils.create(estruturaCompl.getEstrutura(), jsonBody.toString(), 0, true, "");

            // Rows are scoped to the user's link eu and to the panel. The dates go in as ISO text,
            // e.g. 2022-04-01, and the remaining arguments are passed as fixed values.
            List<ProducaoExportacaoDTO> lista = ppr.getProducaoExportacao(eu, painel, dtIni.format(DateTimeFormatter.ISO_DATE), dtFim.format(DateTimeFormatter.ISO_DATE), null, null, null, ProducaoReturnType.EXPORTACAO, null, null, false);

            String strOut;

            // Only the exact lowercase value "json" selects JSON. An absent key, "csv", "JSON" or
            // anything else produces CSV.
            if (jsonBody.has("outputFormat") && jsonBody.getString("outputFormat").equals("json")) {

                response.setContentType("application/json");
                strOut = this.getJson(lista, estruturaCompl.getEstrutura(), painel);
            } else {

                response.setContentType("text/csv");
                strOut = this.getCsv(lista, estruturaCompl.getEstrutura(), eu, painel);
            }

            out.print(strOut);

            // The log row is updated in place with the number of exported rows, e.g. 0 when the
            // query returns an empty list.
            pil.setRegistros(lista.size());
            pils.save(pil);

        } catch (Exception e) {
            // Any failure from parsing through saving ends here, and no log row is written for it.
            // If the output was already printed, this error JSON follows it. A null message makes
            // org.json drop the "erro" key.
            printErro(e.getMessage(), out);

        }
    }

    /**
     * Builds a fresh JSON object per call and prints it without a newline.
     */
    private void printErro(String msg, PrintWriter out) {
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", false);
        jsonRetorno.put("erro", msg);
        out.print(jsonRetorno.toString());
    }

    /**
     * Writes the header from getCabecalho, then one line per row. Values are semicolon separated,
     * each value is wrapped in double quotes, and each line ends with "\n". The order and
     * conditions of every appended column must match getCabecalho exactly, or values shift under
     * the wrong headings. Only the client name, user tags and tags pass through getCsvField. Other
     * values are only trimmed, and an empty list yields just the header line.
     */
    public String getCsv(List<ProducaoExportacaoDTO> lista, Estrutura estrutura, EstruturaUsuario eu, ProducaoPainel painel) {

        StringBuilder str = new StringBuilder();

        str.append(getCabecalho(estrutura));

        for (ProducaoExportacaoDTO ped : lista) {

            // Line and column names are appended as returned, not trimmed, so a null prints as the
            // text null.
            str.append("\"").append(ped.getNomeLinha()).append("\"");

            str.append(";\"").append(ped.getNomeColuna()).append("\"");

            str.append(";\"").append(getField(ped.getNumeroPedido())).append("\"");

            // The ets checks run on the panel's structure for every row, once per column group.
            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getNumeroPedidoVinculado())).append("\"");
            }

            if (ets.isVivo(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getNumeroPedidoOrigem())).append("\"");
            }

            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getLoginOperadora())).append("\"");
            }

            str.append(";\"").append(getCsvField(ped.getNomeCliente())).append("\"");

            str.append(";\"").append(getField(ped.getCpfCnpj())).append("\"");

            // Decided by trimmed length only (null as empty): exactly 14 characters gives PJ, any other length
            // gives PF.
            str.append(";\"").append(getField(ped.getCpfCnpj()).length() == 14 ? "PJ" : "PF").append("\"");

            str.append(";\"").append(getField(ped.getCidade())).append("\"");

            str.append(";\"").append(getField(ped.getEstado())).append("\"");

            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getDDD(ped)).append("\"");
            }

            str.append(";\"").append(getField(ped.getNomeUsuario())).append("\"");

            str.append(";\"").append(getCsvField(ped.getUsuarioTags())).append("\"");

            str.append(";\"").append(getField(ped.getNomeUsuarioAdm())).append("\"");
            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getNomeConsultorOperadora())).append("\"");
            }
            str.append(";\"").append(getField(ped.getNomeEquipe())).append("\"");
            str.append(";\"").append(getField(ped.getNomeEtapa())).append("\"");

            str.append(";\"").append(getDate(ped.getDataCadastro())).append("\"");
            str.append(";\"").append(getDateTime(ped.getDataHoraAtualizacao())).append("\"");

            // The request label comes from the static name lookup on the item request id, not from
            // a stored text.
            str.append(";\"").append(PedidoItemSolicitacao.getStaticName(ped.getPedidoItemSolicitacaoId())).append("\"");

            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getTipoNegociacao())).append("\"");
                str.append(";\"").append(getField(ped.getNotasFiscais())).append("\"");
                str.append(";\"").append(getField(ped.getRevisao())).append("\"");
                str.append(";\"").append(getField(ped.getItem())).append("\"");
                str.append(";\"").append(getField(ped.getNumeroTelefoneItem())).append("\"");
            }

            str.append(";\"").append(getField(ped.getNomeEtapaItem())).append("\"");

            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getDate(ped.getDataPortabilidade())).append("\"");

            }
            str.append(";\"").append(getField(ped.getNomeProduto())).append("\"");

            // isTicket structures get the phone number, unit value and discount, then Valor after
            // Quantidade. Other structures get Valor then Quantidade. Decimal text swaps the point
            // for a comma, e.g. 1234.5 becomes 1234,5.
            if (ets.isTicket(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getNumeroTelefoneItem())).append("\"");
                str.append(";\"").append(ped.getValorUnitario().toString().replace(".", ",")).append("\"");
                str.append(";\"").append(ped.getValorDesconto().toString().replace(".", ",")).append("\"");
                // The quantity is exported only when getSomaQuantidade is true. Otherwise the
                // column holds 0.
                str.append(";\"").append(ped.getSomaQuantidade() ? ped.getQuantidade() : 0).append("\"");
                str.append(";\"").append(ped.getValor().toString().replace(".", ",")).append("\"");
            } else {
                str.append(";\"").append(ped.getValor().toString().replace(".", ",")).append("\"");
                str.append(";\"").append(ped.getSomaQuantidade() ? ped.getQuantidade() : 0).append("\"");
            }

            str.append(";\"").append(getDate(ped.getDataReferencia())).append("\"");

            if (ets.isTelefonia(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getNomeOrigem())).append("\"");
                str.append(";\"").append(getDate(ped.getDataInstalacao())).append("\"");
                str.append(";\"").append(getField(ped.getPeriodo())).append("\"");
                str.append(";\"").append(getField(ped.getCidadeInstalacao())).append("\"");
                str.append(";\"").append(getField(ped.getEstadoInstalacao())).append("\"");
            }

            if (ets.isVivo(painel.getEstrutura())) {
                str.append(";\"").append(getField(ped.getRpon())).append("\"");
                str.append(";\"").append(getField(ped.getInstancia())).append("\"");
            }

            if (ets.isClaro(painel.getEstrutura())) {
                // A null percentage appends 0d, which prints as 0.0 with a point, while a present
                // value such as 12.5 prints as 12,5.
                str.append(";\"").append(ped.getPercentualDesconto() == null ? 0d : ped.getPercentualDesconto().toString().replace(".", ",")).append("\"");
                str.append(";\"").append(ped.getPercentualTroca() == null ? 0d : ped.getPercentualTroca().toString().replace(".", ",")).append("\"");
                str.append(";\"").append(getField(ped.getClusterOrigem())).append("\"");
            }

            // Tags are always the last column, matching the last header, before the line break.
            str.append(";\"").append(getCsvField(ped.getTags())).append("\"");

            str.append("\n");
        }

        return str.toString();
    }

    /**
     * Never returns null, which lets callers take length() or append the result directly. For
     * example, "  ABC " becomes "ABC".
     */
    private String getField(String field) {
        if (field == null) {
            return "";
        }

        return field.trim();

    }

    /**
     * Doubles embedded quotes and turns each line break into one space, so a value stays inside
     * its quoted cell. The alternation tries \r\n first, so a CRLF pair becomes a single space.
     * Example: He said "hi" followed by a line break and ok becomes He said ""hi"" ok.
     */
    private String getCsvField(String field) {
        return getField(field).replace("\"", "\"\"").replaceAll("\r\n|\r|\n", " ");
    }

    /**
     * A null date becomes an empty cell. Otherwise the value uses the DATE_BR pattern from
     * FormatDate.
     */
    private String getDate(LocalDate dataBanco) {
        return dataBanco == null ? "" : dataBanco.format(FormatDate.DATE_BR.toDTF());
    }

    /**
     * Same rule as getDate, using the DATETIME_BR pattern for the update timestamp.
     */
    private String getDateTime(LocalDateTime dataHoraBanco) {
        return dataHoraBanco == null ? "" : dataHoraBanco.format(FormatDate.DATETIME_BR.toDTF());
    }

    /**
     * Uses the row's DDD unless it is null, empty or "0". In that case it takes the first Ddd
     * found for the row's raw, untrimmed state and city. The looked-up value is used only when
     * StringUtil.toInt gives more than 0. Otherwise the row's own value comes back unchanged,
     * which can still be null, "" or "0".
     */
    private String getDDD(ProducaoExportacaoDTO ped) {

        if (ped.getDdd() == null || ped.getDdd().isEmpty() || ped.getDdd().equals("0")) {

            Ddd ddd = dddRepository.findFirstByEstadoAndCidade(ped.getEstado(), ped.getCidade());

            if (ddd == null || br.com.quabedex.commons.StringUtil.toInt(ddd.getDdd()) <= 0) {
                return ped.getDdd();
            } else {
                return ddd.getDdd().toString();
            }

        } else {
            return ped.getDdd();
        }

    }

    /**
     * Help page shown for an empty body, listing the expected fields and a sample JSON body. No
     * content type is set on this path.
     */
    private String example() {

        StringBuilder str = new StringBuilder();

        str.append("<html>");
        str.append("<head><title>Integração Painel de Produção</title></head>");
        str.append("<body><div>");
        str.append("<p ><img src=\"images/logos/neo-200.png\"></p>").append("\n");
        str.append("<h4 ><strong><u>Integração Painel de Produção</u></strong></h4>").append("\n");
        str.append("<ul>").append("\n");
        str.append(" <li>method - POST</li>").append("\n");
        str.append(" <li>tokenEstrutura - Obrigatório</li>").append("\n");
        str.append(" <li>tokenUsuario - Obrigatório</li>").append("\n");
        str.append(" <li>dataInicial - Obrigatório</li>").append("\n");
        str.append(" <li>dataFinal - Obrigatório</li>").append("\n");
        str.append(" <li>painelId - Obrigatório</li>").append("\n");
        str.append(" <li>outputFormat - (json ou csv)Obrigatório</li>").append("\n");
        str.append("</ul>").append("\n");
        str.append("<p>Json Body :</p>").append("\n");
        str.append("<pre>{").append("\n");
        str.append("       \"tokenEstrutura\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",").append("\n");
        str.append("       \"tokenUsuario\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",").append("\n");
        str.append("       \"dataInicial\":\"2022-04-01\",").append("\n");
        str.append("       \"dataFinal\":\"2022-04-30\",").append("\n");
        str.append("       \"painelId\":\"SOLICITE_AO_SUPORTE\"").append("\n");
        str.append("}\n").append("</pre>").append("\n");
        str.append("<p style=\"text-align: center\"><br></p>");
        str.append("</div></body>");
        str.append("</html>");
        return str.toString();
    }

    /**
     * Must list the same columns, in the same order and under the same ets conditions, as each row
     * built by getCsv. A column added to one needs the same change in the other. Labels are quoted
     * but not escaped.
     */
    private String getCabecalho(Estrutura estrutura) {

        StringBuilder str = new StringBuilder();

        str.append("\"Nome Linha\"");

        str.append(";\"").append("Nome Coluna\"");

        str.append(";\"").append("Número Pedido\"");

        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("Pedido Vinculado\"");
        }

        if (ets.isVivo(estrutura)) {
            str.append(";\"").append("Pedido Origem\"");
        }

        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("Login Operadora\"");
        }

        str.append(";\"").append("Nome Cliente\"");

        str.append(";\"").append("Cpf Cnpj\"");

        str.append(";\"").append("PJ ou PF\"");

        str.append(";\"").append("Cidade\"");

        str.append(";\"").append("Estado\"");

        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("DDD\"");
        }

        str.append(";\"").append("Usuário Proprietário\"");

        str.append(";\"").append("Usuário Tags\"");

        str.append(";\"").append("Usuário ADM\"");

        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("Consultor na Operadora\"");
        }

        str.append(";\"").append("Nome Equipe\"");

        str.append(";\"").append("Nome Etapa\"");

        str.append(";\"").append("Data Cadastro\"");
        str.append(";\"").append("Data Atualizacao\"");

        str.append(";\"").append("Solicitação\"");

        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("Tipo Negociacao\"");
            str.append(";\"").append("Notas Fiscais\"");
            str.append(";\"").append("Revisão\"");
            str.append(";\"").append("Item\"");
            str.append(";\"").append("Numero\"");

        }

        str.append(";\"").append("Etapa Item\"");

        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("Portabilidade\"");
        }
        str.append(";\"").append("PRoduto\"");

        // Mirrors the isTicket branch of getCsv, where Valor follows Quantidade, whereas other
        // structures put Valor first.
        if (ets.isTicket(estrutura)) {
            str.append(";\"").append("Numero\"");
            str.append(";\"").append("Valor Unitario\"");
            str.append(";\"").append("Valor Desconto\"");
            str.append(";\"").append("Quantidade\"");
            str.append(";\"").append("Valor\"");
        } else {
            str.append(";\"").append("Valor\"");
            str.append(";\"").append("Quantidade\"");
        }

        str.append(";\"").append("Data Referencia\"");
        if (ets.isTelefonia(estrutura)) {
            str.append(";\"").append("Origem\"");
            str.append(";\"").append("Data Instalação\"");
            str.append(";\"").append("Período\"");
            str.append(";\"").append("Cidade Instalação\"");
            str.append(";\"").append("Estado Instalação\"");
        }

        if (ets.isVivo(estrutura)) {
            str.append(";\"").append("Rpon\"");
            str.append(";\"").append("Instância\"");
        }

        if (ets.isClaro(estrutura)) {
            str.append(";\"").append("% Desconto\"");
            str.append(";\"").append("% Troca\"");
            str.append(";\"").append("Cluster\"");
        }

        str.append(";\"").append("Tags\"");

        str.append("\n");

        return str.toString();
    }

    /**
     * Produces one object per row, and an empty list gives []. Objects also carry ids the CSV
     * omits, such as structure, client, user link, team, request, item, product and category. The
     * row's line name goes under the key numeroLinha. Strings are trimmed but not quote-escaped or
     * flattened, because org.json escapes them when serializing. Optional keys follow the same ets
     * checks as the CSV columns.
     */
    private String getJson(List<ProducaoExportacaoDTO> lista, Estrutura estrutura, ProducaoPainel painel) {

        JSONArray arr = new JSONArray();

        for (ProducaoExportacaoDTO ped : lista) {

            JSONObject j = new JSONObject();
            j.put("estruturaId", estrutura.getId());
            j.put("estruturaNome", estrutura.getNome());
            j.put("numeroLinha", ped.getNomeLinha());

            j.put("nomeColuna", ped.getNomeColuna());

            j.put("numeroPedido", getField(ped.getNumeroPedido()));

            if (ets.isTelefonia(painel.getEstrutura())) {
                j.put("numeroPedidoVinculado", getField(ped.getNumeroPedidoVinculado()));
            }

            if (ets.isVivo(painel.getEstrutura())) {
                j.put("numeroPedidoOrigem", getField(ped.getNumeroPedidoOrigem()));
            }

            if (ets.isTelefonia(painel.getEstrutura())) {
                j.put("loginOperadora", getField(ped.getLoginOperadora()));
            }
            j.put("clienteId", ped.getClienteId());
            j.put("nomeCliente", getField(ped.getNomeCliente()));

            j.put("cpfCnpj", getField(ped.getCpfCnpj()));

            // Uses the same rule as the CSV column: a trimmed CPF/CNPJ of exactly 14 characters
            // gives PJ, and any other length gives PF.
            j.put("pjOuPf", getField(ped.getCpfCnpj()).length() == 14 ? "PJ" : "PF");

            j.put("cidade", getField(ped.getCidade()));
            j.put("estado", getField(ped.getEstado()));

            if (ets.isTelefonia(painel.getEstrutura())) {
                // When getDDD returns null, org.json drops the ddd key instead of writing null.
                j.put("ddd", getDDD(ped));

            }

            j.put("estruturaUsuarioId", ped.getEstruturaUsuarioId());
            j.put("nomeUsuario", getField(ped.getNomeUsuario()));
            j.put("tagUsuario", getField(ped.getUsuarioTags()));

            j.put("nomeUsuarioAdm", getField(ped.getNomeUsuarioAdm()));
            if (ets.isTelefonia(painel.getEstrutura())) {
                j.put("nomeConsultorOperadora", getField(ped.getNomeConsultorOperadora()));

            }

            j.put("equipeId", ped.getEquipeId());
            j.put("nomeEquipe", getField(ped.getNomeEquipe()));

            j.put("nomeEtapa", getField(ped.getNomeEtapa()));
            j.put("dataCadastro", getDate(ped.getDataCadastro()));
            j.put("dataHoraAtualizacao", getDateTime(ped.getDataHoraAtualizacao()));
            j.put("solicitacaoId", ped.getSolicitacaoId());
            j.put("solicitacao", PedidoItemSolicitacao.getStaticName(ped.getPedidoItemSolicitacaoId()));
            j.put("itemId", ped.getItemId());
            if (ets.isTelefonia(painel.getEstrutura())) {
                j.put("tipoNegociacao", getField(ped.getTipoNegociacao()));
                j.put("notasFiscais", getField(ped.getNotasFiscais()));
                j.put("revisao", getField(ped.getRevisao()));
                j.put("item", getField(ped.getItem()));
                j.put("numeroTelefoneItem", getField(ped.getNumeroTelefoneItem()));
            }

            j.put("nomeEtapaItem", getField(ped.getNomeEtapaItem()));

            if (ets.isTelefonia(painel.getEstrutura())) {

                j.put("dataPortabilidade", getDate(ped.getDataPortabilidade()));

            }
            j.put("produtoId", ped.getProdutoId());
            j.put("produtoCategoriaId", ped.getProdutoCategoriaId());
            j.put("produtoCategoriaNome", ped.getNomeCategoria());
            j.put("nomeProduto", getField(ped.getNomeProduto()));

            // Sent as a string with a comma decimal, e.g. "1234,5", not as a JSON number.
            j.put("valor", ped.getValor().toString().replace(".", ","));

            // A JSON number, 0 whenever getSomaQuantidade is false.
            j.put("quantidade", ped.getSomaQuantidade() ? ped.getQuantidade() : 0);
            j.put("dataReferencia", getDate(ped.getDataReferencia()));

            if (ets.isTelefonia(painel.getEstrutura())) {
                j.put("nomeOrigem", getField(ped.getNomeOrigem()));
                j.put("dataInstalacao", getDate(ped.getDataInstalacao()));

                j.put("periodoInstalacao", getField(ped.getPeriodo()));
                j.put("cidadeInstalacao", getField(ped.getCidadeInstalacao()));

                j.put("estadoInstalacao", getField(ped.getEstadoInstalacao()));

            }

            if (ets.isVivo(painel.getEstrutura())) {
                j.put("rpon", getField(ped.getRpon()));
                j.put("instancia", getField(ped.getInstancia()));

            }

            if (ets.isClaro(painel.getEstrutura())) {
                // A null percentage is stored as the number 0.0, while a present one becomes comma
                // text such as "12,5", so the value's JSON type varies between rows.
                j.put("percDesconto", ped.getPercentualDesconto() == null ? 0d : ped.getPercentualDesconto().toString().replace(".", ","));
                j.put("percTroca", ped.getPercentualTroca() == null ? 0d : ped.getPercentualTroca().toString().replace(".", ","));
                j.put("cluster", getField(ped.getClusterOrigem()));

            }

            j.put("tagPedido", getField(ped.getTags()));

            arr.put(j);
        }

        // Serialized compactly, with no indentation or trailing newline.
        return arr.toString();
    }

}
