/*
 * Builds a row of Vaadin filter inputs for searching company records and turns their current
 * values into a MailingFilter. The constructor creates the components once, loading state, city,
 * DDD and CNAE options from the services and preselecting the state of the user's structure; later
 * state changes reload the city list. Callers place getCard() in a layout and call
 * getMailigFilter() to search. That method copies each input into one reused filter and may parse
 * an uploaded .xlsx of CEP/number pairs, capped by a configured daily limit. clear() puts the
 * inputs back to their starting values and drops the uploaded file.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cnae.model.Cnae;
import br.com.quabedex.app.features.cnae.service.CnaeService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.mailing.model.MailingMeiFilterEnum;
import br.com.quabedex.app.features.mailing.model.MailingPorte;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilterRodouEnum;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilterViewEnum;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.handle.HandlerCepNumero;
import br.com.quabedex.app.features.shared.handle.HandlerExcel;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.ConversorUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.FinishedEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.dom.DomEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The isVivo() call used for the ProspectBi combo comes through SecurityContext, since this class
 * declares no such method.
 */
public class ReceitaFilterView implements Serializable, SecurityContext {

	private static final long serialVersionUID = 1L;
	private final HorizontalContainer card;
	private final EstruturaTipoService estruturaTipoService;
	private final CepService cepService;
	private final CnaeService cnaeService;
	private final ConfigurationsService configurationsService;
	private final EstruturaUsuario euContext;
	/**
	 * Parses the uploaded spreadsheet into CEP/number entries inside getMailigFilter.
	 */
	private final HandlerExcel handlerExcel = new HandlerExcel();
	private ComboBox<CepUf> cbUf;
	private MultiComboBox<CepLocalidade> cbLocalidade;
	private MultiComboBox<String> cbDdd;
	private MultiComboBox<Cnae> cbCnae;
	private MultiComboBox<MailingPorte> cbPorte;
	private NumberField capitalInicial, capitalFinal, mesesAberturaMin, mesesAberturaMax;
	private ListField listaCpfCnpj, listaCep, listaBairro;
	private TextField txtNome, txtNumero;
	private Checkbox cbFavoritos, cbAtivos, cbSomenteMatriz;
	/**
	 * Receives the uploaded file; it is emptied by the file-remove listener and by clear(), so a
	 * removed file is not searched.
	 */
	private TempFileMultiBuffer mBuffer;
	private Upload upload;
	private Button btnPesquisar;
	private Checkbox cbCobertura;
	private ComboBox<MailingFilterViewEnum> view;
	private ComboBox<MailingFilterRodouEnum> oportunidade;
	private ComboBox<MailingFilterRodouEnum> enriquecimento;
	private ComboBox<MailingFilterRodouEnum> prospectBi;
	private ComboBox<MailingMeiFilterEnum> cbMei;
	/**
	 * State of the user's structure; it is the default for cbUf both at construction and in
	 * clear().
	 */
	private CepUf ufEstrutura;
	/**
	 * Created on the first getMailigFilter call and reused afterwards, so every caller gets the
	 * same instance with its fields overwritten.
	 */
	private MailingFilter filter;

	public ReceitaFilterView(CepService cepService, CnaeService cnaeService, EstruturaUsuario euContext, ConfigurationsService configurationsService, EstruturaTipoService estruturaTipoService) {
		this.cepService = cepService;
		this.estruturaTipoService = estruturaTipoService;
		this.configurationsService = configurationsService;
		this.cnaeService = cnaeService;
		this.euContext = euContext;
		this.card = new HorizontalContainer();
		this.getFilterView();
	}

	public HorizontalContainer getCard() {
		return this.card;
	}

