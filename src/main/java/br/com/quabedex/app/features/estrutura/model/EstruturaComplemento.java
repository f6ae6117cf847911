/*
 * JPA entity holding per-estrutura settings in table estrutura_complemento, one row tied
 * one-to-one to an Estrutura and optionally to a CobrancaAssinatura and a master Usuario. Every
 * member is a plain field with a getter and setter, so nothing here checks values. The rules come
 * from the annotations, from Bean Validation on the two @NotNull fields, and from the repository
 * finders that look rows up by estrutura, integration token or chat instance. Wrapper and
 * primitive types are mixed, so callers must null-check the Boolean, Integer and Double fields
 * before unboxing them.
 */
package br.com.quabedex.app.features.estrutura.model;

import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "estrutura_complemento")
@DynamicUpdate
public class EstruturaComplemento implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database identity column on insert; it stays null on a new instance until
     * the instance is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required owning side of the one-to-one, stored in column estrutura_id, which the native
     * query EstruturaRepository.findAtivas joins on.
     */
    @NotNull
    @OneToOne
    private Estrutura estrutura;

    /**
     * Optional link stored in cobranca_assinatura_id; because findAtivas inner-joins on it, an
     * estrutura without this link never appears in that result.
     */
    @OneToOne
    private CobrancaAssinatura cobrancaAssinatura;

    @OneToOne
    private Usuario usuarioMaster;

    private String urlBi;

    /**
     * Key for findByTokenIntegration, which returns a single row, so two rows with the same token
     * make that lookup throw instead of choosing one.
     */
    private String tokenIntegration;

    /**
     * Primitive with default false, so a new instance starts with the flag off and the getter can
     * never return null.
     */
    private boolean mostrarAtividadeVinculada = false;

    @NotNull
    private Boolean enviarEmailTrocaProprietario = true;

    private String proxyServer;
    private Integer proxyPort;
    private Integer limiteDiarioOportunidade;
    /**
     * Single-row lookup key for findByInstanceChatapi, with the same duplicate rule as the
     * integration token.
     */
    private String instanceChatapi;
    private String tokenChatapi;
    private String tokenProxy;
    private boolean oportunidadeVelho;
    /**
     * findByOportunidadeAutoAndEstruturaAtivo selects rows by this flag together with the linked
     * estrutura's ativo flag.
     */
    private boolean oportunidadeAuto;
    private String oportunidadeCidades;
    private BigDecimal valorEnriquecimento;

    /**
     * Wrapper with no default, so it can be null; unboxing it directly, as in an if test, throws
     * NullPointerException when unset.
     */
    private Boolean obrigaTagRetornoFuturo;

    /**
     * Each custom field label is paired with a Boolean requirement flag, and both may be null.
     */
    private String nomeCampoCategoria;
    private Boolean obrigaCampoCategoria;

    private String nomeCampoSubCategoria;
    private Boolean obrigaCampoSubCategoria;

    /**
     * LocalDateTime carries no time zone, so the stored value is read back in whatever zone the
     * writer assumed.
     */
    private LocalDateTime dataHoraAtualizacaoDashboard;

    private String emailSendler;

    private String whatsappMetaId;

    /**
     * Nullable Double limits with no range check; the setters accept any value, including negative
     * ones or NaN.
     */
    private Double limiteVariacaoClaroAcima;
    private Double limiteVariacaoClaroAbaixo;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Estrutura getEstrutura() {
        return estrutura;
    }

    public void setEstrutura(Estrutura estrutura) {
        this.estrutura = estrutura;
    }

    public String getUrlBi() {
        return urlBi;
    }

    public void setUrlBi(String urlBi) {
        this.urlBi = urlBi;
    }

    public String getTokenIntegration() {
        return tokenIntegration;
    }

    public void setTokenIntegration(String tokenIntegration) {
        this.tokenIntegration = tokenIntegration;
    }

    public boolean isMostrarAtividadeVinculada() {
        return mostrarAtividadeVinculada;
    }

    public void setMostrarAtividadeVinculada(boolean mostrarAtividadeVinculada) {
        this.mostrarAtividadeVinculada = mostrarAtividadeVinculada;
    }

    public Boolean getEnviarEmailTrocaProprietario() {
        return enviarEmailTrocaProprietario;
    }

    public void setEnviarEmailTrocaProprietario(Boolean enviarEmailTrocaProprietario) {
        this.enviarEmailTrocaProprietario = enviarEmailTrocaProprietario;
    }

    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public Integer getLimiteDiarioOportunidade() {
        return limiteDiarioOportunidade;
    }

    public void setLimiteDiarioOportunidade(Integer limiteDiarioOportunidade) {
        this.limiteDiarioOportunidade = limiteDiarioOportunidade;
    }

    public Usuario getUsuarioMaster() {
        return usuarioMaster;
    }

    public void setUsuarioMaster(Usuario usuarioMaster) {
        this.usuarioMaster = usuarioMaster;
    }

    public CobrancaAssinatura getCobrancaAssinatura() {
        return cobrancaAssinatura;
    }

    public void setCobrancaAssinatura(CobrancaAssinatura contratoCrm) {
        this.cobrancaAssinatura = contratoCrm;
    }

    public String getInstanceChatapi() {
        return instanceChatapi;
    }

    public void setInstanceChatapi(String instanceChatapi) {
        this.instanceChatapi = instanceChatapi;
    }

    public String getTokenChatapi() {
        return tokenChatapi;
    }

    public void setTokenChatapi(String tokenChatapi) {
        this.tokenChatapi = tokenChatapi;
    }

    public String getTokenProxy() {
        return tokenProxy;
    }

    public void setTokenProxy(String tokenProxy) {
        this.tokenProxy = tokenProxy;
    }

    public boolean isOportunidadeVelho() {
        return oportunidadeVelho;
    }

    public void setOportunidadeVelho(boolean oportunidadeVelho) {
        this.oportunidadeVelho = oportunidadeVelho;
    }

    public boolean isOportunidadeAuto() {
        return oportunidadeAuto;
    }

    public void setOportunidadeAuto(boolean oportunidadeAuto) {
        this.oportunidadeAuto = oportunidadeAuto;
    }

    public String getOportunidadeCidades() {
        return oportunidadeCidades;
    }

    public void setOportunidadeCidades(String oportunidadeCidades) {
        this.oportunidadeCidades = oportunidadeCidades;
    }

    public BigDecimal getValorEnriquecimento() {
        return valorEnriquecimento;
    }

    public void setValorEnriquecimento(BigDecimal valorEnriquecimento) {
        this.valorEnriquecimento = valorEnriquecimento;
    }

    public Boolean getObrigaTagRetornoFuturo() {
        return obrigaTagRetornoFuturo;
    }

    public void setObrigaTagRetornoFuturo(Boolean obrigaTagRetornoFuturo) {
        this.obrigaTagRetornoFuturo = obrigaTagRetornoFuturo;
    }

    public String getNomeCampoCategoria() {
        return nomeCampoCategoria;
    }

    public void setNomeCampoCategoria(String nomeCampoCategoria) {
        this.nomeCampoCategoria = nomeCampoCategoria;
    }

    public Boolean getObrigaCampoCategoria() {
        return obrigaCampoCategoria;
    }

    public void setObrigaCampoCategoria(Boolean obrigaCampoCategoria) {
        this.obrigaCampoCategoria = obrigaCampoCategoria;
    }

    public String getNomeCampoSubCategoria() {
        return nomeCampoSubCategoria;
    }

    public void setNomeCampoSubCategoria(String nomeCampoSubCategoria) {
        this.nomeCampoSubCategoria = nomeCampoSubCategoria;
    }

    public Boolean getObrigaCampoSubCategoria() {
        return obrigaCampoSubCategoria;
    }

    public void setObrigaCampoSubCategoria(Boolean obrigaCampoSubCategoria) {
        this.obrigaCampoSubCategoria = obrigaCampoSubCategoria;
    }

    public LocalDateTime getDataHoraAtualizacaoDashboard() {
        return dataHoraAtualizacaoDashboard;
    }

    public void setDataHoraAtualizacaoDashboard(LocalDateTime dataHoraAtualizacaoDashboard) {
        this.dataHoraAtualizacaoDashboard = dataHoraAtualizacaoDashboard;
    }

    public String getEmailSendler() {
        return emailSendler;
    }

    public void setEmailSendler(String emailSendler) {
        this.emailSendler = emailSendler;
    }

    public String getWhatsappMetaId() {
        return whatsappMetaId;
    }

    public void setWhatsappMetaId(String whatsappMetaId) {
        this.whatsappMetaId = whatsappMetaId;
    }

    public Double getLimiteVariacaoClaroAcima() {
        return limiteVariacaoClaroAcima;
    }

    public void setLimiteVariacaoClaroAcima(Double limiteVariacaoClaroAcima) {
        this.limiteVariacaoClaroAcima = limiteVariacaoClaroAcima;
    }

    public Double getLimiteVariacaoClaroAbaixo() {
        return limiteVariacaoClaroAbaixo;
    }

    public void setLimiteVariacaoClaroAbaixo(Double limiteVariacaoClaroAbaixo) {
        this.limiteVariacaoClaroAbaixo = limiteVariacaoClaroAbaixo;
    }

}
