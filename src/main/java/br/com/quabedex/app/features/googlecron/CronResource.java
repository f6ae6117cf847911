/*
 * Runs scheduled jobs triggered by HTTP requests. execute reads the cron-job parameter and turns
 * it into a CronJobEnum constant, checks that the caller is authorized, and then hands off to
 * autorizado, which calls the matching injected services. Every path that gets a writer prints
 * exactly one JSON object with "success" and "erro" keys. The called service methods run on the
 * request thread. The success JSON is printed only after they return, so an exception escaping one
 * of them leaves no JSON body.
 */
package br.com.quabedex.app.features.googlecron;

import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.bots.service.BotService;
import br.com.quabedex.app.features.bots.service.BotStartThreads;
import br.com.quabedex.app.features.cliente.service.ClienteTriggerService;
import br.com.quabedex.app.features.cobranca.service.CobrancaService;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.email.service.EmailAtividadeService;
import br.com.quabedex.app.features.notificacoes.service.NotificacaoDiariaService;
import br.com.quabedex.app.features.pedido.service.PedidoNotificacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelResumoService;
import br.com.quabedex.app.features.usuario.service.UsuarioInatividadeService;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CronResource implements Serializable {

    private static final long serialVersionUID = 1L;
    
    @Autowired
    private CobrancaService cobrancaService;

    @Autowired
    private PortabilidadeService portabilidadeService;

    @Autowired
    private PedidoService pedidoService;

    @Autowired
    private ClienteTriggerService clienteTriggerService;

    @Autowired
    private NotificacaoDiariaService notificacaoDiariaService;

    @Autowired
    private EmailAtividadeService emailAtividadeService;
     
    @Autowired
    private BotService botService;
    
    @Autowired
    private BotStartThreads botStartThreads;
    
    @Autowired
    private PedidoNotificacaoService pedidoNotificacaoService;

    @Autowired
    private ProducaoPainelResumoService producaoPainelResumoService;

    @Autowired
    private CreditosService creditosService;

    @Autowired
    private UsuarioInatividadeService usuarioInatividadeService;

    /**
     * Validation runs in a fixed order: missing parameter, then unknown job name, then
     * authorization. Only the first failure is reported.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response) {
        PrintWriter out;
        try {
            out = response.getWriter();
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
        } catch (IOException e) {
            // Without a writer nothing can be reported, so the request ends with no body.
            return;
        }

        if (request.getParameter("cron-job") == null) {
            printErro("Cron-jobs is missing", out);
            return;
        }

        CronJobEnum cronJob;
        try {
            // valueOf needs the exact, case-sensitive constant name. For example, "cobranca"
            // throws and is reported as "cron-jobs not found".
            cronJob = CronJobEnum.valueOf(request.getParameter("cron-job"));
        } catch (IllegalArgumentException e) {
            printErro("cron-jobs not found", out);
            return;
        }

        // The first accepted authorization is the X-Appengine-Cron header with the value "true".
        if (request.getHeader("X-Appengine-Cron") != null && request.getHeader("X-Appengine-Cron").equals("true")) {
            autorizado(cronJob, request, out);
        } else if (request.getParameter("cron-token") != null
                && request.getParameter("cron-token").equals("<CRON_TOKEN>")) {
            // The second accepted authorization is a cron-token parameter equal to the fixed
            // literal above.
            autorizado(cronJob, request, out);
        } else {
            printErro("Nao autorizado", out);
        }
    }

    /**
     * "erro" is set to an empty string on success so clients always read the same two keys.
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
     * Each case runs its job and breaks to printSucesso. default prints an error and returns so
     * success is never printed after it. Constants with no case here, such as SYSTEM_GC or
     * ROBO_VIVO_CORP, reach default, so a valid name can still get "cron-jobs not found".
     */
    private void autorizado(CronJobEnum cronJob, ServletRequest request, PrintWriter out) {
        switch (cronJob) {
            case PORTABILIDADE:
                updatePortabilidade(request);
                break;
            case PEDIDO_RETORNO_FUTURO:
                pedidoService.verificarRetornoFuturo();
                break;
            case CLIENTE_TRIGGER:
                clienteTriggerService.triggerProcess();
                break;
            case NOTIFICACAO_DIARIA:
                notificacaoDiariaService.send();
                break;
            case EMAIL_BOAS_VINDAS:
                emailAtividadeService.envioDiario();
                break;
            case BLOQUEAR_USUARIOS_INATIVOS:
                usuarioInatividadeService.bloquearPorInatividade();
                break;
            case BOT_CHECK:
                botStart();
                break;
            case PRODUCAO_PAINEL_RESUMO:
                producaoPainelResumoService.atualizar(null, null, null,null);
                break;
            case NOTIFICACAO_ATIVIDADE:
                pedidoNotificacaoService.notificacaoAtividade();
                break;
            case COBRANCA:
                // The five billing steps run in this order. If one throws, the later steps are
                // skipped and no success JSON is printed.
                cobrancaService.gerarFaturas();
                cobrancaService.checarPagamentos();
                cobrancaService.checarInadimplencia("");
                cobrancaService.checarDivergencia("");
                cobrancaService.notificarInadimplencia();
                break;
            case TRANSFERIR_INTER:
                cobrancaService.transferirInter();
                break;
            case NOTA_FISCAL:        
                // Both services run in sequence. The second runs only if the first returns
                // normally.
                cobrancaService.checarNota();
                creditosService.checarNota();
                break;
            default:
                printErro("cron-jobs not found", out);
                return;

        }
        printSucesso(out);
    }
    
    /**
     * A bot type is started only when botService reports no process for it. Repeated BOT_CHECK
     * calls therefore leave running bots alone. Each type is checked and started on its own.
     */
    private void botStart() {
    	if(!botService.haveProcess(BotTypeEnum.BOTFAT)) {
    		botStartThreads.start(BotTypeEnum.BOTFAT,1, null);
    	}
    	       
        if(!botService.haveProcess(BotTypeEnum.BOTMARKETING)) {
    		botStartThreads.start(BotTypeEnum.BOTMARKETING,1, null);
    	}
    }

    /**
     * The file parameter is passed through as read, including null when it is absent.
     */
    private void updatePortabilidade(ServletRequest request) {
        String filename = request.getParameter("file");
        portabilidadeService.updatePort(filename);
    }
}
