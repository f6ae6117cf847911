/*
 * Holds one record keyed by a String id and linked through pedidoId and etapaId. It carries the
 * user fields usuarioEntrou and usuarioSaiu, their ids, the timestamps dataHoraEntrou and
 * dataHoraSaiu, tempo, slaHoras, tagsAtividade, movimentacao, nomeConsultor and two BigDecimal
 * amounts. It is declared as a JPA entity with only the implicit default constructor, so instances
 * are filled through setters or by the persistence provider. No member derives one field from
 * another, and each value is stored exactly as given.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
public class PedidoStatusDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A String id, unlike the numeric pedidoId and etapaId, so the key can be any text the source
     * supplies. No generation strategy is declared.
     */
    @Id
    private String id;
    private Long pedidoId;
    private Long euEntrouId;
    private Long euSaiuId;
    private Long etapaId;
    private String numeroAtividade;
    private String nomeEtapa;
    private String usuarioEntrou;
    private String usuarioSaiu;
    /**
     * LocalDateTime carries no zone or offset, so both timestamps are local wall-clock values with
     * no time zone attached.
     */
    private LocalDateTime dataHoraEntrou;
    private LocalDateTime dataHoraSaiu;
    /**
     * Free text, set independently of dataHoraEntrou and dataHoraSaiu. Nothing here computes it
     * from them or checks it against slaHoras.
     */
    private String tempo;
    private Integer slaHoras;

    /**
     * The tags are held as a single string, so any splitting or joining happens outside this
     * class.
     */
    private String tagsAtividade;
    private String movimentacao;
    private String nomeConsultor;

    /**
     * Both amounts are BigDecimal and may be null. compareTo treats 5.0 and 5.00 as equal, while
     * equals does not.
     */
    private BigDecimal total;
    private BigDecimal compromissoMensal;
    
    
    
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Long getPedidoId() {
		return pedidoId;
	}
	public void setPedidoId(Long pedidoId) {
		this.pedidoId = pedidoId;
	}
	public String getNumeroAtividade() {
		return numeroAtividade;
	}
	public void setNumeroAtividade(String numeroAtividade) {
		this.numeroAtividade = numeroAtividade;
	}
	public String getNomeEtapa() {
		return nomeEtapa;
	}
	public void setNomeEtapa(String nomeEtapa) {
		this.nomeEtapa = nomeEtapa;
	}
	public String getUsuarioEntrou() {
		return usuarioEntrou;
	}
	public void setUsuarioEntrou(String usuarioEntrou) {
		this.usuarioEntrou = usuarioEntrou;
	}
	public String getUsuarioSaiu() {
		return usuarioSaiu;
	}
	public void setUsuarioSaiu(String usuarioSaiu) {
		this.usuarioSaiu = usuarioSaiu;
	}
	public LocalDateTime getDataHoraEntrou() {
		return dataHoraEntrou;
	}
	public void setDataHoraEntrou(LocalDateTime dataHoraEntrou) {
		this.dataHoraEntrou = dataHoraEntrou;
	}
	public LocalDateTime getDataHoraSaiu() {
		return dataHoraSaiu;
	}
	public void setDataHoraSaiu(LocalDateTime dataHoraSaiu) {
		this.dataHoraSaiu = dataHoraSaiu;
	}
	public String getTempo() {
		return tempo;
	}
	public void setTempo(String tempo) {
		this.tempo = tempo;
	}
	public Integer getSlaHoras() {
		return slaHoras;
	}
	public void setSlaHoras(Integer slaHoras) {
		this.slaHoras = slaHoras;
	}
	public Long getEuEntrouId() {
		return euEntrouId;
	}
	public void setEuEntrouId(Long euEntrouId) {
		this.euEntrouId = euEntrouId;
	}
	public Long getEuSaiuId() {
		return euSaiuId;
	}
	public void setEuSaiuId(Long euSaiuId) {
		this.euSaiuId = euSaiuId;
	}
	public Long getEtapaId() {
		return etapaId;
	}
	public void setEtapaId(Long etapaId) {
		this.etapaId = etapaId;
	}
	public String getTagsAtividade() {
		return tagsAtividade;
	}
	public void setTagsAtividade(String tagsAtividade) {
		this.tagsAtividade = tagsAtividade;
	}
	public String getMovimentacao() {
		return movimentacao;
	}
	public void setMovimentacao(String movimentacao) {
		this.movimentacao = movimentacao;
	}
	public String getNomeConsultor() {
		return nomeConsultor;
	}
	public void setNomeConsultor(String nomeConsultor) {
		this.nomeConsultor = nomeConsultor;
	}
	public BigDecimal getTotal() {
		return total;
	}
	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public BigDecimal getCompromissoMensal() {
		return compromissoMensal;
	}

	public void setCompromissoMensal(BigDecimal compromissoMensal) {
		this.compromissoMensal = compromissoMensal;
	}

}
