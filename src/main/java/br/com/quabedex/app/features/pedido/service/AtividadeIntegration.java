/*
 * Handles an HTTP integration call that creates a Pedido from a JSON body. doIntegration prepares
 * a JSON response and answers an empty body with an HTML help page. It then validates the required
 * fields through getErros, finds the Estrutura from the integration token, chooses the assigned
 * EstruturaUsuario, and builds and saves the Pedido. The reply is a JSON object with a success
 * flag and an erro message, written by printSucesso or printErro. Any exception after the writer
 * is obtained is reported through printErro with its message.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.ValidationUtil;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Entities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AtividadeIntegration implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private EstruturaComplementoService estruturaComplementoService;

    @Autowired
    private ClienteService clienteService;    

    @Autowired
    private PedidoService pedidoService;

    @Autowired
    private UsuarioService usuarioService;

    @Autowired
    private EstruturaUsuarioService estruturaUsuarioService;

    public void doIntegration(ServletRequest request, ServletResponse response) {

        PrintWriter out;
        // If the writer cannot be obtained, nothing can be written, so the method returns with no
        // reply body.
        try {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json; charset=UTF-8");
            out = response.getWriter();
        } catch (IOException e) {
            return;
        }


        try {

            String body = InputStreamUtil.toString(request.getInputStream());
            // An empty body gets the help page from example(), and the content type switches to
            // HTML.
            if(body.isEmpty()){
                response.setContentType("text/html; charset=UTF-8");
                out.print(example());
                return;
            }

            JSONObject jsonBody = new JSONObject(body);
            // getErros runs twice, once to test and once to print, and all validation messages
            // come back as one erro string.
            if(!getErros(jsonBody).isBlank()){
                printErro(getErros(jsonBody), out);
                return ;
            }


            // The token selects the EstruturaComplemento, and through it the Estrutura that owns
            // the new Pedido.
            EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(jsonBody.getString("token"));
            if (estruturaCompl == null) {
                printErro("Token Inválido", out);
                return ;
            }

            String cnpj  = jsonBody.getString("cpfCnpj");
            if(!ValidationUtil.isValidCnpjAndCpf(cnpj)){
                cnpj = estruturaCompl.getEstrutura().getCpfCnpj();
            }

            EstruturaUsuario eu = null;
            // loginUsuario is optional. It is used only when that user exists and is linked to the
            // token's Estrutura; otherwise the Estrutura's master user is assigned.
            if(jsonBody.has("loginUsuario") && !jsonBody.get("loginUsuario").toString().isBlank()){
                Usuario usuario = usuarioService.getByLogin(jsonBody.getString("loginUsuario").trim());
                if(usuario != null) {
                    Optional<EstruturaUsuario> optEu = estruturaUsuarioService.getByUsuarioAndEstrutura(usuario, estruturaCompl.getEstrutura());
                    if (optEu.isPresent()) {
                        eu = optEu.get();
                    }
                }
            }


            if(eu == null) {
                eu = estruturaUsuarioService.getMasterEstrutura(estruturaCompl.getEstrutura());
            }

            Pedido pedido = new Pedido();
            // getAndCreateCliente receives the chosen user, the document, the name and the
            // contacts parsed from the telefone and email arrays.
            pedido.setCliente(clienteService.getAndCreateCliente(eu,cnpj,jsonBody.getString("nomeCliente"),getContatos(jsonBody)));
            // dados is HTML-escaped and appended after a fixed origin marker.
            pedido.setComplementos("Criada via Integração-Atividade<BR>" + Entities.escape(jsonBody.getString("dados")));
            pedido.setEstruturaUsuario(eu);
            pedido.setTags(getTags(jsonBody));
            // getErros has already limited tipo to the three accepted names, so valueOf receives a
            // known constant name.
            pedido.setPedidoTipo(PedidoTipoEnum.valueOf(jsonBody.getString("tipo")));
            pedidoService.salvar(pedido);
            printSucesso(out);
        } catch (Exception e) {
            printErro(e.getMessage(),out);
        }
        out.close();


    }

    /**
     * Collects the optional tags array into a HashSet, which drops duplicates, and joins the
     * result with commas. Order is not kept, so [#a, #a, #b] becomes #a,#b in either order, and a
     * missing array gives an empty string.
     */
    private String getTags(JSONObject json){
        Set<String> tags = new HashSet<>();
        JSONArray arr = json.has("tags") ? json.getJSONArray("tags") : new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            tags.add(arr.get(i).toString());
        }
        return StringUtils.join(tags, ",");
    }

    /**
     * Phones and e-mails become ClienteContato entries typed TELEFONE or EMAIL. A missing key adds
     * none, while a present non-array value makes getJSONArray throw, which doIntegration reports
     * as an error.
     */
    private Set<ClienteContato> getContatos(JSONObject json) {
        Set<ClienteContato> cc = new HashSet<>();
        JSONArray tels = json.has("telefone") ? json.getJSONArray("telefone") : new JSONArray();
        for (int i = 0; i < tels.length(); i++) {
            cc.add(new ClienteContato(TipoContatoEnum.TELEFONE,tels.get(i).toString()));
        }
        JSONArray emails = json.has("email") ? json.getJSONArray("email") : new JSONArray();
        for (int i = 0; i < emails.length(); i++) {
            cc.add(new ClienteContato(TipoContatoEnum.EMAIL,emails.get(i).toString()));
        }
        return cc;
    }
    /**
     * Returns an empty string for a valid body and otherwise the concatenated messages, of which
     * only the first three end in <BR>. If getString meets a non-string value, its exception
     * message is appended and the remaining checks are skipped.
     */
    private String getErros(JSONObject json){
        String erros = "";
        try {
            if (!json.has("token") || json.getString("token").isBlank()) {
                erros += "Token é obrigatorio<BR>";
            }

            if (!json.has("cpfCnpj") || !ValidationUtil.isValidCnpjAndCpf(json.getString("cpfCnpj"))) {
                erros += "CPF-CNPJ inválido<BR>";
            }

            if (!json.has("nomeCliente") || json.getString("nomeCliente").isBlank()) {
                erros += "Nome cliente obrigatorio<BR>";
            }

            if (!json.has("dados") || json.getString("dados").isBlank()) {
                erros += "Dados da atividade obrigatorio";
            }
            // By operator precedence this reads: tipo is missing, or tipo equals none of the three
            // accepted names.
            if (!json.has("tipo") || !json.getString("tipo").equals("COMERCIAL") &&
                                           !json.getString("tipo").equals("POS_VENDA") && !json.getString("tipo").equals("WHATSAPP")) {
                erros += "Tipo deve ser COMERCIAL, POS_VENDA ou WHATSAPP";
            }
        } catch (Exception e) {
            erros += e.getMessage();
        }
        return erros;
    }

    /**
     * Both replies share the shape {success, erro}, with an empty erro on success.
     */
    private void printSucesso(PrintWriter out){
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", true);
        jsonRetorno.put("erro", "");
        out.print(jsonRetorno.toString());
    }
    private void printErro(String msg,PrintWriter out){
        JSONObject jsonRetorno = new JSONObject();
        jsonRetorno.put("success", false);
        jsonRetorno.put("erro", msg);
        out.print(jsonRetorno.toString());
    }

    /**
     * Help page that lists the accepted fields and a sample JSON body; loginUsuario is the only
     * field it marks as not required.
     */
    private String example() {
        return "<html><head><title>Integracao Atividade</title></head><body><div><p ><img src=\"images/logos/neo-200.png\"></p>\n" +
                "<h4 ><strong><u>Integração de atividade</u></strong></h4>\n" +
                "<ul>\n" +
                " <li>method - POST</li>\n" +
                " <li>token - Obrigatório</li>\n" +
                " <li>cpfCnpj - Obrigatório</li>\n" +
                " <li>nomeCliente - Obrigatório</li>\n" +
                " <li>loginUsuario - Não Obrigatório, direciona a atividade ao usuario informado</li>\n" +
                " <li>dados - Obrigatório</li>\n" +
                " <li>tipo - COMERCIAL ou POS_VENDA ou WHATSAPP</li>\n" +
                "</ul>\n" +
                "<p>Json Body :</p>\n" +
                "<pre>{\n" +
                "       \"token\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n" +
                "       \"cpfCnpj\":\"11222333000181\",\n" +
                "       \"nomeCliente\":\"EMPRESA EXEMPLO\",\n" +
                "       \"loginUsuario\":\"login@dominio\",\n" +
                "       \"email\": [\n" +
                "             \"contato@empresa.example\",\n" +
                "             \"suporte@empresa.example\"\n" +
                "               ],\n" +
                "       \"telefone\":[\n" +
                "               \"1133333333\",\n" +
                "               \"1133334444\"\n" +
                "               ],\n" +
                "       \"tags\":[\n" +
                "               \"#marketing\",\n" +
                "               \"#sales\"\n" +
                "               ],\n" +
                "       \"dados\":\"Campo para descrever todos os dados pertinentes à atividade.\",\n" +
                "       \"tipo\":\"COMERCIAL ou POS_VENDA ou WHATSAPP\"\n" +
                "}\n" +
                "</pre>\n" +
                "<p style=\"text-align: center\"><br></p></div></body></html>";
    }


}
