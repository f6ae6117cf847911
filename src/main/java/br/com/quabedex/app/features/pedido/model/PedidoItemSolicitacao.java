/*
 * Defines a JPA entity for the request kinds an order item can carry, each linked to an
 * EstruturaTipo and holding a name, an optional composed name and an active flag. Identity for
 * equals and hashCode comes from the database id alone. A static lookup turns a numeric id into a
 * fixed label without reading the table.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

@Entity
@Table(name = "pedido_item_solicitacao")
public class PedidoItemSolicitacao implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
	
	@JsonIgnore
	@OneToOne
	private EstruturaTipo estruturaTipo;
	
	@NotNull
    private String nome;
	
	private String nomeComposto;
    
    @NotNull
    private Boolean ativo;
    
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public String getNomeComposto() {
		return nomeComposto;
	}

	public void setNomeComposto(String nomeComposto) {
		this.nomeComposto = nomeComposto;
	}

	/**
	 * Uses only id, matching equals; with id 3 the result is 41 * 5 + 3 = 208, and a null id gives
	 * 205.
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 41 * hash + Objects.hashCode(this.id);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The getClass comparison means an instance of any subclass never equals a plain instance,
		// even when both have the same id.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PedidoItemSolicitacao other = (PedidoItemSolicitacao) obj;
		return Objects.equals(this.id, other.id);
	}

	/**
	 * Builds a new map on every call and returns the label for id, or an empty string when the id
	 * has no entry, which covers null, 51 and 60. Labels repeat across ids, for example 1, 8 and
	 * 15 all give NOVO, and ids 26 and 30 map to an empty string. So a label cannot be turned back
	 * into one id, and an empty result does not prove the id is missing.
	 */
	public static String getStaticName(Long id) {
		HashMap<Long, String> lista = new HashMap<>();
		lista.put(1L, "NOVO");
		lista.put(2L, "UPGRADE");
		lista.put(3L, "INCREMENTO");
		lista.put(4L, "RENOVAÇÃO");
		lista.put(5L, "TRANSF. TITULAR PF / PJ");
		lista.put(6L, "TRANSF. TITULAR PJ / PJ");
		lista.put(7L, "PORTADO");
		lista.put(8L, "NOVO");
		lista.put(9L, "NOVO/PORTADO");
		lista.put(10L, "PORTADO");
		lista.put(11L, "MIGRACAO PADRAO");
		lista.put(12L, "TROCA");
		lista.put(13L, "MIGRACAO PP");
		lista.put(14L, "TT");
		lista.put(15L, "NOVO");
		lista.put(16L, "CLARO");
		lista.put(17L, "NOVO");
		lista.put(18L, "NOVO");
		lista.put(19L, "MIGRACAO + TROCA");
		lista.put(20L, "ATIVAÇÃO DE SERVIÇO");
		lista.put(21L, "FWT");
		lista.put(22L, "RENOVAÇÃO");
		lista.put(23L, "MIGRAÇÃO + TT");
		lista.put(24L, "TRANSF. TITULAR PF(pré) / PJ");
		lista.put(25L, "NAO DEFINIDO");
		lista.put(26L, "");
		lista.put(27L, "TIM");
		lista.put(28L, "VIVO");
		lista.put(29L, "CADASTRO");
		lista.put(30L, "");
		lista.put(31L, "ADITIVO");
		lista.put(32L, "ADITIVO / PORTADO");
		lista.put(33L, "RENEGOCIACAO");
		lista.put(34L, "NOVO / PORTADO");
		lista.put(35L, "MIGRAÇÃO NXT C/ CHIP");
		lista.put(36L, "MIGRAÇÃO NXT S/ CHIP");
		lista.put(37L, "TT");
		lista.put(38L, "PRE-PAGO");
		lista.put(39L, "POS-PAGO");
		lista.put(40L, "MIGRAÇÃO");
		lista.put(41L, "GENERICA");
		lista.put(42L, "MATRICULA NOVA");
		lista.put(43L, "REMATRICULA");
		lista.put(44L, "ALGAR");
		lista.put(45L, "ALTERAÇÃO");
		lista.put(46L, "NOVO");
		lista.put(47L, "INCLUSÃO");
		lista.put(48L, "MUDANÇA");
		lista.put(49L, "RENEGOCIAÇÃO");
		lista.put(50L, "TROCA");
		lista.put(52L, "NOVO");
		lista.put(53L, "MANUTENÇÃO");
		lista.put(54L, "NOVO");
		lista.put(55L, "PORTABILIDADE");
		lista.put(56L, "MIGRAÇÃO");
		lista.put(57L, "MIGRAÇÃO UP");
		lista.put(58L, "MIGRAÇÃO DOWN");
		lista.put(59L, "VENDA NOVA");
		lista.put(61L, "RENEG NAO PAGA");
		lista.put(62L, "RENEG TROCA PLANO");
		lista.put(63L, "NOVO");
		lista.put(64L, "PORTADO PF");
		lista.put(65L, "INCREMENTO PORTADO");
		lista.put(66L, "NOVO");
		lista.put(67L, "NOVO");
		lista.put(68L, "MIGRAÇÃO");
		lista.put(69L, "RENOVAÇÃO");
		lista.put(70L, "NOVO");
		lista.put(71L, "TT + RENOVAÇÃO");
		lista.put(72L, "MIGRAÇÃO NÃO ELEGÍVEL");
		lista.put(73L, "RENOVAÇÃO NÃO ELEGÍVEL");
		lista.put(74L, "PORTAB CRUZADA PF/ PJ");
		lista.put(75L, "PORTAB CRUZADA Pré PF/ PJ");
		lista.put(76L, "INCREM PORTAB CRUZADA PF/ PJ");
		lista.put(77L, "INCREM PORTAB CRUZADA Pré PF/ PJ");
		return (lista.containsKey(id) ? lista.get(id):"");
	}
	
	/**
	 * Leaves out id and estruturaTipo, so printing does not touch the linked EstruturaTipo.
	 */
	@Override
	public String toString() {
		return "PedidoItemSolicitacao{" + "nome=" + nome + ", ativo=" + ativo + '}';
	}
	
}
