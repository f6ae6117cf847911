/*
 * Holds the application's permission identifiers as public string constants, each set to the same
 * text as its own field name, grouped only by editor folds that the compiler ignores. Other code
 * refers to these constants by name, and because each is a compile-time constant its value is
 * copied into the classes that use it. Changing a value therefore takes effect there only after
 * those classes are recompiled. The one instance method, getAll, reads the public fields of the
 * class by reflection and returns their names, leaving out MASTER. Any public field added here
 * shows up in that result with no further change.
 */
package br.com.quabedex.app.security;

import java.util.List;

/**
 * Every member except getAll is static and needs no instance, but getAll is an instance method, so
 * callers reach it through the implicit no-argument constructor, as in new Roles().getAll().
 */
public class Roles {

    /**
     * getAll leaves out only this constant. Its check compares each field's name with this value,
     * which works because both the name and the value are MASTER. If the field were renamed while
     * its string stayed MASTER, or its string changed while the name stayed, the equality would
     * fail and the constant would be listed again.
     */
    public static final String MASTER = "MASTER";

//<editor-fold defaultstate="collapsed" desc="PEDIDO ROLES">   
    public static final String PEDIDO_CATEGORIA_VIEW = "PEDIDO_CATEGORIA_VIEW";
    /**
     * The editor-fold markers around these groups are plain line comments. They fold code in an
     * IDE but are invisible to the compiler and to reflection, so moving a constant between folds
     * changes neither its value nor getAll's output.
     */
    public static final String PEDIDO_CATEGORIA_SAVE = "PEDIDO_CATEGORIA_SAVE";
    public static final String PEDIDO_CATEGORIA_DELETE = "PEDIDO_CATEGORIA_DELETE";
    public static final String PEDIDO_SUB_CATEGORIA_VIEW = "PEDIDO_SUB_CATEGORIA_VIEW";
    public static final String PEDIDO_SUB_CATEGORIA_SAVE = "PEDIDO_SUB_CATEGORIA_SAVE";
    public static final String PEDIDO_SUB_CATEGORIA_DELETE = "PEDIDO_SUB_CATEGORIA_DELETE";
    /**
     * Each constant is a static final String with a literal initialiser, which makes it a constant
     * expression. It can therefore appear as an annotation attribute value or a switch case label.
     * An initialiser built at run time, such as a method call, would lose that property.
     */
    public static final String OPORTUNIDADE_VIEW = "OPORTUNIDADE_VIEW";
    public static final String OPORTUNIDADE_IND_VIEW = "OPORTUNIDADE_IND_VIEW";
    public static final String OPORTUNIDADE_DELETE_FILE = "OPORTUNIDADE_DELETE_FILE";
    public static final String P2B_FATURAS_VIEW = "P2B_FATURAS_VIEW";
    public static final String P2B_FATURAS_DELETE_FILE = "P2B_FATURAS_DELETE_FILE";
    public static final String PRODUTO_SAVE = "PRODUTO_SAVE";
    public static final String PRODUTO_DELETE = "PRODUTO_DELETE";
    public static final String ABR_VIEW = "ABR_VIEW";
    public static final String ABR_DELETE_FILE = "ABR_DELETE_FILE";
    public static final String DISPONIBILIDADE_LOTE_VIEW = "DISPONIBILIDADE_LOTE_VIEW";
    public static final String DISPONIBILIDADE_LOTE_DELETE_FILE = "DISPONIBILIDADE_LOTE_DELETE_FILE";
    public static final String DISPONIBILIDADE_INDIV_VIEW = "DISPONIBILIDADE_INDIV_VIEW";
    public static final String VIABILIDADE_LOTE_VIEW = "VIABILIDADE_LOTE_VIEW";
    public static final String VIABILIDADE_LOTE_DELETE_FILE = "VIABILIDADE_LOTE_DELETE_FILE";
    public static final String VIABILIDADE_INDIV_VIEW = "VIABILIDADE_INDIV_VIEW";
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="USUARIO ROLES">    
    public static final String USER_CONFIG_VIEW = "USER_CONFIG_VIEW";
    /**
     * Role values are plain strings, so any comparison through String.equals is case-sensitive.
     * For example, "user_config_view" would not equal this constant.
     */
    public static final String CADASTRO_USUARIO_VIEW = "CADASTRO_USUARIO_VIEW";
    public static final String CADASTRO_USUARIO_SAVE = "CADASTRO_USUARIO_SAVE";
    public static final String USUARIO_TAG_VIEW = "USUARIO_TAG_VIEW";
    public static final String HIERARQUIA_CHANGE_VIEW = "HIERARQUIA_CHANGE_VIEW";
    public static final String USUARIO_ANEXO_VIEW = "USUARIO_ANEXO_VIEW";
    public static final String USUARIO_ANEXO_SAVE = "USUARIO_ANEXO_SAVE";
    public static final String USUARIO_ANEXO_DELETE = "USUARIO_ANEXO_DELETE";
    public static final String ESTRUTURA_SENHAS_VIEW = "ESTRUTURA_SENHAS_VIEW";
    public static final String ESTRUTURA_SENHAS_SAVE = "ESTRUTURA_SENHAS_SAVE";
    public static final String ESTRUTURA_SENHAS_DELETE = "ESTRUTURA_SENHAS_DELETE";
    public static final String ESTRUTURA_SAVE = "ESTRUTURA_SAVE";
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="PAINEL PRODUÇÃO">    
    public static final String PAINEL_PRODUCAO_BOX_VIEW = "PAINEL_PRODUCAO_BOX_VIEW";
    public static final String PAINEL_PRODUCAO_BOX_SAVE = "PAINEL_PRODUCAO_BOX_SAVE";
    public static final String PAINEL_PRODUCAO_BOX_DELETE = "PAINEL_PRODUCAO_BOX_DELETE";
    public static final String PAINEL_PRODUCAO_VIEW = "PAINEL_PRODUCAO_VIEW";
    public static final String PAINEL_PROUCAO_SAVE = "PAINEL_PROUCAO_SAVE";
    public static final String PAINEL_PRODUCAO_DELETE = "PAINEL_PRODUCAO_DELETE";
    public static final String PAINEL_PRODUCAO_CADASTRO_VIEW = "PAINEL_PRODUCAO_CADASTRO_VIEW";
    public static final String PAINEL_PRODUCAO_PEDIDO_VIEW = "PAINEL_PRODUCAO_PEDIDO_VIEW";
    public static final String PAINEL_PRODUCAO_EXPORTACAO = "PAINEL_PRODUCAO_EXPORTACAO";
    public static final String VIVO_PEDIDO_VIEW = "VIVO_PEDIDO_VIEW";
    public static final String EXCLUIR_PEDIDOS = "EXCLUIR_PEDIDOS";
    public static final String IMPORTACAO_ATIVIDADE_VIEW = "IMPORTACAO_ATIVIDADE_VIEW";
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="ATIVIDADE">
    public static final String ATIVIDADE_VIEW = "ATIVIDADE_VIEW";
    /**
     * Identical string literals refer to the same interned String. A new constant reusing an
     * existing value would be indistinguishable from the first by value, while getAll would still
     * report both field names.
     */
    public static final String PAINEL_ATIVIDADE_VINCULO = "PAINEL_ATIVIDADE_VINCULO";
    public static final String PAINEL_ATIVIDADE_ETAPA_CHANGE = "PAINEL_ATIVIDADE_ETAPA_CHANGE";
    public static final String PAINEL_ATIVIDADE_USER_CHANGE = "PAINEL_ATIVIDADE_USER_CHANGE";
    public static final String INSERIR_TAGS_PEDIDO = "INSERIR_TAGS_PEDIDO";
    public static final String PEDIDO_ANEXOS_VIEW = "PEDIDO_ANEXOS_VIEW";
    public static final String PEDIDO_ANEXOS_SAVE = "PEDIDO_ANEXOS_SAVE";
    public static final String PEDIDO_ANEXOS_DELETE = "PEDIDO_ANEXOS_DELETE";
    public static final String PEDIDO_TAG_CATEGORIA_VIEW = "PEDIDO_TAG_CATEGORIA_VIEW";
    public static final String PEDIDO_TAG_CATEGORIA_SAVE = "PEDIDO_TAG_CATEGORIA_SAVE";
    public static final String ATIVIDADE_ETAPA_VIEW = "ATIVIDADE_ETAPA_VIEW";
    public static final String ATIVIDADE_ETAPA_SAVE = "ATIVIDADE_ETAPA_SAVE";
    public static final String ATIVIDADE_ETAPA_DELETE = "ATIVIDADE_ETAPA_DELETE";
    public static final String ATIVIDADE_ETAPA_GRUPO_SAVE = "ATIVIDADE_ETAPA_GRUPO_SAVE";
    public static final String ATIVIDADE_ETAPA_GRUPO_DELETE = "ATIVIDADE_ETAPA_GRUPO_DELETE";
    public static final String ATIVIDADE_ETAPA_GRUPO_VIEW = "ATIVIDADE_ETAPA_GRUPO_VIEW";
    public static final String ATIVIDADE_TAG_CHANGE = "ATIVIDADE_TAG_CHANGE";
    public static final String ATIVIDADE_DATA_CHANGE = "ATIVIDADE_DATA_CHANGE";
    public static final String ATIVIDADE_NAO_ENCARTEIRA = "ATIVIDADE_NAO_ENCARTEIRA";
    public static final String ATIVIDADE_EXPORTACAO = "ATIVIDADE_EXPORTACAO";
    public static final String ATIVIDADE_DESMEMBRAMENTO = "ATIVIDADE_DESMEMBRAMENTO";
    public static final String ATIVIDADE_TAG_CADASTRO_VIEW = "ATIVIDADE_TAG_CADASTRO_VIEW";
    public static final String ATIVIDADE_TAG_CADASTRO_SAVE = "ATIVIDADE_TAG_CADASTRO_SAVE";
    public static final String ATIVIDADE_TAG_CADASTRO_DELETE = "ATIVIDADE_TAG_CADASTRO_DELETE";
    public static final String ATIVIDADE_EMAIL_VIEW = "ATIVIDADE_EMAIL_VIEW";
    public static final String ATIVIDADE_EMAIL_DELETE = "ATIVIDADE_EMAIL_DELETE";
    public static final String ATIVIDADE_EMAIL_SAVE = "ATIVIDADE_EMAIL_SAVE";
    public static final String ATIVIDADE_ALTERACAO_EM_LOTE = "ATIVIDADE_ALTERACAO_EM_LOTE";
    public static final String ATIVIDADE_CRIAR_MESMO_ENCARTEIRADO = "ATIVIDADE_CRIAR_MESMO_ENCARTEIRADO";
    public static final String ATIVIDADE_MOVER_NAO_EDITAVEIS = "ATIVIDADE_MOVER_NAO_EDITAVEIS";
    public static final String ATIVIDADE_VISUALIZA_SOMENTE_PROPRIETARIO = "ATIVIDADE_VISUALIZA_SOMENTE_PROPRIETARIO";
//</editor-fold>

