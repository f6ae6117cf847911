/*
 * Builds and runs a dialog that edits an Estrutura together with its EstruturaComplemento
 * settings. create loads or starts the complemento, rebuilds every input field from both objects
 * and opens the dialog. The Salvar button runs getFormErros, and only when that returns an empty
 * string does salvar copy the field values back and persist them. The UF combo box drives the city
 * picker through povoaCidade, and entering a 14-digit CNPJ can fill the razão social and UF from
 * the mailing lookup. The form fields are instance state shared by these methods, so getFormErros
 * and salvar depend on create having run first on the same instance.
 */
package br.com.quabedex.app.features.estrutura.views;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Request scope with a class-based proxy means each HTTP request resolves to its own target
 * instance behind the injected proxy, so the form state kept in the fields below belongs to that
 * instance only.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EstruturaFormView extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;
	@Autowired
	private EstruturaService es;
	@Autowired
	private EstruturaComplementoService ecs;
	@Autowired
	private MailingService mailingService;
	@Autowired
	private CobrancaAssinaturaService cobrancaAssinaturaService;
	@Autowired
	private CepService cepService;
	/**
	 * These controls are recreated on every create call and read later by getFormErros and salvar,
	 * so they hold whatever the latest create built.
	 */
	private TextField cpfCnpj;
	private TextField razaoSocial;
	private TextField proxyPort;
	private TextField proxyServer;
	private TextField urlBi;
	private TextField emailSendler;
	private ComboBox<CobrancaAssinatura> cbAssinatura;
	private NumberField limiteOportunidade;
	private RadioButtonGroup<String> ativo;
	private RadioButtonGroup<String> oportunidadeVelho;
	private RadioButtonGroup<String> oportunidadeAuto;
	private RadioButtonGroup<String> enviarEmailTroca;
	private RadioButtonGroup<String> mostrarAtividadeVinculada;
	private ComboBox<EstruturaTipo> cbTipo;
	private MultiComboBox<CepLocalidade> cbCidades;
	private TextField nome;
	private ComboBox<CepUf> cbUf;
	private TextField txtInstancia;
	private NumberField txtValorEnriquecimento;
	private Checkbox cbObrigaTagRetornoFuturo;

	private TextField nomeCampoCategoria;
	private TextField nomeCampoSubCategoria;

	private Checkbox cbObrigaCategoria;
	private Checkbox cbObrigaSubCategoria;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	/**
	 * Rebuilds the whole dialog for one Estrutura and opens it. A null argument only shows a
	 * notification, leaving the dialog emptied and unopened.
	 */
	public void create(Estrutura estrutura) {
		EstruturaComplemento estruturaComplemento;
		this.setWidth("600px");
		// Clearing first lets repeated create calls rebuild the same dialog without stacking old
		// layouts on top of each other.
		this.removeAll();
		if (estrutura == null) {
			UIUtils.showNotification("Estrutura = null");
			return;
		}
		// An Estrutura without an id is new, so it gets a blank complemento; otherwise the stored
		// one is loaded. The defaults chosen below (true tag flag, 0.05, SIM) fill in whatever the
		// complemento lacks.
		estruturaComplemento = estrutura.getId() == null ? new EstruturaComplemento() : ecs.getComplementos(estrutura);
		cbTipo = new ComboBox<EstruturaTipo>("Tipo Estrutura", es.getEstruturaTipo());
		cbTipo.setItemLabelGenerator(EstruturaTipo::getNome);
		// Type and name are locked once the Estrutura exists, which matches salvar copying them
		// only for new records.
		if (estrutura.getId() != null) {
			cbTipo.setEnabled(false);
			cbTipo.setValue(estrutura.getEstruturaTipo());
		}

		cbObrigaTagRetornoFuturo = new Checkbox("Obriga Tag Retorno Futuro");
		if (estruturaComplemento.getObrigaTagRetornoFuturo() != null) {
			cbObrigaTagRetornoFuturo.setValue(estruturaComplemento.getObrigaTagRetornoFuturo());
		} else {
			// A complemento with no stored value starts with the tag requirement switched on.
			cbObrigaTagRetornoFuturo.setValue(true);
		}

		nome = createField("Nome", estrutura.getNome());
		nome.setReadOnly(estrutura.getId() != null);
		VerticalContainer v = new VerticalContainer();
		cpfCnpj = createField("CPF-CNPJ", estrutura.getCpfCnpj());
		razaoSocial = createField("Razão Social", estrutura.getRazaoSocial());
		cbCidades = new MultiComboBox<CepLocalidade>("Cidades Oportunidades");
		cbCidades.setItemLabelGenerator(CepLocalidade::getNome);
		cbUf = new ComboBox<CepUf>("UF Estrutura", cepService.getUf());
		cbUf.setItemLabelGenerator(CepUf::getSigla);
		// The listener is registered before the UF is preset, so setting the stored estado below
		// already fires povoaCidade and restores the saved cities. The city string is captured
		// from the complemento as loaded, so choosing another UF reapplies those same names under
		// the new UF.
		cbUf.addValueChangeListener(
				(HasValue.ValueChangeListener<HasValue.ValueChangeEvent<CepUf>> & Serializable) e -> povoaCidade(
						e.getValue(), estruturaComplemento.getOportunidadeCidades()));
		if (estrutura.getEstado() != null) {
			cbUf.setValue(cepService.getUfBySigla(estrutura.getEstado()));
		}

		// a 14-digit CNPJ fills razão social and UF from the mailing base
		cpfCnpj.addValueChangeListener(
				(HasValue.ValueChangeListener<HasValue.ValueChangeEvent<String>> & Serializable) e -> {
					// For input 12.345.678/0001-90 the digits have length 14, so the field is
					// rewritten to 12345678000190 before the lookup; an 11-digit CPF is left as
					// typed. Setting cbUf here also refreshes the city list through the UF
					// listener.
					if (StringUtil.numbersOnly(e.getValue()).length() == 14) {
						((TextField) e.getHasValue()).setValue(StringUtil.numbersOnly(e.getValue()));
						Mailing m = mailingService.buscarCnpj(StringUtil.numbersOnly(e.getValue()));
						if (m != null) {
							razaoSocial.setValue(m.getNome());
							cbUf.setValue(cepService.getUfBySigla(m.getEstado()));
						}
					}
				});
		txtInstancia = new TextField("Instancia Whatsapp Marketing");
		if (estruturaComplemento.getInstanceChatapi() != null) {
			txtInstancia.setValue(estruturaComplemento.getInstanceChatapi());
		}
		TextField txtBloqueio = new TextField("Bloqueio Financeiro");
		txtBloqueio.setReadOnly(true);
		txtBloqueio.setValue("BLOQUEADO");
		Icon icon = new Icon(VaadinIcon.BAN);
		icon.setColor(Color.RED.getValue());
		HorizontalContainer bloqueio = new HorizontalContainer(txtBloqueio, icon);
		// The block warning is visible only when a subscription exists and reports itself blocked,
		// and it reaches the screen only in the ID row built for an existing Estrutura.
		bloqueio.setVisible(
				estruturaComplemento.getCobrancaAssinatura() == null ? false
						: estruturaComplemento.getCobrancaAssinatura().isBloqueado());
		ativo = new RadioButtonGroup<>();
		ativo.setLabel("Situação");
		ativo.setItems("Ativo", "Inativo");
		// A new Estrutura always starts as Ativo; an existing one shows Inativo only when its flag
		// is false.
		if (estrutura.getId() != null && !estrutura.isAtivo()) {
			ativo.setValue("Inativo");
		} else {
			ativo.setValue("Ativo");
		}
		oportunidadeVelho = new RadioButtonGroup<>();
		oportunidadeVelho.setLabel("Oportunidade Antigo");
		oportunidadeVelho.setItems("SIM", "NÃO");
		if (estruturaComplemento.isOportunidadeVelho()) {
			oportunidadeVelho.setValue("SIM");
		} else {
			oportunidadeVelho.setValue("NÃO");
		}
		oportunidadeAuto = new RadioButtonGroup<>();
		oportunidadeAuto.setLabel("Oportunidade Auto");
		oportunidadeAuto.setItems("SIM", "NÃO");
		if (estruturaComplemento.isOportunidadeAuto()) {
			oportunidadeAuto.setValue("SIM");
		} else {
			oportunidadeAuto.setValue("NÃO");
		}
		if (estrutura.getId() != null) {
			TextField id = new TextField("ID");
			id.setValue(estrutura.getId().toString());
			id.setReadOnly(true);
			v.add(new HorizontalContainer(id, bloqueio));
		}
		List<CobrancaAssinatura> assinaturas = cobrancaAssinaturaService.getAssinaturas();
		cbAssinatura = new ComboBox<CobrancaAssinatura>("Assinatura", assinaturas);
		cbAssinatura.setWidth("300px");
		cbAssinatura.setItemLabelGenerator(CobrancaAssinatura::getCpfCnpjAndNomeAndAtivo);
		// The stored subscription is preselected only when it is found in the list from
		// getAssinaturas, a check that relies on CobrancaAssinatura equality.
		if (estruturaComplemento.getCobrancaAssinatura() != null
				&& assinaturas.contains(estruturaComplemento.getCobrancaAssinatura())) {
			cbAssinatura.setValue(estruturaComplemento.getCobrancaAssinatura());
		}
		txtValorEnriquecimento = new NumberField("Valor Enriquecimento");
		if (estruturaComplemento.getValorEnriquecimento() != null) {
			txtValorEnriquecimento.setValue(estruturaComplemento.getValorEnriquecimento().doubleValue());
		} else {
			// The 0.05 default matters because getFormErros rejects an empty or non-positive
			// value.
			txtValorEnriquecimento.setValue(Double.valueOf("0.05"));
		}
		enviarEmailTroca = new RadioButtonGroup<>();
		enviarEmailTroca.setLabel("Enviar Email Troca Proprietário");
		enviarEmailTroca.setItems("SIM", "NÃO");
		// A complemento never persisted shows SIM; a saved one shows NÃO only when its flag is
		// false.
		if (estruturaComplemento.getId() != null && !estruturaComplemento.getEnviarEmailTrocaProprietario()) {
			enviarEmailTroca.setValue("NÃO");
		} else {
			enviarEmailTroca.setValue("SIM");
		}
		limiteOportunidade = new NumberField("Limite Oportunidade");
		if (estruturaComplemento.getLimiteDiarioOportunidade() != null) {
			limiteOportunidade.setValue(estruturaComplemento.getLimiteDiarioOportunidade().doubleValue());
		}
		mostrarAtividadeVinculada = new RadioButtonGroup<>();
		mostrarAtividadeVinculada.setLabel("Mostrar Atividade Vinculada");
		mostrarAtividadeVinculada.setItems("SIM", "NÃO");
		// Same rule as the email option: NÃO only for a persisted complemento whose flag is false.
		if (estruturaComplemento.getId() != null && !estruturaComplemento.isMostrarAtividadeVinculada()) {
			mostrarAtividadeVinculada.setValue("NÃO");
		} else {
			mostrarAtividadeVinculada.setValue("SIM");
		}
		proxyServer = new TextField("Proxy Server");
		if (estruturaComplemento.getProxyServer() != null) {
			proxyServer.setValue(estruturaComplemento.getProxyServer());
		}
		proxyPort = new TextField("Proxy Port");
		if (estruturaComplemento.getProxyPort() != null) {
			proxyPort.setValue(estruturaComplemento.getProxyPort().toString());
		}
		urlBi = new TextField("Url BI");
		if (estruturaComplemento.getUrlBi() != null) {
			urlBi.setValue(estruturaComplemento.getUrlBi());
		}

		nomeCampoCategoria = new TextField("Titulo Campo Categoria atividade");
		nomeCampoCategoria.setWidth("300px");
		if (estruturaComplemento.getNomeCampoCategoria() != null) {
			nomeCampoCategoria.setValue(estruturaComplemento.getNomeCampoCategoria());
		}

		cbObrigaCategoria = new Checkbox("Obriga Categoria Atividade");
		if (estruturaComplemento.getObrigaCampoCategoria() != null) {
			cbObrigaCategoria.setValue(estruturaComplemento.getObrigaCampoCategoria());
		}

		nomeCampoSubCategoria = new TextField("Titulo Campo Sub Categoria atividade");
		nomeCampoSubCategoria.setWidth("300px");
		if (estruturaComplemento.getNomeCampoSubCategoria() != null) {
			nomeCampoSubCategoria.setValue(estruturaComplemento.getNomeCampoSubCategoria());
		}

		cbObrigaSubCategoria = new Checkbox("Obriga Sub Categoria Atividade");
		if (estruturaComplemento.getObrigaCampoSubCategoria() != null) {
			cbObrigaSubCategoria.setValue(estruturaComplemento.getObrigaCampoSubCategoria());
		}

		emailSendler = new TextField("Email Envio Parceiro");
		if (estruturaComplemento.getEmailSendler() != null) {
			emailSendler.setValue(estruturaComplemento.getEmailSendler());
		}
		TextField tokenIntegration = new TextField("Token Integration");
		tokenIntegration.setReadOnly(true);
		// The token is read-only and shown only when one exists; otherwise the field holds an
		// empty string and stays hidden.
		tokenIntegration.setVisible(estruturaComplemento.getTokenIntegration() != null);
		tokenIntegration
				.setValue(estruturaComplemento.getTokenIntegration() == null ? "" : estruturaComplemento.getTokenIntegration());
		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());
		Button btnSalvar = UIUtils.createSmallButton("Salvar");
		// Validation collects every problem first. Only an empty result leads to saving, the
		// success notice and closing. Otherwise all messages appear in one notification and the
		// dialog stays open for correction.
		btnSalvar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			String erros = getFormErros(estrutura);
			if (erros.isEmpty()) {
				salvar(estrutura, estruturaComplemento);
				UIUtils.showNotification("Salvo com sucesso");
				close();
			} else {
				UIUtils.showNotification(erros);
			}
		});
		// Rows are added in display order, after the ID row that create adds only for an existing
		// Estrutura.
		v.add(new HorizontalContainer(cbTipo, nome, cpfCnpj, razaoSocial, ativo, cbUf));
		v.add(UIUtils.createHeader("Complementos"));
		v.add(new HorizontalContainer(cbAssinatura, enviarEmailTroca, mostrarAtividadeVinculada, oportunidadeVelho,
				oportunidadeAuto, txtValorEnriquecimento, cbCidades));
		v.add(new HorizontalContainer(limiteOportunidade, tokenIntegration, emailSendler, cbObrigaTagRetornoFuturo));
		v.add(new HorizontalContainer(nomeCampoCategoria, cbObrigaCategoria, nomeCampoSubCategoria, cbObrigaSubCategoria));
		v.add(new FooterContainer(btnFechar, btnSalvar));
		this.add(v);
		this.open();
	}

	/**
	 * Copies every control back into the two objects and persists them. Radio selections become
	 * booleans by comparing with "SIM" or "Ativo". It expects getFormErros to have passed, since
	 * it dereferences the selected UF and the enrichment value directly. It returns the Estrutura
	 * handed back by the service call.
	 */
	private Estrutura salvar(Estrutura estrutura, EstruturaComplemento estruturaComplemento) {
		estruturaComplemento.setCobrancaAssinatura(cbAssinatura.getValue());
		estruturaComplemento.setEnviarEmailTrocaProprietario(enviarEmailTroca.getValue().equals("SIM"));
		estruturaComplemento.setEstrutura(estrutura);
		// An empty field stores null; otherwise intValue truncates, so 12.7 becomes 12.
		estruturaComplemento
				.setLimiteDiarioOportunidade(
						limiteOportunidade.getValue() == null ? null : limiteOportunidade.getValue().intValue());
		estruturaComplemento.setMostrarAtividadeVinculada(mostrarAtividadeVinculada.getValue().equals("SIM"));
		estruturaComplemento.setProxyPort(proxyPort.getValue() == null ? null : StringUtil.toInt(proxyPort.getValue()));
		estruturaComplemento.setProxyServer(proxyServer.getValue());
		estruturaComplemento.setUrlBi(urlBi.getValue());
		// Only the digits of the instance text are kept.
		estruturaComplemento.setInstanceChatapi(StringUtil.numbersOnly(txtInstancia.getValue()));
		estruturaComplemento.setOportunidadeVelho(oportunidadeVelho.getValue().equals("SIM"));
		estruturaComplemento.setOportunidadeAuto(oportunidadeAuto.getValue().equals("SIM"));
		// BigDecimal.valueOf goes through Double.toString, so 0.05 is stored as 0.05 rather than
		// its long binary expansion.
		estruturaComplemento.setValorEnriquecimento(BigDecimal.valueOf(txtValorEnriquecimento.getValue().doubleValue()));
		estruturaComplemento.setObrigaTagRetornoFuturo(cbObrigaTagRetornoFuturo.getValue());
		estruturaComplemento.setNomeCampoCategoria(nomeCampoCategoria.getValue());
		estruturaComplemento.setNomeCampoSubCategoria(nomeCampoSubCategoria.getValue());
		estruturaComplemento.setObrigaCampoCategoria(cbObrigaCategoria.getValue());
		estruturaComplemento.setObrigaCampoSubCategoria(cbObrigaSubCategoria.getValue());
		estruturaComplemento.setEmailSendler(emailSendler.getValue());
		// The selected cities are stored as their names joined by commas, e.g. two picks A and B
		// give "A,B". No selection stores null, which povoaCidade treats as nothing to restore.
		if (!cbCidades.getValue().isEmpty()) {
			List<String> cidades = new ArrayList<>();
			cbCidades.getValue().forEach(e -> cidades.add(e.getNome()));
			estruturaComplemento.setOportunidadeCidades(String.join(",", cidades));
		} else {
			estruturaComplemento.setOportunidadeCidades(null);
		}
		estrutura.setAtivo(ativo.getValue().equals("Ativo"));
		estrutura.setCpfCnpj(cpfCnpj.getValue());
		estrutura.setRazaoSocial(razaoSocial.getValue());
		estrutura.setEstado(cbUf.getValue().getSigla());
		// A new Estrutura also takes its type and name and is created through es.add together with
		// the complemento and getEu(). An existing one is saved, then its complemento is saved in
		// a separate call.
		if (estrutura.getId() == null) {
			estrutura.setEstruturaTipo(cbTipo.getValue());
			estrutura.setNome(nome.getValue());
			estrutura = es.add(estrutura, estruturaComplemento, getEu());
		} else {
			estrutura = es.save(estrutura);
			ecs.save(estruturaComplemento);
		}
		return estrutura;
	}

	/**
	 * Each failed rule appends a newline-terminated message instead of stopping, so the user sees
	 * all problems at once. An empty string means the form is valid.
	 */
	private String getFormErros(Estrutura estrutura) {
		String retorno = "";
		if (txtValorEnriquecimento.getValue() == null || txtValorEnriquecimento.getValue() <= 0) {
			retorno += "Valor enriquecimento obrigatorio\n";
		}
		if (cbTipo.getValue() == null) {
			retorno += "Estrutura Tipo Inválido\n";
		}
		if (cbUf.getValue() == null) {
			retorno += "Estado é obrigatorio.\n";
		}
		// A one-character name such as "A" is rejected. The uniqueness lookup runs only for a new
		// Estrutura, because the name is read-only once it exists.
		if (nome.getValue() == null || nome.getValue().isBlank() || nome.getValue().length() < 2) {
			retorno += "Nome inválido\n";
		} else {
			if (estrutura.getId() == null && es.getByNome(nome.getValue()) != null) {
				retorno += "Este nome já está em uso\n";
			}
		}
		if (!ValidationUtil.isValidCnpjAndCpf(cpfCnpj.getValue())) {
			retorno += "CPF-CNPJ Inválido\n";
		}
		if (razaoSocial.getValue() == null || razaoSocial.getValue().isBlank()) {
			retorno += "Razão social inválida\n";
		}
		if (cbAssinatura.getValue() == null) {
			retorno += "Selecione uma assinatura\n";
		}
		// This is exact string equality, so the field text must be written the same way as the
		// subscription's cpfCnpj. A 14-digit entry has already been reduced to digits by the
		// listener in create.
		if (cbAssinatura.getValue() != null && !cbAssinatura.getValue().getCpfCnpj().equals(cpfCnpj.getValue())) {
			retorno += "Cnpj da estrutura não bate com CNPJ da assinatura\n";
		}
		// Both options set to SIM is the one rejected combination; any other pair passes this
		// rule.
		if (oportunidadeVelho.getValue().equals("SIM") && oportunidadeAuto.getValue().equals("SIM")) {
			retorno += "Oportunidade velho não pode ser automático\n";
		}
		return retorno;
	}

	/**
	 * A null value is skipped, leaving the new field with its empty default.
	 */
	private TextField createField(String label, String value) {
		TextField tf = new TextField(label);
		if (value != null) {
			tf.setValue(value);
		}
		return tf;
	}

	/**
	 * Replaces the selectable cities with the localities of the chosen UF, then maps each saved
	 * name back to a locality of that UF. For "X,Y" it makes two name lookups; the HashSet drops
	 * repeated names. A null or empty string leaves no selection restored.
	 */
	private void povoaCidade(CepUf value, String cidades) {
		cbCidades.setItems(cepService.getLocalidadeByUf(value));
		if (cidades != null && !cidades.isEmpty()) {
			String[] arr = cidades.split(",");
			Set<CepLocalidade> locs = new HashSet<>();
			for (String c : arr) {
				locs.add(cepService.getLocalidadeByNome(value, c));
			}
			cbCidades.setValue(locs);
		}
	}
}
