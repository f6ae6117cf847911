/*
 * JPA entity of a system tip. DynamicUpdate makes each update write only the changed columns. The
 * estrutura types that see a tip are kept as text and not as a relation, so the form splits that
 * text on commas to rebuild its selection.
 */
package br.com.quabedex.app.features.dicasistema.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A tip shown on the home page (or a training card of a modulo) to estruturas of the types in listaTipoEstrutura (comma-separated EstruturaTipoEnum names).
 */
@Entity
@DynamicUpdate
public class DicaSistema implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns the id on insert, so a new tip has a null id until it is saved; the
	 * form relies on this to title the dialog "Nova dica".
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String titulo;

	/**
	 * TEXT column, because the body is HTML of any length.
	 */
	@Column(columnDefinition = "TEXT")
	private String texto;

	private String urlYoutube;

	private String nomeImagem;

	/**
	 * Key of the image in storage. The home view shows the image only when both this and
	 * nomeImagem are set.
	 */
	private String hashImagem;

	private LocalDate dataPostagem;

	/**
	 * Starts as false for new tips; a null loaded from the database is shown as unchecked in the
	 * form.
	 */
	private Boolean padrao = false;

	/**
	 * Starts empty rather than null; the form stores whatever is typed, trimmed.
	 */
	private String modulo = "";

	/**
	 * TEXT, so the list of type names can grow with the number of types chosen.
	 */
	@Column(columnDefinition = "TEXT")
	private String listaTipoEstrutura;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getUrlYoutube() {
		return urlYoutube;
	}

	public void setUrlYoutube(String urlYoutube) {
		this.urlYoutube = urlYoutube;
	}

	public String getNomeImagem() {
		return nomeImagem;
	}

	public void setNomeImagem(String nomeImagem) {
		this.nomeImagem = nomeImagem;
	}

	public String getHashImagem() {
		return hashImagem;
	}

	public void setHashImagem(String hashImagem) {
		this.hashImagem = hashImagem;
	}

	public LocalDate getDataPostagem() {
		return dataPostagem;
	}

	public void setDataPostagem(LocalDate dataPostagem) {
		this.dataPostagem = dataPostagem;
	}

	public Boolean getPadrao() {
		return padrao;
	}

	public void setPadrao(Boolean padrao) {
		this.padrao = padrao;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public String getListaTipoEstrutura() {
		return listaTipoEstrutura;
	}

	public void setListaTipoEstrutura(String listaTipoEstrutura) {
		this.listaTipoEstrutura = listaTipoEstrutura;
	}

}