    public static final String ATUALIZACAO_IW_VIEW = "ATUALIZACAO_IW_VIEW";
    /**
     * These constants sit outside any fold. Their position in the source has no bearing on how
     * they are referenced or on whether getAll finds them.
     */
    public static final String ATUALIZACAO_RADAR_VIEW = "ATUALIZACAO_RADAR_VIEW";
    public static final String ATUALIZACAO_P2B_IND_VIEW = "ATUALIZACAO_P2B_IND_VIEW";
    
//<editor-fold defaultstate="collapsed" desc="KANBAN">    
    public static final String MODELO_PROPOSTA_VIEW = "MODELO_PROPOSTA_VIEW";
    public static final String MODELO_PROPOSTA_SAVE = "MODELO_PROPOSTA_SAVE";
    public static final String MODELO_PROPOSTA_DELETE = "MODELO_PROPOSTA_DELETE";
    public static final String KANBAN_CONFIG_SAVE = "KANBAN_CONFIG_SAVE";
    public static final String KANBAN_CONFIG_DELETE = "KANBAN_CONFIG_DELETE";
    public static final String KANBAN_ETAPA_CHANGE = "KANBAN_ETAPA_CHANGE";
    public static final String KANBAN_VER_HIERARQUIA = "KANBAN_VER_HIERARQUIA";
//</editor-fold>
   
