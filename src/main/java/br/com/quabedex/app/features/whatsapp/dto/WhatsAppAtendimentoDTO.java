/*
 * Holds one attendance dashboard row as a flat JPA entity that a native query fills column by
 * column. Contact, client, attendant and order data arrive already joined as plain values, not
 * relations. The class has accessors only and no logic.
 */
package br.com.quabedex.app.features.whatsapp.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One row of the attendance dashboard, read by native query (WhatsAppAtendimentoRepositoryImpl.findAtendimento):
 * the attendance with its contact, client name and attendant.
 */
@Entity
public class WhatsAppAtendimentoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * JPA takes id as the row's identity, so a query that returns the same id twice maps both rows
	 * to one instance within a persistence context.
	 */
	@Id
	private Long id;

	private Long wid;

	/**
	 * cnpj and nomeCliente are plain copies taken from the query, so they are not updated if the
	 * client record changes later.
	 */
	private String cnpj;

	private String nomeCliente;

	private String nome;

	private String numero;

	private String email;

	private String etapa;

	/**
	 * The start, end and transfer times are LocalDateTime without a zone, and any column the query
	 * leaves null stays null, so callers must check them before formatting.
	 */
	private LocalDateTime dataInicio;

	private LocalDateTime dataFim;

	private LocalDateTime dataTransf;

	private String login;

	/**
	 * The last message text comes in as a single string, so the row can show a preview without
	 * loading the messages.
	 */
	private String ultimaMensagem;

	private String nomeUsuario;

	/**
	 * This is a primitive boolean, so the query has to return a non-null value for this column,
	 * unlike the wrapper-typed fields.
	 */
	private boolean fechadoInatividade;

	/**
	 * The attendant is held as a plain Long, so no user entity is loaded for the row.
	 */
	private Long atendenteId;

	private String funcao;

	/**
	 * The time of the last message and the time of the last send are kept as separate columns, so
	 * the row can show both.
	 */
	private LocalDateTime dataHoraUltimaMensagem;

	private LocalDateTime dataHoraUltimoEnvio;

	/**
	 * Long wrapper, so a row without an order can carry null here.
	 */
	private Long pedidoId;

	private String escolhaTipo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getWid() {
		return wid;
	}

	public void setWid(Long wid) {
		this.wid = wid;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEtapa() {
		return etapa;
	}

	public void setEtapa(String etapa) {
		this.etapa = etapa;
	}

	public LocalDateTime getDataInicio() {
		return dataInicio;
	}

	public void setDataInicio(LocalDateTime dataInicio) {
		this.dataInicio = dataInicio;
	}

	public LocalDateTime getDataFim() {
		return dataFim;
	}

	public void setDataFim(LocalDateTime dataFim) {
		this.dataFim = dataFim;
	}

	public LocalDateTime getDataTransf() {
		return dataTransf;
	}

	public void setDataTransf(LocalDateTime dataTransf) {
		this.dataTransf = dataTransf;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getUltimaMensagem() {
		return ultimaMensagem;
	}

	public void setUltimaMensagem(String ultimaMensagem) {
		this.ultimaMensagem = ultimaMensagem;
	}

	public String getNomeUsuario() {
		return nomeUsuario;
	}

	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	public boolean isFechadoInatividade() {
		return fechadoInatividade;
	}

	public void setFechadoInatividade(boolean fechadoInatividade) {
		this.fechadoInatividade = fechadoInatividade;
	}

	public Long getAtendenteId() {
		return atendenteId;
	}

	public void setAtendenteId(Long atendenteId) {
		this.atendenteId = atendenteId;
	}

	public String getFuncao() {
		return funcao;
	}

	public void setFuncao(String funcao) {
		this.funcao = funcao;
	}

	public LocalDateTime getDataHoraUltimaMensagem() {
		return dataHoraUltimaMensagem;
	}

	public void setDataHoraUltimaMensagem(LocalDateTime dataHoraUltimaMensagem) {
		this.dataHoraUltimaMensagem = dataHoraUltimaMensagem;
	}

	public LocalDateTime getDataHoraUltimoEnvio() {
		return dataHoraUltimoEnvio;
	}

	public void setDataHoraUltimoEnvio(LocalDateTime dataHoraUltimoEnvio) {
		this.dataHoraUltimoEnvio = dataHoraUltimoEnvio;
	}

	public Long getPedidoId() {
		return pedidoId;
	}

	public void setPedidoId(Long pedidoId) {
		this.pedidoId = pedidoId;
	}

	public String getEscolhaTipo() {
		return escolhaTipo;
	}

	public void setEscolhaTipo(String escolhaTipo) {
		this.escolhaTipo = escolhaTipo;
	}
}
