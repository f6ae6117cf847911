/*
 * Builds the application's side navigation for the current user. create assembles a new AppNav
 * tree on each call, adding top-level links and bold, expanded groups in the sequence below, with
 * every entry built through MenuUtil.addItem. Which entries are added depends on checks inherited
 * from SecurityContext (isGeradorLead, isFaturaFacil, isMaster, isVivo, isClaro, isTim, isOi,
 * isConsultoria, hasPermission, getUsuario) and on the subscription service passed in. The
 * complement record passed in also supplies the labels of two entries.
 */
package br.com.quabedex.app.features.menu;

import static br.com.quabedex.app.features.menu.MenuUtil.addItem;

import br.com.quabedex.app.Home;
import br.com.quabedex.app.components.AppNav;
import br.com.quabedex.app.components.AppNavItem;
import br.com.quabedex.app.features.analisefatura.AnaliseFaturaView;
import br.com.quabedex.app.features.bots.view.BotStartView;
import br.com.quabedex.app.features.cliente.view.ClienteImportacaoView;
import br.com.quabedex.app.features.cliente.view.ClienteTagCadastroView;
import br.com.quabedex.app.features.cliente.view.ClienteTriggerView;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.cobranca.CobrancaAssinaturaView;
import br.com.quabedex.app.features.cobranca.CobrancaFaturaView;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.configurations.AutenticacaoSmsView;
import br.com.quabedex.app.features.dashboard.DashBoardAtualizacaoView;
import br.com.quabedex.app.features.dashboard.DashBoardBoxCadView;
import br.com.quabedex.app.features.dashboard.DashBoardView;
import br.com.quabedex.app.features.dicasistema.DicaSistemaView;
import br.com.quabedex.app.features.email.EmailAtividadeView;
import br.com.quabedex.app.features.enriquecimento.EnriquecimentoView;
import br.com.quabedex.app.features.equipe.EquipeView;
import br.com.quabedex.app.features.estrutura.PermissoesView;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.views.EstruturaSenhasView;
import br.com.quabedex.app.features.estrutura.views.EstruturaView;
import br.com.quabedex.app.features.importacoes.ImportacoesColunasView;
import br.com.quabedex.app.features.importacoes.VivoPedidoView;
import br.com.quabedex.app.features.kanbanpedidos.KanbanConfigView;
import br.com.quabedex.app.features.kanbanpedidos.KanbanView;
import br.com.quabedex.app.features.login.DesbloquearDoisFatoresView;
import br.com.quabedex.app.features.login.DoisFatoresCadView;
import br.com.quabedex.app.features.marketing.MarketingView;
import br.com.quabedex.app.features.materialapoio.MaterialApoioView;
import br.com.quabedex.app.features.modeloproposta.ModeloPropostaView;
import br.com.quabedex.app.features.notificacoes.NotificacoesView;
import br.com.quabedex.app.features.oportunidade.view.OportunidadeView;
import br.com.quabedex.app.features.pedido.view.AtividadeTagCadastroView;
import br.com.quabedex.app.features.pedido.view.ImportacaoAtividadeView;
import br.com.quabedex.app.features.pedido.view.PedidoCategoriaView;
import br.com.quabedex.app.features.pedido.view.PedidoEtapaGrupoView;
import br.com.quabedex.app.features.pedido.view.PedidoEtapaItemView;
import br.com.quabedex.app.features.pedido.view.PedidoEtapaView;
import br.com.quabedex.app.features.pedido.view.PedidoSubCategoriaView;
import br.com.quabedex.app.features.pedido.view.PedidoTagCategoriaView;
import br.com.quabedex.app.features.pedido.view.atividade.PainelAtividadesView;
import br.com.quabedex.app.features.producaopainel.views.ExcluirPedidosView;
import br.com.quabedex.app.features.producaopainel.views.cadastro.ProducaoPainelCadastroView;
import br.com.quabedex.app.features.producaopainel.views.painel.ProducaoPainelView;
import br.com.quabedex.app.features.produto.ProdutoCategoriaView;
import br.com.quabedex.app.features.produto.ProdutoView;
import br.com.quabedex.app.features.receitafederal.view.ReceitaSincroniaView;
import br.com.quabedex.app.features.receitafederal.view.ReceitaView;
import br.com.quabedex.app.features.resumoAbr.ResumoAbrView;
import br.com.quabedex.app.features.schedule.ScheduleView;
import br.com.quabedex.app.features.serasa.SerasaView;
import br.com.quabedex.app.features.sessions.SessionsView;
import br.com.quabedex.app.features.tim.service.PedidoTimView;
import br.com.quabedex.app.features.trescx.TrescxDashView;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.views.ConfiguracoesView;
import br.com.quabedex.app.features.usuario.views.HierarquiaChangeView;
import br.com.quabedex.app.features.usuario.views.UsuarioCadastroView;
import br.com.quabedex.app.features.usuario.views.UsuarioTagView;
import br.com.quabedex.app.features.util.ExcelAgrupadorView;
import br.com.quabedex.app.features.vivo.VivoProspectBiView;
import br.com.quabedex.app.features.whatsapp.WhatsAppAtendenteView;
import br.com.quabedex.app.features.whatsapp.WhatsAppBloqueioView;
import br.com.quabedex.app.features.whatsapp.WhatsAppContaView;
import br.com.quabedex.app.features.whatsapp.WhatsAppDashBoardView;
import br.com.quabedex.app.features.whatsapp.WhatsAppDayOffView;
import br.com.quabedex.app.features.whatsapp.WhatsAppFecharAtendimentosView;
import br.com.quabedex.app.features.whatsapp.WhatsAppHaveView;
import br.com.quabedex.app.features.whatsapp.WhatsAppImportacaoView;
import br.com.quabedex.app.features.whatsapp.WhatsAppRespostaCategoriaView;
import br.com.quabedex.app.features.whatsapp.WhatsAppRespostaView;
import br.com.quabedex.app.features.whatsapp.WhatsAppScreenView;
import br.com.quabedex.app.features.whatsapp.WhatsAppSetoresView;
import br.com.quabedex.app.features.whatsapp.WhatsAppTemplateView;
import br.com.quabedex.app.security.SecurityContext;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Holds no state besides the serial version, so the same instance can build menus again; every
 * user-dependent decision goes through the SecurityContext checks at the moment create runs.
 */