    public static final String RECEITA_FEDERAL_VIEW = "RECEITA_FEDERAL_VIEW";
    /**
     * Adding a constant here needs no registration step. getAll discovers it through getFields
     * because it is public, and the value is usable by name anywhere the class is imported.
     */
    public static final String PERMISSOES_VIEW = "PERMISSOES_VIEW";
    public static final String EQUIPE_VIEW = "EQUIPE_VIEW";
    public static final String EQUIPE_VISUALIZACAO_RESTRITA = "EQUIPE_VISUALIZACAO_RESTRITA";
    public static final String BI_VIEW = "BI_VIEW";
    public static final String ACESSO_EXTERNO = "ACESSO_EXTERNO"; 


//<editor-fold defaultstate="collapsed" desc="CLIENTES / CARTEIRA">
    public static final String CLIENTE_VIEW = "CLIENTE_VIEW";
    /**
     * Removing or renaming a constant breaks compilation of every class that names it. Classes
     * compiled earlier keep the inlined old string until rebuilt, so a rename without recompiling
     * callers leaves them using the previous value.
     */
    public static final String CLIENTE_SAVE = "CLIENTE_SAVE";
    public static final String CLIENTE_ANEXO_VIEW = "CLIENTE_ANEXO_VIEW";
    public static final String CLIENTE_ANEXO_SAVE = "CLIENTE_ANEXO_SAVE";
    public static final String CLIENTE_ANEXO_DELETE = "CLIENTE_ANEXO_DELETE";
    public static final String CLIENTE_PESSOA_DELETE = "CLIENTE_PESSOA_DELETE";
    public static final String CLIENTE_RESPONSAVEL_CHANGE = "CLIENTE_RESPONSAVEL_CHANGE";
    public static final String CLIENTE_TAGS_CHANGE = "CLIENTE_TAGS_CHANGE";
    public static final String CLIENTE_GATILHO_VIEW = "CLIENTE_GATILHO_VIEW";
    public static final String CLIENTE_GATILHO_SAVE = "CLIENTE_GATILHO_SAVE";
    public static final String CLIENTE_GATILHO_DELETE = "CLIENTE_GATILHO_DELETE";
    public static final String CLIENTE_CARTEIRA_VER_TUDO = "CLIENTE_CARTEIRA_VER_TUDO";
    public static final String CLIENTE_CARTEIRA_APENAS_ENCARTEIRADO = "CLIENTE_CARTEIRA_APENAS_ENCARTEIRADO";
    public static final String CLIENTE_TAG_CADASTRO_VIEW = "CLIENTE_TAG_CADASTRO_VIEW";
    public static final String CLIENTE_TAG_CADASTRO_SAVE = "CLIENTE_TAG_CADASTRO_SAVE";
    public static final String CLIENTE_TAG_CADASTRO_DELETE = "CLIENTE_TAG_CADASTRO_DELETE";
    public static final String CLIENTE_IMPORTACAO_VIEW = "CLIENTE_IMPORTACAO_VIEW";
    public static final String CLIENTE_CONSULTA_CREDITO = "CLIENTE_CONSULTA_CREDITO";
    public static final String CLIENTE_TIME_LINE = "CLIENTE_TIME_LINE";
    public static final String CLIENTE_EXPORTAR_CONTATOS = "CLIENTE_EXPORTAR_CONTATOS";
    public static final String CLIENTE_EXPORTAR_VENCIMENTOS = "CLIENTE_EXPORTAR_VENCIMENTOS";
    public static final String CLIENTE_EXCLUIR_CONTATOS = "CLIENTE_EXCLUIR_CONTATOS";
    public static final String CLIENTE_EXPORTAR_RESPONSAVEIS = "CLIENTE_EXPORTAR_RESPONSAVEIS";
    public static final String CLIENTE_EXPORTAR_PRODUTOS = "CLIENTE_EXPORTAR_PRODUTOS";
    public static final String CLIENTE_EXPORTAR_PESSOAS = "CLIENTE_EXPORTAR_PESSOAS";
    public static final String CLIENTE_EXPORTAR_DADOS_BASICOS = "CLIENTE_EXPORTAR_DADOS_BASICOS";
    public static final String CLIENTE_EXPORTAR_EMAILS_ENVIADOS = "CLIENTE_EXPORTAR_EMAILS_ENVIADOS";
    public static final String CLIENTE_PRODUTO_VIEW = "CLIENTE_PRODUTO_VIEW";
    public static final String CLIENTE_PRODUTO_SAVE = "CLIENTE_PRODUTO_SAVE";
    public static final String CLIENTE_PRODUTO_DELETE = "CLIENTE_PRODUTO_DELETE";
    public static final String CLIENTE_LOG_VIEW = "CLIENTE_LOG_VIEW";
    public static final String CLIENTE_ATIVIDADE_LOTE = "CLIENTE_ATIVIDADE_LOTE";
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="COBRANÇA">
    public static final String ANALISE_FATURA_VIEW = "ANALISE_FATURA_VIEW";
    /**
     * A new group follows the same shape as the rest: public static final, with a literal that
     * spells the field name. Keeping name and value equal is what lets getAll's name list double
     * as a list of role values.
     */
    public static final String ANALISE_FATURA_SAVE = "ANALISE_FATURA_SAVE";
    public static final String ANALISE_FATURA_DELETE = "ANALISE_FATURA_DELETE";
    public static final String ATENDER_CENTRAL = "ATENDER_CENTRAL";
    public static final String CARTEIRA_VIEW = "CARTEIRA_VIEW";
    public static final String ENRIQUECIMENTO_BASE_VIEW = "ENRIQUECIMENTO_BASE_VIEW";
    public static final String ENRIQUECIMENTO_BASE_DELETE = "ENRIQUECIMENTO_BASE_DELETE";
    public static final String COBRANCA_VIEW = "COBRANCA_VIEW";
//</editor-fold>
      
