/*
 * Handles an HTTP call from a phone system that names a client by CPF/CNPJ or by phone number, and
 * makes sure that client exists under the structure that owns the request token. doIntegration
 * reads the JSON body and validates it with getErros, then resolves the token to an Estrutura. It
 * then tries a phone lookup, a lookup by document, a copy from mailing data and finally
 * getAndCreateCliente, in that order. Results go out as a JSON object with success and erro fields
 * through printSucesso or printErro; an empty body instead gets the HTML help page from example().
 */
package br.com.quabedex.app.features.discadora.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteCopyMailing;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiscadoraIntegration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private EstruturaComplementoService estruturaComplementoService;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private MailingService mailingService;

    @Autowired
    private EstruturaUsuarioService estruturaUsuarioService;

    public void doIntegration(ServletRequest request, ServletResponse response) {
        // If the writer cannot be obtained, no error can be reported, so the method returns
        // without writing a body.
        PrintWriter out;
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
        } catch (IOException e1) {
            return;
        }
        InputStream is = null;
        try {
            is = request.getInputStream();
            String body = InputStreamUtil.toString(is);
            // An empty body is treated as a request for documentation and answered with the HTML
            // page instead of JSON.
            if (body.isEmpty()) {
                response.setContentType("text/html; charset=UTF-8");
                out.print(example());
                return;
            }
            JSONObject jsonBody = new JSONObject(body);
            // getErros runs twice, once for the test and once for the message. Both runs read the
            // same JSON, so the text they produce is the same.
            if (!getErros(jsonBody).isBlank()) {
                printErro(getErros(jsonBody), out);
                return;
            }
            EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(jsonBody.getString("token"));
            if (estruturaCompl == null) {
                printErro("Token Inválido", out);
                return;
            }
            Estrutura estrutura = estruturaCompl.getEstrutura();
            // The structure's master user is the owner passed in when a client is saved or created
            // below.
            EstruturaUsuario eu = estruturaUsuarioService.getMasterEstrutura(estrutura);
            String cnpj = StringUtil.numbersOnly(jsonBody.optString("cpfCnpj", ""));
            String numero = StringUtil.numbersOnly(jsonBody.optString("telefone", ""));
            Cliente cliente = null;
            // When there is no document but there is a phone number, the client found by phone
            // supplies the document used by the steps that follow.
            if (cnpj.isBlank() && !numero.isBlank()) {
                cliente = clienteService.getByTelefone(numero);
                if (cliente != null)
                    cnpj = cliente.getCpfCnpj();
            }
            // A blank or invalid document falls back to the structure's own CPF/CNPJ, so the
            // lookups below search with that instead.
            if (!ValidationUtil.isValidCnpjAndCpf(cnpj))
                cnpj = estrutura.getCpfCnpj();

            if (cliente == null)
                cliente = clienteService.buscarPeloCnpj(cnpj, estrutura);
            // Only a 14-digit value, the length of a CNPJ, is looked up in the mailing data. A
            // failed save is swallowed so that the last fallback still runs.
            if (cliente == null && cnpj.length() == 14) {

                cliente = new ClienteCopyMailing().convertMailingToCliente(mailingService.buscarCnpj(cnpj, true, false));
                try {
                    cliente = clienteService.salvar(cliente, eu);
                } catch (Exception e) {
                    cliente = null;
                }
            }
            if (cliente == null) {
                cliente = clienteService.getAndCreateCliente(eu, cnpj);
            }

            printSucesso("Transferido com sucesso", out);
        } catch (Exception e) {
            printErro(e.getMessage(), out);
        } finally {
            // is stays null if getInputStream threw; the close call then throws and the empty
            // catch ignores it.
            try {
                is.close();
            } catch (Exception e) {

            }
        }
        // Reached only when the try block does not return early.
        out.close();
    }

    /**
     * Collects every validation message into one string, each ending in <BR>, so an empty result
     * means the body can be processed. A body with no atendente, no telefone and no valid cpfCnpj
     * gets both messages.
     */
    private String getErros(JSONObject json) {
        String erros = "";
        try {
            if (!json.has("atendente") || json.getString("atendente").isBlank())
                erros += "Atendente é obrigatorio<BR>";

            String telefone = json.has("telefone") ? json.getString("telefone") : "";
            String cpfCnpj = json.has("cpfCnpj") ? json.getString("cpfCnpj") : "";

            // Checks the raw cpfCnpj text, while doIntegration later strips it to digits before
            // its own check.
            if (telefone.trim().isBlank() && !ValidationUtil.isValidCnpjAndCpf(cpfCnpj))
                erros += "CPF-CNPJ ou Telefone devem ser informados<BR>";
        } catch (Exception e) {
            // An exception from getString, such as one raised for a non-string value, adds its
            // message instead of failing the request.
            erros += e.getMessage();
        }
        return erros;
    }

    /**
     * Writes {"success":true,"erro":""} to the shared writer without closing it.
     */
    private void printSucesso(String msg, PrintWriter out) {
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", true);
        jsonRetorno.put("erro", "");
        out.print(jsonRetorno.toString());
    }

    /**
     * If msg is null, org.json's put drops the erro key, so the response then carries only success
     * false.
     */
    private void printErro(String msg, PrintWriter out) {
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", false);
        jsonRetorno.put("erro", msg);
        out.print(jsonRetorno.toString());
    }

    /**
     * Help page listing the POST fields with a sample body: token and atendente are required, and
     * either cpfCnpj or telefone must be given.
     */
    private String example() {
        return "<html>" + "<head><title>Integração Central Telefônica</title></head>" + "<body><div>" + "<p ><img src=\"images/logos/neo-200.png\"></p>\n"
                + "<h4 ><strong><u>Integração Central Telefônica </u></strong></h4>\n" + "<ul>\n" + " <li>method - POST</li>\n"
                + " <li>token - Obrigatório</li>\n" + " <li>atendente - Obrigatório</li>\n" + " <li>cpfCnpj*</li>\n" + " <li>telefone*</li>\n"
                + " <li>comentarios**</li>\n" + " <li>* Informar cpfCnpj ou telefone</li>\n"
                + " <li>**Pode ser um texto simples ou um html, com informações do cliente(opcional)</li>\n" + "</ul>\n"
                + "<p>Json Body :</p>\n" + "<pre>{\n" + "       \"token\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n" + "       \"atendente\":\"2005\",\n"
                + "       \"cpfCnpj\":\"12345678000195\",\n" + "       \"telefone\":\"\",\n" + "       \"comentarios\":\"\"\n" + "}\n"
                + "</pre>\n" + "<p style=\"text-align: center\"><br></p>" + "</div>" + "</body>" + "</html>";
    }
}