	private void getFilterView() {
		this.card.setSpacing(true);
		// Looks the state up by the sigla stored on the user's structure.
		this.ufEstrutura = this.cepService.getUfBySigla(this.euContext.getEstrutura().getEstado());
		this.cbCobertura = new Checkbox("Somente Com Cobertura");
		// Shown only for structures that estruturaTipoService classifies as Vivo; when hidden the
		// checkbox keeps its unchecked default, and that value still goes into the filter.
		this.cbCobertura.setVisible(this.estruturaTipoService.isVivo(this.euContext.getEstrutura()));
		this.listaCpfCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "Cnpj");
		this.listaCep = new ListField(ListFieldTypeEnum.CEP, "Cep");
		this.txtNome = new TextField("Razão Social");
		// Hidden, but its value is still copied into the filter and cleared by clear().
		this.txtNome.setVisible(false);
		this.txtNumero = new TextField("Número");
		this.capitalInicial = new NumberField("Capital Inicial");
		this.capitalFinal = new NumberField("Capital Final");
		this.mesesAberturaMin = new NumberField("Meses Abertura Min");
		// Whole months from 0 up to 999; getMailigFilter truncates the value to an int anyway.
		this.mesesAberturaMin.setStep(1);
		this.mesesAberturaMin.setMax(999);
		this.mesesAberturaMin.setWidth("140px");
		this.mesesAberturaMin.setTitle("Meses Abertura Min");
		this.mesesAberturaMax = new NumberField("Meses Abertura Max");
		this.mesesAberturaMax.setStep(1);
		this.mesesAberturaMax.setMax(999);
		this.mesesAberturaMax.setWidth("140px");
		this.mesesAberturaMax.setTitle("Meses Abertura Max");
		// DDD options are strings; getMailigFilter converts the selection to integers with
		// ConversorUtil.
		this.cbDdd = new MultiComboBox<>("DDD", this.cepService.getDdd());
		this.cbDdd.setMaxWidth("80px");
		this.cbCnae = new MultiComboBox<>("CNAE", this.cnaeService.getAll());
		this.cbCnae.setItemLabelGenerator(Cnae::getCodigoEDescricao);
		this.cbFavoritos = new Checkbox();
		this.cbFavoritos.setLabel("Somente Favoritos");
		this.cbFavoritos.setVisible(false);
		this.cbAtivos = new Checkbox();
		this.cbAtivos.setLabel("Somente Ativas");
		// Active companies are filtered by default, and clear() restores this to true.
		this.cbAtivos.setValue(true);
		this.cbMei = new ComboBox("MEI", Arrays.asList(MailingMeiFilterEnum.values()));
		this.cbMei.setItemLabelGenerator(Enum::name);
		this.cbSomenteMatriz = new Checkbox();
		this.cbSomenteMatriz.setLabel("Somente Matriz");
		// Cities are loaded for the default state here, because the reload listener on cbUf is
		// registered only after its value is set.
		this.cbLocalidade = new MultiComboBox<>("Cidade", this.cepService.getLocalidadeByUf(this.ufEstrutura));
		this.cbLocalidade.setItemLabelGenerator(CepLocalidade::getNome);
		this.cbUf = new ComboBox("Estado", this.cepService.getUf());
		this.cbUf.setItemLabelGenerator(CepUf::getSigla);
		this.cbUf.setMaxWidth("80px");
		// Set before the listener is added, so this initial value does not reload the cities a
		// second time.
		this.cbUf.setValue(this.ufEstrutura);
		// Reloads the city options whenever the selected state changes
		this.cbUf.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> this.cbLocalidade.setItems(this.cepService.getLocalidadeByUf((CepUf) e.getValue())));
		this.listaBairro = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Bairro");
		UIUtils.setTooltip("Para nome composto inserir entre aspas ex: \"Vila Velha\"", this.listaBairro);
		this.view = new ComboBox("Visualizados");
		this.view.setItems(MailingFilterViewEnum.values());
		this.view.setValue(MailingFilterViewEnum.INDIFERENTE);
		this.view.setItemLabelGenerator(Enum::name);
		this.oportunidade = new ComboBox("Rodou Oportunidade");
		this.oportunidade.setItems(MailingFilterRodouEnum.values());
		this.oportunidade.setValue(MailingFilterRodouEnum.INDIFERENTE);
		this.oportunidade.setItemLabelGenerator(Enum::name);
		this.prospectBi = new ComboBox("Rodou ProspectBi");
		this.prospectBi.setItems(MailingFilterRodouEnum.values());
		this.prospectBi.setValue(MailingFilterRodouEnum.INDIFERENTE);
		// Uses the inherited isVivo() check, not the estruturaTipoService check used for the
		// coverage checkbox.
		this.prospectBi.setVisible(this.isVivo());
		this.prospectBi.setItemLabelGenerator(Enum::name);
		this.enriquecimento = new ComboBox("Rodou Enriquecimento");
		this.enriquecimento.setItems(MailingFilterRodouEnum.values());
		this.enriquecimento.setValue(MailingFilterRodouEnum.INDIFERENTE);
		this.enriquecimento.setItemLabelGenerator(Enum::name);
		this.cbPorte = new MultiComboBox<>("Porte", MailingPorte.values());
		this.cbPorte.setItemLabelGenerator(Enum::name);
		UIUtils.setFontSize(FontSize.XS, this.view, this.oportunidade, this.cbFavoritos, this.cbAtivos, this.cbMei, this.cbSomenteMatriz);
		this.btnPesquisar = UIUtils.createSmallButton("Pesquisar", VaadinIcon.SEARCH, "");
		// After a click the button stays disabled until whoever handles the search enables it
		// again through getBtnPesquisar().
		this.btnPesquisar.setDisableOnClick(true);
		this.mBuffer = new TempFileMultiBuffer();
		this.upload = new Upload(this.mBuffer);
		// One .xlsx file at a time, chosen only through the button; a rejected file shows the
		// notification below and is not buffered.
		this.upload.setDropAllowed(false);
		this.upload.setMaxFiles(1);
		this.upload.setUploadButton(UIUtils.createSmallButton("Upload CEP/Número"));
		this.upload.setAcceptedFileTypes(".xlsx");
		this.upload.getElement().setProperty("title", "Inserir lista com CEP/NUMERO para pesquisa");
		this.upload.addFinishedListener((ComponentEventListener<FinishedEvent> & Serializable) e -> UIUtils.showNotification("Arquivo carregado com sucesso, clique em Pesquisar"));
		this.upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) e -> UIUtils.showNotification("Arquivo corrompido ou Formato inválido, aceita apenas .xlxs"));
		// Discards the buffered file when it is removed from the upload list
		this.upload.getElement().addEventListener("file-remove", new DomEventListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void handleEvent(DomEvent event) {
				ReceitaFilterView.this.mBuffer.clear();
			}
		});
		Button btnClear = UIUtils.createSmallButton("Limpar", VaadinIcon.RECYCLE);
		// Limpar runs the same reset as clear().
		btnClear.addClickListener((ComponentEventListener<ClickEvent<com.vaadin.flow.component.button.Button>> & Serializable) e -> this.clear());
		// The order of this call sets the left-to-right order of the inputs on screen.
		card.add(cbFavoritos, cbAtivos, cbSomenteMatriz, cbUf, cbLocalidade, listaBairro, cbMei, cbDdd, cbCnae, listaCpfCnpj, listaCep, txtNumero, cbPorte, capitalInicial, capitalFinal, mesesAberturaMin, mesesAberturaMax, txtNome, view, oportunidade, enriquecimento, prospectBi, cbCobertura, upload, btnPesquisar, btnClear);
	}

	/**
	 * Copies every input into the shared filter. A BusinessException for an unreadable file or too
	 * many CEPs is thrown after the other fields have already been updated.
	 */
	public MailingFilter getMailigFilter() {
		// On the first call favorites keeps MailingFilter's own default; only later calls copy the
		// hidden checkbox.
		if (this.filter == null) {
			this.filter = new MailingFilter();
		} else {
			this.filter.setFavorites(this.cbFavoritos.getValue());
		}
		this.filter.setFilterStatus(this.cbAtivos.getValue());
		this.filter.setFilterMei(this.cbMei.getValue());
		this.filter.setOnlyParent(this.cbSomenteMatriz.getValue());
		this.filter.setEstado(this.cbUf.getValue() != null ? this.cbUf.getValue().getSigla() : null);
		// Each list is copied into a new ArrayList, and a null value becomes an empty list, for
		// example an untouched CEP field gives [].
		this.filter.setCepFilters(this.listaCep.getValue() == null ? new ArrayList<>() : new ArrayList<>(this.listaCep.getValue()));
		this.filter.setDocsFilters(this.listaCpfCnpj.getValue() == null ? new ArrayList<>() : new ArrayList<>(this.listaCpfCnpj.getValue()));
		this.filter.setBairroFilters(this.listaBairro.getValue() == null ? new ArrayList<>() : new ArrayList<>(this.listaBairro.getValue()));
		this.filter.setDddFilters(new ConversorUtil().setStringToInteger(this.cbDdd.getValue()));
		this.filter.setNome(this.txtNome.getValue());
		this.filter.setNumero(this.txtNumero.getValue());
		this.filter.setSomenteComCobertura(this.cbCobertura.getValue());
		List<String> cidadeFilters = new ArrayList<>();
		// Only city names, CNAE codes and porte enum strings go into the filter, not the selected
		// objects.
		this.cbLocalidade.getValue().forEach(cid -> cidadeFilters.add(cid.getNome()));
		this.filter.setCidadeFilters(cidadeFilters);
		List<String> cnaeFilters = new ArrayList<>();
		this.cbCnae.getValue().forEach(cnae -> cnaeFilters.add(cnae.getCodigo()));
		this.filter.setCnaeFilters(cnaeFilters);
		List<String> porteFilters = new ArrayList<>();
		this.cbPorte.getValue().forEach(p -> porteFilters.add(p.toString()));
		this.filter.setPorteFilters(porteFilters);
		this.filter.setCapitalInicial(this.capitalInicial.getValue());
		this.filter.setCapitalFinal(this.capitalFinal.getValue());
		// An empty field becomes 0 and a fractional value is truncated, for example 12.7 months
		// becomes 12.
		this.filter.setMesesAberturaMin(this.mesesAberturaMin.getValue() == null ? 0 : this.mesesAberturaMin.getValue().intValue());
		this.filter.setMesesAberturaMax(this.mesesAberturaMax.getValue() == null ? 0 : this.mesesAberturaMax.getValue().intValue());
		this.filter.setOportunidade(this.oportunidade.getValue());
		this.filter.setSelectedView(this.view.getValue());
		this.filter.setEnriquecimento(this.enriquecimento.getValue());
		this.filter.setProspectBi(this.prospectBi.getValue());
		// Stays null when no file is buffered, so a CEP set from an earlier upload is replaced
		// with null on the filter.
		Set<HandlerCepNumero> ceps = null;
		try {
			// The spreadsheet is parsed only when a file was uploaded and has bytes. Any read or
			// parse failure is reported to the user instead of searching without the file.
			if (this.mBuffer != null && this.mBuffer.getFileName() != null && this.mBuffer.getInputStream().available() > 0) {
				ceps = this.handlerExcel.getFilterCep(this.mBuffer.getInputStream());
			}
		} catch (Exception e) {
			// The cause is dropped; the user sees only this generic message.
			throw new BusinessException("Arquivo corrompido ou Formato inválido");
		}
		// The limit is read from configuration on each call. With a limit of 500, a file yielding
		// 501 entries is refused and 500 is accepted.
		int limitecep = this.configurationsService.get(ConfigurationEnum.LIMITE_DIARIO_RECEITA_CEP).getIntValue();
		// A null set, meaning no file, skips the limit check.
		if (ceps != null && ceps.size() > limitecep) {
			throw new BusinessException("Quantidade de CEP's maior que o limit de " + limitecep + " diário");
		}
		this.filter.setFilterCep(ceps);
		return this.filter;
	}

	public ComboBox<CepUf> getCbUf() {
		return this.cbUf;
	}

	public MultiComboBox<CepLocalidade> getCbLocalidade() {
		return this.cbLocalidade;
	}

	public MultiComboBox<String> getCbDdd() {
		return this.cbDdd;
	}

	public MultiComboBox<Cnae> getCbCnae() {
		return this.cbCnae;
	}

	public ListField getListaCpfCnpj() {
		return this.listaCpfCnpj;
	}

	public ListField getListaCep() {
		return this.listaCep;
	}

	public ListField getListaBairro() {
		return this.listaBairro;
	}

	/**
	 * Replacing the field does not swap the component already added to the card; getMailigFilter
	 * and clear() then read the new one.
	 */
	public void setListaBairro(ListField listaBairro) {
		this.listaBairro = listaBairro;
	}

	public TextField getTxtNome() {
		return this.txtNome;
	}

	public Checkbox getCbFavoritos() {
		return this.cbFavoritos;
	}

	public CepService getCepService() {
		return this.cepService;
	}

	public CnaeService getCnaeService() {
		return this.cnaeService;
	}

	public Button getBtnPesquisar() {
		return this.btnPesquisar;
	}

	/**
	 * Putting cbUf back to the structure's state fires the city reload only if a different state
	 * was selected. Emptying mBuffer and the upload list means the next filter carries no CEP
	 * file.
	 */
	public void clear() {
		this.cbFavoritos.clear();
		this.cbAtivos.setValue(true);
		this.cbSomenteMatriz.clear();
		this.cbUf.setValue(this.ufEstrutura);
		this.cbLocalidade.clear();
		this.listaBairro.clear();
		this.cbMei.clear();
		this.cbDdd.clear();
		this.cbCnae.clear();
		this.listaCpfCnpj.clear();
		this.listaCep.clear();
		this.txtNumero.clear();
		this.cbPorte.clear();
		this.capitalInicial.clear();
		this.capitalFinal.clear();
		this.mesesAberturaMin.clear();
		this.mesesAberturaMax.clear();
		this.txtNome.clear();
		this.view.setValue(MailingFilterViewEnum.INDIFERENTE);
		this.oportunidade.setValue(MailingFilterRodouEnum.INDIFERENTE);
		this.enriquecimento.setValue(MailingFilterRodouEnum.INDIFERENTE);
		this.prospectBi.setValue(MailingFilterRodouEnum.INDIFERENTE);
		this.cbCobertura.clear();
		this.mBuffer.clear();
		this.upload.clearFileList();
	}
}