    public static final String MATERIAL_APOIO_VIEW = "MATERIAL_APOIO_VIEW";
    public static final String MATERIAL_APOIO_SAVE = "MATERIAL_APOIO_SAVE";
    public static final String MATERIAL_APOIO_DELETE = "MATERIAL_APOIO_DELETE";
    public static final String AGENDA_VIEW = "AGENDA_VIEW";
    public static final String AGENDA_SAVE = "AGENDA_SAVE";
    public static final String PEDIDO_OI_VIEW = "PEDIDO_OI_VIEW";
    public static final String PEDIDO_TIM_VIEW = "PEDIDO_TIM_VIEW";
    
//<editor-fold defaultstate="collapsed" desc="PORTAL">    
    public static final String CONSULTA_CREDITO_VIEW = "CONSULTA_CREDITO_VIEW";
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="ATENDIMENTO">
   public static final String ATENDIMENTO_VIEW = "ATENDIMENTO_VIEW";
   /**
    * The different indentation inside this fold has no effect. These are still direct static
    * members of Roles, not of a nested type, so they are returned by getFields along with the
    * rest.
    */
   public static final String ATENDENTE_VIEW = "ATENDENTE_VIEW";
   public static final String WHATS_XING = "WHATS_XING";
   public static final String ATENDENTE_SAVE = "ATENDENTE_SAVE";
   public static final String ATENDIMENTO_RESPOSTA_VIEW = "ATENDIMENTO_RESPOSTA_VIEW";
   public static final String ATENDIMENTO_RESPOSTA_CATEGORIA_VIEW = "ATENDIMENTO_RESPOSTA_CATEGORIA_VIEW";
   public static final String ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE = "ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE";
   public static final String ATENDIMENTO_RESPOSTA_SAVE = "ATENDIMENTO_RESPOSTA_SAVE";
   public static final String ATENDIMENTO_DASHBOARD_VIEW = "ATENDIMENTO_DASHBOARD_VIEW";
   public static final String ATENDIMENTO_CONVERSAS_VIEW = "ATENDIMENTO_CONVERSAS_VIEW";   
   public static final String ATENDIMENTO_CADASTRO_CHANGE = "ATENDIMENTO_CADASTRO_CHANGE";
   public static final String ATENDIMENTO_CADASTRO_CREATE = "ATENDIMENTO_CADASTRO_CREATE";
   public static final String ATENDIMENTO_DESVINCULAR_CLIENTE = "ATENDIMENTO_DESVINCULAR_CLIENTE";
   public static final String ATENDIMENTO_BILLING_VIEW = "ATENDIMENTO_BILLING_VIEW";
   public static final String ATENDIMENTO_CREATE = "ATENDIMENTO_CREATE";
   public static final String ATENDIMENTO_DAY_OFF_VIEW = "ATENDIMENTO_DAY_OFF_VIEW";
   public static final String ATENDIMENTO_FECHAR_VIEW = "ATENDIMENTO_FECHAR_VIEW";
   
