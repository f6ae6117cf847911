/*
 * Servlet filter that runs very early in the chain because of its very low order value. It
 * dispatches external endpoints by host and URI before Vaadin or Spring see the request. Plain
 * http from hosts other than local development passes through untouched. Requests for any other
 * host that is not a bare IP and not a listed domain are routed by URI substring, and the first
 * match writes its own response and stops the chain. Listed domains and IP hosts, including the
 * local ones, instead get the configured invalid-domain message. For those routed hosts, an
 * existing HTTP session whose stored record is inactive is invalidated before routing.
 */
package br.com.quabedex.app.config;

import br.com.quabedex.app.features.cliente.service.ClienteIntegration;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.datastone.service.DataStoneWebhook;
import br.com.quabedex.app.features.discadora.service.DiscadoraIntegration;
import br.com.quabedex.app.features.googlecron.CronResource;
import br.com.quabedex.app.features.marketing.service.MarketingWebhook;
import br.com.quabedex.app.features.pedido.service.AtividadeIntegration;
import br.com.quabedex.app.features.pedido.service.FacebookIntegration;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaIntegration;
import br.com.quabedex.app.features.pedido.service.PedidoStatusIntegration;
import br.com.quabedex.app.features.pedido.service.RdstationIntegration;
import br.com.quabedex.app.features.pedido.view.AtividadePropostaView;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelIntegration;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelIntegrationV2;
import br.com.quabedex.app.features.sessions.model.Sessions;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.starkbank.StarkBankWebhookService;
import br.com.quabedex.app.features.trescx.service.TrescxIntegration;
import br.com.quabedex.app.features.usuario.service.UsuarioIntegration;
import br.com.quabedex.app.features.waha.service.WahaWebhook;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppWebhookMoorse;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(-2147483547)
public class FilterMain extends OncePerRequestFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each handler below is reached through one URI substring in doFilterInternal, and each writes
     * the response itself.
     */
    @Autowired
    private FacebookIntegration facebookIntegration;

    @Autowired
    private RdstationIntegration rdstationIntegration;

    @Autowired
    private AtividadeIntegration atividadeIntegration;

    @Autowired
    private DiscadoraIntegration discadoraIntegration;

    @Autowired
    private AtividadePropostaView atividadePropostaView;

    @Autowired
    private ClienteIntegration clienteIntegration;

    @Autowired
    private CronResource cronResource;

    @Autowired
    private SessionsService sessionsService;

    @Autowired
    private StarkBankWebhookService starkBankWebhookService;

    @Autowired
    private WhatsAppWebhookMoorse whatsAppWebhook;

    @Autowired
    private MarketingWebhook marketingWebhook;

    @Autowired
    private ProducaoPainelIntegration producaoPainelIntegration;

    @Autowired
    private TrescxIntegration tresCxIntegration;

    @Autowired
    private UsuarioIntegration usuarioIntegration;

    @Autowired
    private ProducaoPainelIntegrationV2 producaoPainelBIIntegrationV2;
    @Autowired
    private PedidoEtapaIntegration pedidoEtapaIntegration;

    @Autowired
    private PedidoStatusIntegration pedidoStatusIntegration;

    /**
     * Answers any URI containing "health".
     */
    @Autowired
    private HealthCheck healthCheck;

    @Autowired
    private DataStoneWebhook dataStoneWebhook;

    @Autowired
    private WahaWebhook wahaWebhook;

    @Autowired
    private ConfigurationsService configurationsService;

    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        String scheme = request.getScheme();
        // The Host header includes the port, for example "localhost:8080", which is why the
        // comparisons below use the full host-and-port string.
        String host = request.getHeader("Host");

        // Plain http requests from hosts other than local development pass straight through
        if ("http".equalsIgnoreCase(scheme) && host != null &&
                !host.equalsIgnoreCase("localhost:8080") && !host.contains("ngrok-free.app")) {
            chain.doFilter(request, response);
            return;
        }

        // Reserved domains and bare IP addresses fall through to the invalid-domain message
        if (!this.isIpAddress(host) &&
                !"app.crm-platform.example".equalsIgnoreCase(host) &&
                !"sistema.crm-platform.example".equalsIgnoreCase(host) &&
                !"system.crm-platform.example".equalsIgnoreCase(host) &&
                !"seu-dominio.crm-platform.example".equalsIgnoreCase(host) &&
                (host == null || !host.toLowerCase().endsWith(".crm-tenant.example"))) {

            // getSession(false) never creates a session, so requests without one skip the check.
            // If no record exists for the id, the session is kept. If the lookup throws, the
            // session is invalidated as though it were inactive.
            HttpSession session = request.getSession(false);
            if (session != null) {
                try {
                    Sessions s = sessionsService.getBySessionId(session.getId());
                    if (s != null && !s.isAtiva()) {
                        session.invalidate();
                    }
                } catch (Exception e) {
                    logger.error("Failed to check session state", e);
                    session.invalidate();
                }
            }

            // Matching uses contains on the whole URI, so "/x/health/y" also matches. The checks
            // run top to bottom and the first hit wins.
            if (request.getRequestURI().contains("health")) {
                healthCheck.response(request, response);
                return;
            }

            if (request.getRequestURI().contains("webhook-datastone")) {
                dataStoneWebhook.webhook(request, response);
                return;
            }

            if (request.getRequestURI().contains("webhook-waha")) {
                wahaWebhook.webhook(request, response);
                return;
            }

            if (request.getRequestURI().contains("webhook-whatsapp")) {
                whatsAppWebhook.webhook(request, response);
                return;
            }

            if (request.getRequestURI().contains("webhook-marketing")) {
                marketingWebhook.webhook(request, response);
                return;
            }

            if (request.getRequestURI().contains("webhook-3cx")) {
                tresCxIntegration.webhook(request, response);
                return;
            }

            if (request.getRequestURI().contains("webhook-stark-bank")) {
                starkBankWebhookService.webhook(request, response);
                return;
            }

            if (request.getRequestURI().contains("atividade-proposta")) {
                atividadePropostaView.show(request, response);
                return;
            }

            // Must be tested before "producao-painel-integration", because that string is a
            // substring of this one. If the order were swapped, v2 URIs would go to the
            // first-version handler.
            if (request.getRequestURI().contains("producao-painel-integration-v2")) {
                producaoPainelBIIntegrationV2.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("producao-painel-integration")) {
                producaoPainelIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("usuario-integration")) {
                usuarioIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("pedido-etapa-integration")) {
                pedidoEtapaIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("pedido-movimentacao-integration")) {
                pedidoStatusIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("integracao-central-telefonica")) {
                discadoraIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("integracao-atividade")) {
                atividadeIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("facebook-integration")) {
                facebookIntegration.doIntegration(request, response);
                return;
            }

            if (request.getRequestURI().contains("rdstation-integration")) {
                rdstationIntegration.doIntegration(request, response);
                return;
            }

            // Only the "responsaveis" sub-path is routed, so other URIs under cliente-integracao
            // fall through to the chain.
            if (request.getRequestURI().contains("cliente-integracao/responsaveis")) {
                clienteIntegration.getResponsavel(request, response);
                return;
            }

            if (request.getRequestURI().contains("cron-resource")) {
                cronResource.execute(request, response);
                return;
            }

            // No endpoint matched, so the request continues to the rest of the application.
            chain.doFilter(request, response);
            return;
        }

        // The invalid-domain text is sent with status 200 and treated as HTML, and the chain is
        // not continued.
        response.setContentType("text/html;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().write(configurationsService.get(ConfigurationEnum.MENSAGEM_DOMINIO_INVALIDO).getValor());
    }

    private boolean isIpAddress(String host) {
        if (host == null) {
            return false;
        }
        String cleanHost = host.split(":")[0];

        if (cleanHost.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
            return true;
        }

        if (cleanHost.contains(":") && !cleanHost.matches(".*[a-zA-Z].*")) {
            return true;
        }

        if (!cleanHost.matches(".*[a-zA-Z].*")) {
            return true;
        }

        return false;
    }

}
