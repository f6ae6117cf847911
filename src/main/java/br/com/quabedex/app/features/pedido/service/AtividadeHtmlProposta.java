/*
 * Builds proposal HTML for a Pedido by filling placeholder tokens in the HTML template of its
 * proposal model. gerarHtml drives the flow: it substitutes client and seller data, lets
 * getNegociacoes render the item tables and totals, then calls updateImages to swap image sources
 * for signed storage URLs. Running totals and the HTML being built are instance fields of this
 * shared bean, so gerarHtml and updateImages are synchronized. getResumoLinhas works on its own
 * and builds a table of lines and plans.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.PedidoItemPropostaDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoItemResumoLinhaDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.repository.PedidoItemRepository;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.storage.model.UrlSign;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AtividadeHtmlProposta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Running totals that getHtmlItem accumulates and getNegociacoes reads for the summary tokens;
     * they are meaningful only inside one gerarHtml call.
     */
    private BigDecimal valorCompMensal;
    private BigDecimal valorOutros;
    /**
     * Sum of quantosMegas times quantity over the rendered items, later divided by 1024.
     */
    private Integer totalGiga;
    /**
     * Template text being filled in; updateImages parses and rewrites this field, so it must be
     * set before that call.
     */
    private String html;

    
    @Autowired
    private PedidoItemRepository pedidoItemRepository;
 
    @Autowired
    private EstruturaTipoService estruturaTipoService;



    public String getResumoLinhas(Pedido p)  {
        String html = "<style>\n" +
                "table, td, th {  \n" +
                "  border: 1px solid #ddd;\n" +
                "  text-align: left;\n" +
                "}\n" +
                "\n" +
                "table {\n" +
                "  border-collapse: collapse;\n" +
                "  width: 100%;\n" +
                "}\n" +
                "\n" +
                "th, td {\n" +
                "  padding: 15px;\n" +
                "}\n" +
                "tr:nth-child(even) {background-color: #f2f2f2;}\n" +
                "</style>" +
                "<table class=\"table\">"+
                "<tr>"+
                "<th>Linha</th>"+
                "<th>Plano</th>"+
                "</tr>";
        // One row per line summary; String.valueOf turns a null number or product name into the
        // text null before it is escaped.
        List<PedidoItemResumoLinhaDTO> itens =  pedidoItemRepository.findResumoLinhas(p.getId());
        for(PedidoItemResumoLinhaDTO i:itens){
            html = html + "<tr>" +
                    "<td>" + Entities.escape(String.valueOf(i.getNumero())) + "</td>" +
                    "<td>" + Entities.escape(String.valueOf(i.getNomeProduto())) + "</td>" +
                    "</tr>";
        }
        html = html + "</table>";
        return html;
    }

    public synchronized String gerarHtml(Pedido p) throws Exception {

        this.html = p.getModeloProposta().getConteudoHtml();

        // A name longer than 60 characters keeps only its first 60; for example, a 75-character
        // name keeps characters 0 to 59.
        String nomeCliente = p.getCliente().getNome().length() <= 60 ? p.getCliente().getNome() : p.getCliente().getNome().substring(0, 60);

        // Each replace swaps every occurrence of its token. Name, e-mail and phone are
        // HTML-escaped, and a null phone becomes an empty string.
        this.html = html.replace("#nomeCliente", Entities.escape(nomeCliente));
        this.html = html.replace("#numeroProposta", p.getId().toString());
        this.html = html.replace("#nomeUsuario",Entities.escape(p.getEstruturaUsuario().getUsuario().getNome()));
        this.html = html.replace("#emailUsuario",Entities.escape(p.getEstruturaUsuario().getUsuario().getEmail()));
        this.html = html.replace("#celularUsuario",p.getEstruturaUsuario().getUsuario().getCelular() == null ? "" : Entities.escape(p.getEstruturaUsuario().getUsuario().getCelular()));
        this.html = html.replace("#observacaoProposta",p.getObservacaoProposta() == null ? "" : p.getObservacaoProposta());
        // This must run after the direct substitutions and before updateImages, which parses the
        // fully filled text.
        this.html = getNegociacoes(this.html, p);
        updateImages();
        return this.html.replace("http:", "https:");
    }

    private String getNegociacoes(String html, Pedido pedido) {
        // The totals are zeroed because, as instance fields, they would otherwise carry over from
        // the previous proposal.
        valorCompMensal = BigDecimal.ZERO;
        valorOutros = BigDecimal.ZERO;
        totalGiga = 0;
        Estrutura e = pedido.getEstruturaUsuario().getEstrutura();

        // Both tables are rendered before any total token is filled, because getHtmlItem
        // accumulates the totals as it renders. findPropostaItens is called once with true and
        // once with false.
        html = html.replace("#negociacaoCompMensal",getHtmlItem(html,
                pedidoItemRepository.findPropostaItens(pedido.getId(),true), "Descritivo",e,false ));
        html = html.replace("#negociacaoOutros", getHtmlItem(html,
                pedidoItemRepository.findPropostaItens(pedido.getId(),false), "Aparelhos/Outros",e,true));
        html = html.replace("#valorCompMensal", UIUtils.formatCurrency(valorCompMensal));
        html = html.replace("#valorFatura",UIUtils.formatCurrency(pedido.getValorFaturaOrigem()));
        html = html.replace("#valorTotal", UIUtils.formatCurrency(valorCompMensal.add(valorOutros)));
        html = html.replace("#quebraPagina", "<div style=\"break-after:page\"></div>");

        if(valorCompMensal != null && valorOutros != null){
            // This is the monthly value plus one 24th of the other charges, floored at the scale
            // of valorOutros: 200.00 plus 1000.00/24 = 41.66 gives 241.66.
            html = html.replace("#compMensalOutros24x", UIUtils.formatCurrency(valorCompMensal.add(valorOutros.divide(new BigDecimal(24), RoundingMode.FLOOR))));
        }
        // Integer division truncates, so 3000 megas gives 2.
        String giga = String.valueOf(totalGiga / 1024);
        html = html.replace("#totalGigas",giga );


        if(valorOutros != null){
            // The suffixed tokens are replaced before #valorOutros; doing #valorOutros first would
            // turn #valorOutros10x into a value followed by 10x.
            html = html.replace("#valorOutros10x",UIUtils.formatCurrency(valorOutros.divide(new BigDecimal(10), RoundingMode.FLOOR)));
            html = html.replace("#valorOutros12x",UIUtils.formatCurrency(valorOutros.divide(new BigDecimal(12), RoundingMode.FLOOR)));
            html = html.replace("#valorOutros24x",UIUtils.formatCurrency(valorOutros.divide(new BigDecimal(24), RoundingMode.FLOOR)));
            html = html.replace("#valorOutros",UIUtils.formatCurrency(valorOutros));
        }


        // The savings tokens are filled only when the origin invoice value and the monthly value
        // are both positive, which keeps the divisor below nonzero; otherwise the tokens stay in
        // the output.
        if(pedido.getValorFaturaOrigem() != null && pedido.getValorFaturaOrigem().doubleValue() > 0 && valorCompMensal.doubleValue() > 0){
            BigDecimal vlmensal = valorCompMensal.add(valorOutros.divide(new BigDecimal(24), RoundingMode.FLOOR));
            html = html.replace("#diferenca", UIUtils.formatCurrency(pedido.getValorFaturaOrigem().subtract(vlmensal)));
            html = html.replace("#economia24Meses", UIUtils.formatCurrency(pedido.getValorFaturaOrigem().subtract(vlmensal).multiply(new BigDecimal(24)).setScale(2)));
            // Worked example: an invoice of 500.00 and a monthly value of 400.00 give 40000.00 /
            // 500.00 = 80.00, floored, so the result is 20.00.
            html = html.replace("#percentualEconomia", new BigDecimal(100).subtract(vlmensal.multiply(new BigDecimal(100)).divide(pedido.getValorFaturaOrigem(), RoundingMode.FLOOR)).toString());
        }
        return html;

    }

    /**
     * Returns one HTML table for the items. As it goes, it adds each item's value to
     * valorCompMensal or valorOutros according to that item's own compromissoMensal flag, not
     * according to the list it came from. The html argument is only checked for installment
     * tokens.
     */
    private String getHtmlItem(String html,List<PedidoItemPropostaDTO> itens, String cabecalho,Estrutura e,boolean outros){
        String htmlItem =  "<style>\n" +
                "table, td, th {  \n" +
                "  border: 1px solid #ddd;\n" +
                "  text-align: left;\n" +
                "  font-family:Arial, Helvetica, sans-serif; font-size: 13px;}\n" +
                "\n" +
                "table {\n" +
                "  border-collapse: collapse;\n" +
                "  max-width: 900px;\n" +
                "}\n" +
                "\n" +
                "th, td {\n" +
                "  padding: 5px;\n" +
                "}\n" +
                "tr:nth-child(even) {background-color: #f2f2f2;}\n" +
                "</style>" +
                "<table class=\"table\">" +
                "<tr>" +
                "<th colspan=3>" + cabecalho + "</th>" +
                "</tr>";

        if(outros){
          htmlItem = htmlItem + "<tr><th>Produto</th><th>Quantidade</th><th>Valor mensal</th></tr>";
        }else{
          htmlItem = htmlItem +"<tr><th>Produto</th><th>Quantidade</th><th>Valor Unitário</th><th>Total</th></tr>";
        }

        for (PedidoItemPropostaDTO item : itens) {
            BigDecimal valor = item.getValor();

            // Items with zero or negative quantity are skipped before any totals, which also keeps
            // the unit-price division from dividing by zero.
            if(item.getQuantidade() <= 0){
                continue;
            }

            if(item.getCompromissoMensal()) {
                valorCompMensal = valorCompMensal.add(valor);
            }else {
                valorOutros = valorOutros.add(valor);
            }
            if(item.getQuantosMegas() != null){
                totalGiga = totalGiga + (item.getQuantosMegas() * item.getQuantidade());
            }
            // The unit price uses double division: 99.90 over 3 gives 33.3, and the result can
            // carry binary rounding.
            BigDecimal valorUnitario = BigDecimal.valueOf(item.getValor().doubleValue() / item.getQuantidade());


            htmlItem = htmlItem + "<tr>";

            htmlItem = htmlItem + "<td>" + Entities.escape(String.valueOf(item.getNomeProduto())) + "</td>";
            htmlItem = htmlItem + "<td>" + item.getQuantidade() + "</td>";
            // For the outros table, the value column follows the first installment token found in
            // the template, checked in the order 10x, 12x, 24x, with the full value as the
            // fallback.
            if(outros && html.contains("#valorOutros10x")){
                htmlItem = htmlItem +  "<td>" + UIUtils.formatCurrency(valor.divide(new BigDecimal(10), RoundingMode.FLOOR)) + "</td>";
            }else if(outros && html.contains("#valorOutros12x")){
                htmlItem = htmlItem +  "<td>" + UIUtils.formatCurrency(valor.divide(new BigDecimal(12), RoundingMode.FLOOR)) + "</td>";
            }else if(outros && html.contains("#valorOutros24x")) {
                htmlItem = htmlItem +  "<td>" + UIUtils.formatCurrency(valor.divide(new BigDecimal(24), RoundingMode.FLOOR)) + "</td>";
            }else if(outros){
                htmlItem = htmlItem +  "<td>" + UIUtils.formatCurrency(valor) + "</td>";
            }else if(this.estruturaTipoService.isTicket(e)) {
                htmlItem = htmlItem + "<td>" + UIUtils.formatCurrency(valor) + "</td>";
                htmlItem = htmlItem + "<td>" + UIUtils.formatCurrency(valor.multiply( BigDecimal.valueOf(Double.valueOf(item.getNumero())))  ) + "</td>";
            }else{
                htmlItem = htmlItem + "<td>" + UIUtils.formatCurrency(valorUnitario) + "</td>";
                htmlItem = htmlItem + "<td>" + UIUtils.formatCurrency(valor) + "</td>";   
            }
            htmlItem = htmlItem + "</tr>";


        }
        htmlItem = htmlItem + "</table>";

        return htmlItem;
    }

    // Replaces the stored image links with signed storage URLs
    public synchronized void updateImages(){
        // The parsed document is used only to find img src values. Replacements happen on the raw
        // this.html string, so every occurrence of a matched src is swapped.
        Document doc = Jsoup.parse(this.html,"UTF-8");
        doc.select("img[src]").forEach(e-> {
            String img = e.attr("src");
            // The fixed bucket URL prefix is stripped, and the remaining object path is what
            // getUrlSign signs.
            img = img.replace("https://storage.googleapis.com/bucket-app-crm/", "");
            UrlSign urlSign = null;
            urlSign = StorageUtil.getUrlSign(img, StorageUtil.BUCKET);

            // If no signed URL comes back, the original src is left unchanged.
            if (urlSign != null && urlSign.getUrl() != null) {
                this.html = this.html.replace(e.attr("src"), urlSign.getUrl());
            }

        });
    }


}