   //</editor-fold>
   
   
//<editor-fold defaultstate="collapsed" desc="WHATSAPP">
   public static final String WHATSAPP_BLOQUEIO_VIEW = "WHATSAPP_BLOQUEIO_VIEW";
   /**
    * A constant reachable only through getAll's list, never referenced by name, would still be
    * reported. getAll does not check whether anything uses a field.
    */
   public static final String WHATSAPP_BLOQUEIO_DELETE = "WHATSAPP_BLOQUEIO_DELETE";   
   public static final String WHATSAPP_BLOQUEIO_SAVE = "WHATSAPP_BLOQUEIO_SAVE";
   public static final String WHATSAPP_SETORES_VIEW = "WHATSAPP_SETORES_VIEW";
   public static final String WHATSAPP_SETORES_SAVE = "WHATSAPP_SETORES_SAVE";
   public static final String WHATSAPP_EXPORTAR_CADASTRO="WHATSAPP_EXPORTAR_CADASTRO";
   public static final String WHATSAPP_VER_TODAS_AS_CONTAS="WHATSAPP_VER_TODAS_AS_CONTAS";       
//</editor-fold>   
   
public static final String MARKETING_VIEW = "MARKETING_VIEW";
/**
 * These declarations start at column zero instead of being indented, which is purely cosmetic;
 * Java resolves membership by braces, so they remain fields of Roles.
 */
public static final String MARKETING_SAVE = "MARKETING_SAVE";
public static final String MARKETING_DELETE = "MARKETING_DELETE";

public static final String PROXY_REFRESH_TOKEN = "PROXY_REFRESH_TOKEN";
public static final String PROXY_REINICIAR_SERVIDOR = "PROXY_REINICIAR_SERVIDOR";

//<editor-fold defaultstate="collapsed" desc="WHATSAPP - WABA">   
public static final String WHATASPP_HAVE_VIEW = "WHATASPP_HAVE_VIEW";
//</editor-fold>   

//<editor-fold defaultstate="collapsed" desc="PROSPECT BI">    
public static final String PROSPECT_BI_GENERATE = "PROSPECT_BI_GENERATE";
/**
 * A label such as PROSPECT BI on a fold is only comment text, so nothing in the program can look
 * up constants by group. Code that needs a subset has to name the constants one by one.
 */
public static final String PROSPECT_BI_VIEW = "PROSPECT_BI_VIEW";
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="3CX">    
public static final String TRESCX_GRAVACOES_VIEW = "TRESCX_GRAVACOES_VIEW";
public static final String TRESCX_DASH_VIEW = "TRESCX_DASH_VIEW";
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="OPENAI">
public static final String OPENAI_CHATGPT_VIEW = "OPENAI_CHATGPT_VIEW";
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="PORTAL">    
public static final String SESSIONS_VIEW = "SESSIONS_VIEW";
/**
 * The fold label PORTAL also appears earlier. Because fold labels are only comments, repeating one
 * causes no clash, and the constants in both folds are ordinary separate fields.
 */
public static final String DASHBOARD_VIEW = "DASHBOARD_VIEW";
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="ASSINATURA">
public static final String ASSINATURA_VIEW = "ASSINATURA_VIEW";
public static final String ASSINATURA_ANEXO_VIEW = "ASSINATURA_ANEXO_VIEW";
public static final String ASSINATURA_ANEXO_DELETE = "ASSINATURA_ANEXO_DELETE";
public static final String ASSINATURA_ANEXO_SAVE = "ASSINATURA_ANEXO_SAVE";
//</editor-fold>

public static final String ALTERAR_CNPJ_ATIVIDADE = "ALTERAR_CNPJ_ATIVIDADE";
   