public class Menu implements SecurityContext {
    private static final long serialVersionUID = 1L;

    /**
     * Returns a new menu tree on each call. cas is asked whether the logged-in user's login may
     * see Assinaturas. ec provides the category and subcategory labels, which must be non-null
     * because MenuUtil.addItem calls replace on every label to build the id.
     */
    public AppNav create(EstruturaUsuario eu, CobrancaAssinaturaService cas, EstruturaComplemento ec) {
        AppNav menu = new AppNav();
        // Utility CSS class names for small text and no margin, applied to the whole nav rather
        // than to single items.
        menu.addClassNames("text-s", "m-0");
        // Home is the first item added and has no condition, whatever the user's profile.
        menu.addItem(addItem("Home", Home.class, LineAwesomeIcon.HOME_SOLID.create()));
        // Visibility of Assinaturas is decided by the subscription service from the login, not by
        // the hasPermission check used for Cobranças.
        if (cas.temPermissao(getUsuario().getLogin())) {
            menu.addItem(addItem("Assinaturas", CobrancaAssinaturaView.class,LineAwesomeIcon.DOLLY_FLATBED_SOLID.create()));
        }
        
        if (!isGeradorLead()) {
            menu.addItem(addItem("DashBoard", DashBoardView.class, LineAwesomeIcon.CHALKBOARD_SOLID.create()));
        }
         // 2FA setup is added for every user, with no condition.
         menu.addItem(addItem("Configuração 2FA", DoisFatoresCadView.class, LineAwesomeIcon.SHIELD_ALT_SOLID.create()));
        /**
         * Cobranca
         */
        if (hasPermission("COBRANCA_VIEW")|| getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO)) {
            // Added when the user holds COBRANCA_VIEW or has the PROPRIETARIO profile; either
            // condition alone is enough.
            menu.addItem(addItem("Cobranças e Faturas",CobrancaFaturaView.class, LineAwesomeIcon.COINS_SOLID.create()));
        }
      
