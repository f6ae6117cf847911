/*
 * Holds the mutable, serializable search criteria for mailing queries, with Lombok generating
 * every getter and setter. initialize() puts a fresh instance into a usable state: it sets text
 * fields to empty strings, lists and the DDD set to new empty collections, flags to false and the
 * three-way enums to INDIFERENTE, then returns the same instance so it can be chained after
 * construction. someMandatoryFilter() then decides whether the criteria are enough to run a
 * search.
 */
package br.com.quabedex.app.features.mailing.repository.filter;

import br.com.quabedex.app.features.mailing.model.MailingMeiFilterEnum;
import br.com.quabedex.app.features.shared.handle.HandlerCepNumero;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MailingFilter implements Serializable {

	private static final long serialVersionUID = 1L;
	private String nome;
	private String estado;
	private List<String> docsFilters;
	private List<String> cidadeFilters;
	private List<String> cepFilters;
	private List<String> cnaeFilters;
	/**
	 * A Set, so adding the same DDD twice keeps one entry.
	 */
	private Set<Integer> dddFilters;
	private List<String> porteFilters;
	private List<String> bairroFilters;
	private String numero;
	private boolean filterStatus;
	private boolean somenteComCobertura;
	private boolean onlyParent;
	private boolean searchOnlyMainSegment;
	private MailingMeiFilterEnum filterMei;
	private MailingFilterViewEnum selectedView;
	private MailingFilterRodouEnum oportunidade;
	private MailingFilterRodouEnum enriquecimento;
	private MailingFilterRodouEnum prospectBi;
	private boolean favorites;
	private Double capitalInicial;
	private Double capitalFinal;
	private Integer mesesAberturaMin;
	private Integer mesesAberturaMax;
	private Set<HandlerCepNumero> filterCep;

	/**
	 * With favorites on, this returns true without looking at anything else; otherwise it needs a
	 * non-blank estado or at least one document filter. docsFilters is dereferenced in that
	 * branch, so initialize() or a setter must have filled it first.
	 */
	public boolean someMandatoryFilter() {
		return !isFavorites() ? 
				(!ValidationUtil.isBlank(getEstado()) || getDocsFilters().size() > 0) 
				: true;
	}

	/**
	 * numero, the capital and months ranges, filterCep, filterMei and somenteComCobertura are not
	 * touched here and keep whatever value they already had.
	 */
	public MailingFilter initialize() {
		setNome("");
		setEstado("");
		setDocsFilters(new ArrayList<>());
		setCidadeFilters(new ArrayList<>());
		setCepFilters(new ArrayList<>());
		setCnaeFilters(new ArrayList<>());
		setDddFilters(new HashSet<>());
		setPorteFilters(new ArrayList<>());
		setBairroFilters(new ArrayList<>());
		setFilterStatus(false);
		setOnlyParent(false);
		setSelectedView(MailingFilterViewEnum.INDIFERENTE);
		setSearchOnlyMainSegment(false);
		setFavorites(false);
		setEnriquecimento(MailingFilterRodouEnum.INDIFERENTE);
		setOportunidade(MailingFilterRodouEnum.INDIFERENTE);
		setProspectBi(MailingFilterRodouEnum.INDIFERENTE);
		return this;
	}

}