   //<editor-fold defaultstate="collapsed" desc="CALENDARIO">
public static final String CLIENTE_VENCIMENTO_SAVE = "CLIENTE_VENCIMENTO_SAVE";
/**
 * Field names must be unique within the class, so a second VENCIMENTO constant with this exact
 * name would not compile. Distinct names that happen to share a value would compile silently.
 */
public static final String CLIENTE_VENCIMENTO_DELETE = "CLIENTE_VENCIMENTO_DELETE";
//</editor-fold>    
   
   
public static final String WHATSAPP_CONTA_VIEW = "WHATSAPP_CONTA_VIEW";   

public static final String IGNORAR_HIERARQUIA = "IGNORAR_HIERARQUIA";
public static final String IGNORAR_NAO_PERTURBE = "IGNORAR_NAO_PERTURBE";

/**
 * Declarations without spaces around the equals sign behave the same as the others. Whitespace
 * does not affect the constant or its reflection name.
 */
public static final String VER_LOG_HIERARQUIA="VER_LOG_HIERARQUIA";
public static final String VER_LOG_EQUIPE="VER_LOG_EQUIPE";

   
//<editor-fold defaultstate="collapsed" desc="WHATSTAPP LIBRARY">
public static final String WHATS_TEMPLATE_VISUALIZAR = "WHATS_TEMPLATE_VISUALIZAR";
/**
 * These are the last constants before the methods, but getAll would also report public fields
 * declared after the methods, since getFields takes every public field of the class regardless of
 * position.
 */
public static final String WHATS_TEMPLATE_SALVAR = "WHATS_TEMPLATE_SALVAR";
public static final String WHATS_TEMPLATE_EXCLUIR = "WHATS_TEMPLATE_EXCLUIR";
public static final String WHATS_TEMPLATE_EXPORTAR = "WHATS_TEMPLATE_EXPORTAR";
public static final String WHATS_SCREEN_VIEW = "WHATS_SCREEN_VIEW";
//</editor-fold>


public static Object valueOf(String value) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	// Names of all public role constants, except MASTER
	public List<String> getAll() {
		// A new ArrayList is built on every call with nothing cached, so a caller may add to or
		// remove from the returned list without affecting later calls.
		List<String> retorno = new java.util.ArrayList<>();
		// getFields returns only public fields, including any inherited from superclasses or
		// interfaces; Roles only extends Object, which has none. The array comes in no guaranteed
		// order, so callers must not rely on getAll's result following the order of declaration.
		java.lang.reflect.Field[] fields = Roles.class.getFields();
		// Nothing here filters by type or by the static modifier, so any public field added to the
		// class, of any type, would also appear in the result.
		for (java.lang.reflect.Field field : fields) {
			// For the field MASTER the test is "MASTER".equals("MASTER"), which is true, so it is
			// skipped. For the field BI_VIEW the test is "BI_VIEW".equals("MASTER"), which is
			// false, so "BI_VIEW" is added.
			if(!field.getName().equals(Roles.MASTER))
				retorno.add(field.getName());
		}
		// The list holds field names, not values read from the fields. Its size is the number of
		// public fields minus the one excluded, and it would never be empty while any public
		// constant besides MASTER exists.
		return retorno;
	}
   
}