        if (!isGeradorLead()) {
            menu.addItem(addItem("Agenda", ScheduleView.class, LineAwesomeIcon.CALENDAR.create()));
        }
        /*
         * Receita Federal/Consulta Serasa
         */
        if (!isFaturaFacil()) {
            // Only the Receita Federal base depends on isFaturaFacil; the enrichment and credit
            // lookup entries that follow are always added.
            menu.addItem(addItem("Base Receita Federal", ReceitaView.class, LineAwesomeIcon.DATABASE_SOLID.create()));
        }
        menu.addItem(addItem("Enriquecimento de base", EnriquecimentoView.class, LineAwesomeIcon.GEM_SOLID.create()));
        menu.addItem(addItem("Consulta de Crédito", SerasaView.class,LineAwesomeIcon.MONEY_CHECK_ALT_SOLID.create()));
        /**
         * Materiais de apoio e Marketing do usuário
         */
        if (!isGeradorLead()) {
            // These three entries share one isGeradorLead check, so they are added or left out
            // together.
            menu.addItem(addItem("Material de Apoio", MaterialApoioView.class, LineAwesomeIcon.FILE_ALT_SOLID.create()));
            menu.addItem(addItem("WhatsApp Marketing", MarketingView.class,LineAwesomeIcon.WHATSAPP_SQUARE.create()));
            menu.addItem(addItem("DashBoard Whats", WhatsAppDashBoardView.class, LineAwesomeIcon.CHALKBOARD_TEACHER_SOLID.create()));
        }
        /**
         * Gestão de Atividades
         */
        if (!isFaturaFacil()) {
            // Group header: the three-argument addItem passes a null view, so the entry gets an
            // empty route and bold text; setExpanded makes it start open with its children
            // visible.
            AppNavItem menuAtividades = addItem("Atividades", LineAwesomeIcon.LIST_SOLID.create(), true);
            menuAtividades.setExpanded(true);
            menuAtividades.addItem(addItem("Importar Atividades", ImportacaoAtividadeView.class, LineAwesomeIcon.FILE_IMPORT_SOLID.create()));
            menuAtividades.addItem(addItem("Kanban Atividades", KanbanView.class, LineAwesomeIcon.ADDRESS_CARD_SOLID.create()));
            menuAtividades.addItem(addItem("Painel Atividades", PainelAtividadesView.class, LineAwesomeIcon.BUFFER.create()));            
            menuAtividades.addItem(addItem("Conversas Whats", WhatsAppScreenView.class, LineAwesomeIcon.WHATSAPP.create()));
            // Labels for the category and subcategory screens come from ec, so both the menu text
            // and the element id (spaces turned into underscores) follow the names configured
            // there; two equal names would give both entries the same id.
            menuAtividades.addItem(addItem(ec.getNomeCampoCategoria(),PedidoCategoriaView.class, LineAwesomeIcon.TAGS_SOLID.create()));
            menuAtividades.addItem(addItem(ec.getNomeCampoSubCategoria(),
                    PedidoSubCategoriaView.class, LineAwesomeIcon.TAGS_SOLID.create()));
            menuAtividades.addItem(addItem("Tag Atividades", AtividadeTagCadastroView.class, LineAwesomeIcon.TAG_SOLID.create()));
            menuAtividades.addItem(addItem("Cadastro Grupo Etapa", PedidoEtapaGrupoView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            menuAtividades.addItem(addItem("Categoria Tags", PedidoTagCategoriaView.class, LineAwesomeIcon.TAGS_SOLID.create()));
            // Inside the Atividades group only Gatilhos and 3CX Dashboard are left out for
            // isGeradorLead users; the other children stay.
            if (!isGeradorLead()) {
                menuAtividades.addItem(addItem("Gatilhos", ClienteTriggerView.class, LineAwesomeIcon.BULLSEYE_SOLID.create()));
                menuAtividades.addItem(addItem("3CX Dashboard", TrescxDashView.class, LineAwesomeIcon.USER_ASTRONAUT_SOLID.create()));
            }
            if (isVivo() || isClaro() || isTim() || isConsultoria()) {
                // Analise Faturas goes to the top level here, before menuAtividades is attached at
                // the next step, so it is added just ahead of the Atividades group; it needs one
                // of the isVivo, isClaro, isTim or isConsultoria checks.
                menu.addItem(addItem("Analise Faturas", AnaliseFaturaView.class, LineAwesomeIcon.CHART_LINE_SOLID.create()));
            }
            menu.addItem(menuAtividades);
        } else {
            // When isFaturaFacil holds, the whole Atividades group is skipped and Analise Faturas
            // is added with no further check, so both branches can add it but under different
            // rules.
            menu.addItem(addItem("Analise Faturas", AnaliseFaturaView.class, LineAwesomeIcon.CHART_LINE_SOLID.create()));
        }
        
        // The Clientes group is always built; its header and its first child share the label
        // Clientes and so both get the id Clientes.
        AppNavItem menuCliente = addItem("Clientes", LineAwesomeIcon.USER_FRIENDS_SOLID.create(), true);
        menuCliente.setExpanded(true);
        menuCliente.addItem(addItem("Clientes", ClienteView.class, LineAwesomeIcon.USER_ALT_SOLID.create()));
        menuCliente.addItem(addItem("Tag Clientes", ClienteTagCadastroView.class, LineAwesomeIcon.USER_TAG_SOLID.create()));
        menuCliente.addItem(addItem("Importar/Atualizar", ClienteImportacaoView.class,LineAwesomeIcon.FILE_UPLOAD_SOLID.create()));
        menu.addItem(menuCliente);
        
        
        
        /**
         * Painel Por sistema
         */
        if (!isFaturaFacil() && !isGeradorLead()) {
            // Production and opportunity groups are added only when isFaturaFacil and
            // isGeradorLead are both false.
            AppNavItem menuProducao = addItem("Produção", LineAwesomeIcon.POLL_SOLID.create(), true);
            menuProducao.setExpanded(true);
            menuProducao.addItem(addItem("Painel Produção", ProducaoPainelView.class,
                    LineAwesomeIcon.CHALKBOARD_SOLID.create()));
            // At most one Atualizar Pedidos entry is added: because of the else-if, isVivo takes
            // precedence when isTim is also true, and neither entry is added when both are false.
            if (isVivo()) {
                menuProducao.addItem(addItem("Atualizar Pedidos", VivoPedidoView.class,
                        LineAwesomeIcon.REDO_ALT_SOLID.create()));
            } else if (isTim()) {
                menuProducao.addItem(addItem("Atualizar Pedidos", PedidoTimView.class,
                        LineAwesomeIcon.REDO_ALT_SOLID.create()));
            }
            menuProducao.addItem(addItem("Configuração Painel", ProducaoPainelCadastroView.class,
                    LineAwesomeIcon.TOOLS_SOLID.create()));
            // Produção is attached before the Oportunidade check runs, so Oportunidade, when
            // present, comes after it.
            menu.addItem(menuProducao);
            // Oportunidade accepts five checks, one more than Analise Faturas, which does not test
            // isOi.
            if (isVivo() || isClaro() || isConsultoria() || isTim() || isOi()) {
                AppNavItem menuOportunidade = addItem("Oportunidade", LineAwesomeIcon.SEARCH_DOLLAR_SOLID.create(), true);
                menuOportunidade.setExpanded(true);
                menuOportunidade.addItem(addItem("Consulta em lote", OportunidadeView.class, LineAwesomeIcon.DOLLY_SOLID.create()));
                menuOportunidade.addItem(addItem("Consultar Portabilidade", ResumoAbrView.class, LineAwesomeIcon.PHONE_SOLID.create()));
                if(isVivo()){
                    // Prospect BI is the only child of Oportunidade restricted to isVivo; the two
                    // lookup entries above it are added for all five checks.
                    menuOportunidade.addItem(addItem("Prospect BI", VivoProspectBiView.class, LineAwesomeIcon.DOWNLOAD_SOLID.create()));
                }
                menu.addItem(menuOportunidade);
            }
        }
        /**
         * Configuracoes do sistema. Cadastros basicos
         */
        AppNavItem menuConfig = addItem("Configurações", LineAwesomeIcon.COG_SOLID.create(), true);
        // Configurações is always added; its first seven children have no condition.
        menuConfig.setExpanded(true);
        menuConfig.addItem(addItem("Cadastro Usuários", UsuarioCadastroView.class, LineAwesomeIcon.USERS_COG_SOLID.create()));
        menuConfig.addItem(addItem("Contas Whats", WhatsAppContaView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
        menuConfig.addItem(addItem("Conf Hierarquia", HierarquiaChangeView.class, LineAwesomeIcon.SITEMAP_SOLID.create()));
        menuConfig.addItem(addItem("Modelo Proposta", ModeloPropostaView.class, LineAwesomeIcon.NEWSPAPER_SOLID.create()));
        menuConfig.addItem(addItem("Sessões de Usuários", SessionsView.class, LineAwesomeIcon.ID_CARD_SOLID.create()));
        menuConfig.addItem(addItem("Cadastro Equipes", EquipeView.class,LineAwesomeIcon.USERS_SOLID.create()));
        menuConfig.addItem(addItem("Tag Usuários", UsuarioTagView.class,LineAwesomeIcon.PLUS_SQUARE_SOLID.create()));
        // The WhatsApp, email, external login and dashboard settings use the same double check as
        // the Produção block, so a user either gets all of them or none.
        if (!isFaturaFacil() && !isGeradorLead()) {
            menuConfig.addItem(addItem("Whatsapp Bloqueio", WhatsAppBloqueioView.class,
                    LineAwesomeIcon.BAN_SOLID.create()));
            menuConfig.addItem(addItem("Whatsapp Setores", WhatsAppSetoresView.class,
                    LineAwesomeIcon.PROJECT_DIAGRAM_SOLID.create()));
            menuConfig.addItem(addItem("Fechar Atendimentos", WhatsAppFecharAtendimentosView.class, 
                    LineAwesomeIcon.COMMENT_SLASH_SOLID.create()));
            menuConfig.addItem(addItem("Cadastro Logins Externos", EstruturaSenhasView.class, 
                    LineAwesomeIcon.GLOBE_SOLID.create()));
            menuConfig.addItem(addItem("Disparo Email", EmailAtividadeView.class,
                    LineAwesomeIcon.MAIL_BULK_SOLID.create()));
            menuConfig.addItem(addItem("Cadastro Atendente", WhatsAppAtendenteView.class,
                    LineAwesomeIcon.PENCIL_RULER_SOLID.create()));
            menuConfig.addItem(addItem("Cadastro Respostas", WhatsAppRespostaView.class,LineAwesomeIcon.COMMENT_SOLID.create()));
            menuConfig.addItem(addItem("Cadastro Categ Respostas", WhatsAppRespostaCategoriaView.class,LineAwesomeIcon.COMMENT_MEDICAL_SOLID.create()));
            menuConfig.addItem(addItem("Dias Inativos", WhatsAppDayOffView.class, LineAwesomeIcon.TOGGLE_OFF_SOLID.create()));
            // The label ends with a space, so its id becomes DashBoard_Config_ with a trailing
            // underscore.
            menuConfig.addItem(addItem("DashBoard Config ", DashBoardBoxCadView.class,LineAwesomeIcon.CHALKBOARD_TEACHER_SOLID.create()));
        }
        menu.addItem(menuConfig);
        
/****
 * Meu perfil
 */
        AppNavItem perfilMenu = addItem("Meu Perfil", LineAwesomeIcon.USER_COG_SOLID.create(), true);
        // Meu Perfil has no condition and is always added after Configurações.
        perfilMenu.setExpanded(true);
        perfilMenu.addItem(addItem("Meus Dados", ConfiguracoesView.class, LineAwesomeIcon.ARCHIVE_SOLID.create()));
        perfilMenu.addItem(addItem("Notificações", NotificacoesView.class, LineAwesomeIcon.BELL_SOLID.create()));
         menu.addItem(perfilMenu);
        /**
         * Master do sistema
         */
        if (isMaster()) {
            // Only isMaster users get this group, and it is the last group added, after Meu
            // Perfil.
            AppNavItem masterMenu = addItem("MASTER", LineAwesomeIcon.COGS_SOLID.create(), true);
            masterMenu.setExpanded(true);
            masterMenu.addItem(addItem("Consulta Whats", WhatsAppHaveView.class,LineAwesomeIcon.USER_CHECK_SOLID.create()));
            masterMenu.addItem(addItem("Agrupar Excel", ExcelAgrupadorView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Sincronizar Receita", ReceitaSincroniaView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Processos", BotStartView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Configurar Kanban", KanbanConfigView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Cadastro Estrutura", EstruturaView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Cadastro Produtos", ProdutoView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Cadastro Categoria Produtos", ProdutoCategoriaView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Cadastro Etapa Atividade", PedidoEtapaView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Cadastro Dicas Sistema", DicaSistemaView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Template Whatsapp", WhatsAppTemplateView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Importar Whatsapp", WhatsAppImportacaoView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Alterar Etapa Item", PedidoEtapaItemView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Colunas Importacoes", ImportacoesColunasView.class,LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Excluir Pedidos", ExcluirPedidosView.class, LineAwesomeIcon.TRASH_SOLID.create()));
            masterMenu.addItem(addItem("Desbloquear 2FA", DesbloquearDoisFatoresView.class, LineAwesomeIcon.GLOBE_SOLID.create()));
            masterMenu.addItem(addItem("Cadastro Permissões", PermissoesView.class, LineAwesomeIcon.HANDSHAKE_SOLID.create()));
            masterMenu.addItem(addItem("DashBoard Atualizacao", DashBoardAtualizacaoView.class,LineAwesomeIcon.CROW_SOLID.create()));
            masterMenu.addItem(addItem("Autenticacao via SMS", AutenticacaoSmsView.class,LineAwesomeIcon.CROW_SOLID.create()));
            menu.addItem(masterMenu);
        }
        // The caller receives the finished tree; nothing is cached here, so a change in the user's
        // checks only shows on the next create call.
        return menu;
    }

   
}
