/*
 * Shows and edits one subscription billing record in a dialog. abrir copies the record into newly
 * built form components, keeps a cloned snapshot as the baseline, and adds a read-only panel of
 * linked structures; if their summed usage differs from the contracted counts, a warning image is
 * shown. Typing a CPF-CNPJ or CEP triggers lookups that fill name and address fields. On save,
 * getErro validates the form, a duplicate document may ask for confirmation, salvar writes the
 * form back and persists the record, and log stores what differs from the snapshot. abrir must run
 * first, because the form components and the snapshot are created there.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cep.dto.CepResult;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinaturaLog;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.model.ProprietarioEnum;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaLogService;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.estrutura.dto.EstruturaDadosDTO;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaDadosService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.whatsapp.util.WhatsAppUtil;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.jsoup.nodes.Entities;

/**
 * Prototype scope makes Spring hand out a new dialog instance on each lookup or injection, so the
 * form state of one editing session is not shared with another.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CobrancaAssinaturaFormView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private MailingService mailingService;
	@Autowired
	private CepService cepService;
	@Autowired
	private CobrancaAssinaturaService cas;
	@Autowired
	private CobrancaAssinaturaLogService cobrancaAssinaturaLogService;
	@Autowired
	private EstruturaDadosService estruturaDadosService;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	/**
	 * Warning image placed next to the type selector; getDados hides it and shows it again only
	 * when the linked structures' totals differ from the contracted quantities.
	 */
	private final Image aviso = new Image("images/error.png", "3CX");
	private ComboBox<CobrancaTipoEnum> cbTipo;
	private RadioButtonGroup<String> rbAtivo;
	private TextField txtCpfCnpj;
	private TextField txtNome;
	private TextField txtCep;
	private TextField txtLogradouro;
	private TextField txtNumero;
	private TextField txtCompl;
	private TextField txtBairro;
	private TextField txtCidade;
	private TextField txtEstado;
	private TextField txtCelular;
	private TextField txtCelular2;
	private TextArea txtObservacao;
	private ListField listaEmail;
	private DatePicker dpDesconto;
	private DatePicker dpProximoVencimento;
	private NumberField valorMensal;
	private NumberField valorDesconto;
	private NumberField periodoCobranca;
	private NumberField nroUsuarios;
	private NumberField nroLogins;
	private NumberField nroWhats;
	private NumberField nroRamais;
	private NumberField nroLeads;
	private TextField dataCriacao;
	private TextField vendedor;

	private Grid<CobrancaAssinaturaLog> grid;

	/**
	 * Record being edited; abrir assigns it, salvar overwrites its fields from the form, and log
	 * compares it against caOriginal.
	 */
	private CobrancaAssinatura ca;
	/**
	 * Clone taken when the dialog opens, before any form value or owner is written into the
	 * record, so it keeps the values as loaded; getDados, getErro and log all compare against it.
	 */
	private CobrancaAssinatura caOriginal;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	/**
	 * Rebuilds the whole dialog from the given record, so calling it again replaces the earlier
	 * content through removeAll. The clone comes before the null check and its exception is
	 * swallowed, so a null argument still reaches the notification and returns. Any other
	 * exception while building is caught at the end and shown as an error.
	 */
	public void abrir(CobrancaAssinatura cobrancaAssinatura) {
		try {
			this.setWidth("690px");
			this.ca = cobrancaAssinatura;
			try {
				caOriginal = ca.clone();
			}catch (Exception e){}
			removeAll();
			if (ca == null) {
				UIUtils.showNotification("Ca não pode ser nulo");
				return;
			}

			vendedor = new TextField("Vendedor");
			// The seller field is left empty for records without one; getErro then blocks saving
			// until it is filled.
			if (ca.getVendedor() != null)
				vendedor.setValue(ca.getVendedor());

			dataCriacao = new TextField("Data Criação");
			dataCriacao.setReadOnly(true);
			// Records never saved have no creation date, so the read-only field is hidden rather
			// than shown empty.
			if (ca.getDataCriacao() == null)
				dataCriacao.setVisible(false);
			else
				dataCriacao.setValue(ca.getDataCriacao().toString());

			cbTipo = new ComboBox<CobrancaTipoEnum>("Tipo Cobranca", CobrancaTipoEnum.values());
			cbTipo.setItemLabelGenerator(Enum::name);
			cbTipo.setValue(ca.getTipo() == null ? null : ca.getTipo());
			rbAtivo = new RadioButtonGroup<String>();
			rbAtivo.setItems("Ativo", "Inativo");
			// A new record (no id) always starts as "Ativo"; an existing one shows "Inativo" only
			// when its stored flag is false.
			if (ca.getId() != null && !ca.getAtivo())
				rbAtivo.setValue("Inativo");
			else
				rbAtivo.setValue("Ativo");

			dpDesconto = new DatePicker();
			dpDesconto.setLabel("Desconto Até");
			dpDesconto.setValue(ca.getDescontoAte() == null ? null : ca.getDescontoAte());
			dpDesconto.setLocale(UIUtils.getLocale());
			dpProximoVencimento = new DatePicker();
			dpProximoVencimento.setLabel("Próxima Cobrança");
			// When no next billing date exists, the default is one month from today, which passes
			// the today+2 rule in getErro.
			dpProximoVencimento.setValue(
					ca.getProximoVencimento() == null ? LocalDate.now().plusMonths(1) : ca.getProximoVencimento());
			dpProximoVencimento.setLocale(UIUtils.getLocale());
			dpProximoVencimento.setWidth("150px");
			valorMensal = new NumberField("Valor Mensal");
			valorMensal.setValue(ca.getValorMensal() == null ? null : ca.getValorMensal().doubleValue());
			valorDesconto = new NumberField("Valor Desconto");
			valorDesconto.setValue(ca.getValorDesconto() == null ? null : ca.getValorDesconto().doubleValue());

			periodoCobranca = new NumberField("Cobrar a cada(Meses)");
			periodoCobranca.setStep(1);
			// The period defaults to one month when absent, and the step of 1 keeps the spinner on
			// whole months, matching the intValue truncation in salvar.
			periodoCobranca.setValue(ca.getPeriodoCobrancaMeses() == null ? 1.0 : ca.getPeriodoCobrancaMeses().doubleValue());
			periodoCobranca.setWidth("170px");

			listaEmail = new ListField(ListFieldTypeEnum.EMAIL, "Lista E-mail");
			listaEmail.setWidthFull();
			listaEmail.setValue(ca.getListaEmail());

			txtCpfCnpj = new TextField("CPF-CNPJ");
			txtCpfCnpj.setValue(ca.getCpfCnpj() == null ? "" : ca.getCpfCnpj());
			txtCpfCnpj.setWidth("160px");
			txtNome = new TextField("Nome");
			txtNome.setValue(ca.getNome() == null ? "" : ca.getNome());
			txtNome.setWidth("250px");
			txtCep = new TextField("Cep");
			txtCep.setValue(ca.getCep() == null ? "" : ca.getCep());
			txtCep.setWidth("90px");
			txtLogradouro = new TextField("Logradouro");
			txtLogradouro.setValue(ca.getLogradouro() == null ? "" : ca.getLogradouro());
			txtLogradouro.setWidth("200px");
			txtNumero = new TextField("Número");
			txtNumero.setValue(ca.getNumero() == null ? "" : ca.getNumero());
			txtNumero.setWidth("90px");
			txtCompl = new TextField("Complemento");
			txtCompl.setValue(ca.getCompl() == null ? "" : ca.getCompl());
			txtBairro = new TextField("Bairro");
			txtBairro.setValue(ca.getBairro() == null ? "" : ca.getBairro());
			txtCidade = new TextField("Cidade");
			txtCidade.setValue(ca.getCidade() == null ? "" : ca.getCidade());
			txtCidade.setReadOnly(true);
			txtEstado = new TextField("Estado");
			txtEstado.setReadOnly(true);
			txtEstado.setValue(ca.getEstado() == null ? "" : ca.getEstado());
			txtCelular = new TextField("Celular");
			txtCelular.setValue(ca.getCelular() == null ? "" : ca.getCelular());
			txtCelular2 = new TextField("Celular2");
			txtCelular2.setValue(ca.getCelular2() == null ? "" : ca.getCelular2());

			txtObservacao = new TextArea("Observação");
			txtObservacao.setWidthFull();
			txtObservacao.setMinHeight("150px");

			nroUsuarios = new NumberField("Usuários");
			// The five contracted counts default to 0 when null, and getDados compares the
			// record's own values with the structure totals.
			nroUsuarios.setValue(ca.getNroUsuarios() == null ? 0.0 : ca.getNroUsuarios().doubleValue());

			nroLogins = new NumberField("Logins Operadora");
			nroLogins.setValue(ca.getNroLoginsOperadora() == null ? 0.0 : ca.getNroLoginsOperadora().doubleValue());

			nroWhats = new NumberField("Whatsapp");
			nroWhats.setValue(ca.getNroWhatsapp() == null ? 0.0 : ca.getNroWhatsapp().doubleValue());

			nroRamais = new NumberField("Ramais");
			nroRamais.setValue(ca.getNroRamais() == null ? 0.0 : ca.getNroRamais().doubleValue());

			nroLeads = new NumberField("Leads");
			nroLeads.setValue(ca.getNroLeads() == null ? 0.0 : ca.getNroLeads().doubleValue());

			grid = new Grid<CobrancaAssinaturaLog>();
			grid.setWidth("100%");
			grid.setHeight("400px");
			// Double-clicking a log row shows its full text; Entities.escape turns HTML characters
			// into entities before the text reaches the information dialog.
			grid.addItemDoubleClickListener(e -> {
				InformationDialog.show("Movimentação", Entities.escape(e.getItem().getMovimentacao()));
			});
			// The first column shows the login of the user that wrote the entry, and the rows come
			// from povoaLog.
			grid.addColumn(new ComponentRenderer<Span, CobrancaAssinaturaLog>(p -> {
				return UIUtils.createBreakWrapSpan(p.getEstruturaUsuario().getUsuario().getLogin());
			})).setHeader("Nome").setFlexGrow(0).setWidth("200px");
			grid.addColumn(new ComponentRenderer<Span, CobrancaAssinaturaLog>(p -> {
				return UIUtils.createBreakWrapSpan(p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()));
			})).setHeader("Data/Hora").setFlexGrow(0).setWidth("150px");

			grid.addColumn(new ComponentRenderer<Span, CobrancaAssinaturaLog>(p -> {
				return UIUtils.createBreakWrapSpan(p.getMovimentacao());
			})).setHeader("Movimentação").setFlexGrow(0).setWidth("350px");


			// Keeps only digits in the field; for example "123.456.789-09" becomes "12345678909".
			// Setting the digits back fires this listener again with an equal value, so the reset
			// does not repeat. Only 11-digit (CPF) or 14-digit (CNPJ) values are checked, and a
			// valid one starts the mailing lookup.
			txtCpfCnpj.addValueChangeListener(e -> {
				String cc = StringUtil.numbersOnly(e.getValue());
				if (!cc.equals(e.getValue()))
					txtCpfCnpj.setValue(cc);

				if (cc.length() != 11 && cc.length() != 14) {
					return;
				}
				if (!ValidationUtil.isValidCnpjAndCpf(cc)) {
					UIUtils.showNotification("CPF-CNPJ Inválido");
					return;
				} else
					setMailing(cc);
			});
			// Strips the CEP to digits, so "12345-678" becomes "12345678", and looks it up only
			// when exactly 8 digits remain; shorter partial input is ignored.
			txtCep.addValueChangeListener(e -> {
				String cc = StringUtil.numbersOnly(e.getValue());
				if (!cc.equals(e.getValue()))
					txtCep.setValue(cc);
				if (cc.length() == 8) {
					setCep(cc);
				}
			});

			Button btnClose = UIUtils.createSmallButton("Fechar");
			btnClose.addClickListener(e -> {
				close();
			});

			Button btnSalvar = UIUtils.createSmallButton("Salvar");

			// Only the owner of the subscription may save it; new ones get the current user as owner
			if (ca.getProprietario() == null && ca.getId() == null) {
				// For a brand-new record with no owner, the owner constant is chosen by whether
				// the current login contains one fixed substring, and saving is allowed.
				ca.setProprietario(
						getUsuario().getLogin().contains("alfredo") ? ProprietarioEnum.RICARDO : ProprietarioEnum.JERIAM);
				btnSalvar.setEnabled(true);
			} else if ((getUsuario().getLogin().contains("alfredo")
					&& ca.getProprietario().equals(ProprietarioEnum.RICARDO))
					|| (getUsuario().getLogin().contains("bento")
							&& ca.getProprietario().equals(ProprietarioEnum.JERIAM)))
				btnSalvar.setEnabled(true);
			else
				btnSalvar.setEnabled(false);

			// Validation runs first and stops on any message. Only new records are checked for an
			// existing subscription with the same document; txtCpfCnpj already holds digits only
			// because of its listener. Confirming saves, and cancelling leaves the dialog open.
			btnSalvar.addClickListener(e -> {
				String erro = getErro();
				if (!erro.isEmpty()) {
					UIUtils.showNotification(erro);
					return;
				}
				if (ca.getId() == null && !cas.getByCpfCnpj(txtCpfCnpj.getValue()).isEmpty()) {
					ConfirmationDialog cd = new ConfirmationDialog("Ja existe",
							"Este CNPJ já está cadastrado, deseja criar uma nova assinatura?");
					cd.getCancel().addClickListener(cancel -> {
						cd.close();
					});
					cd.getConfirm().addClickListener(conf -> {
						cd.close();
						salvar();
					});
				} else
					salvar();
			});
			// The WhatsApp links are built once from the phone numbers as loaded, and each is
			// shown only if TelefoneUtil accepts the number; later edits to the phone fields do
			// not update them.
			Anchor whats = new Anchor();
			whats.setVisible(TelefoneUtil.isValid(txtCelular.getValue()));
			whats.getElement()
			.setProperty("innerHTML", "<span>" + WhatsAppUtil.getLink(txtCelular.getValue(), "") + "</span>");

			Anchor whats2 = new Anchor();
			whats2.setVisible(TelefoneUtil.isValid(txtCelular2.getValue()));
			whats2.getElement()
			.setProperty("innerHTML", "<span>" + WhatsAppUtil.getLink(txtCelular2.getValue(), "") + "</span>");

			TextField dataPrimeiroPagamento = new TextField("Primeiro Pagamento");
			dataPrimeiroPagamento
			.setValue(ca.getPrimeiroPagamento() == null ? "" : ca.getPrimeiroPagamento().format(DateTimeFormatter.ISO_DATE));

			VerticalContainer v = new VerticalContainer();
			v.add(UIUtils.createHeader("Cobrança Assinatura"));
			v.add(new HorizontalContainer(dataCriacao, dataPrimeiroPagamento));
			v.add(new HorizontalContainer(cbTipo, rbAtivo, aviso));
			v.add(new HorizontalContainer(txtCpfCnpj, txtNome));
			v.add(new HorizontalContainer(txtCep, txtLogradouro, txtNumero));
			v.add(new HorizontalContainer(txtCompl, txtBairro));
			v.add(new HorizontalContainer(txtCidade, txtEstado));
			v.add(new HorizontalContainer(txtCelular, whats));
			v.add(new HorizontalContainer(txtCelular2, whats2));
			v.add(listaEmail, vendedor);
			v.add(new HorizontalContainer(dpProximoVencimento, valorMensal, periodoCobranca));
			v.add(new HorizontalContainer(valorDesconto, dpDesconto));
			v.add(new HorizontalContainer(nroUsuarios, nroLogins, nroRamais, nroWhats, nroLeads));
			// getDados runs after aviso is placed in the layout, so its visibility decision
			// applies to the image already added.
			v.add(getDados());
			v.add(txtObservacao);
			v.add(grid);
			v.add(new FooterContainer(btnClose, btnSalvar));
			this.add(v);
			this.open();
			// The log grid is filled after the dialog opens; new records leave it empty.
			povoaLog();
		} catch (Exception e) {
			UIUtils.showError("Erro ao abrir " + e.getMessage());
		}

	}

	/**
	 * Builds one read-only row per structure linked to this subscription and sums ramais, WhatsApp
	 * accounts, daily lead limits, active users and logins over all rows. A new record (no id)
	 * returns an empty container with the warning hidden.
	 */
	private VerticalContainer getDados() {
		VerticalContainer cDados = new VerticalContainer();
		aviso.setVisible(false);
		if (ca.getId() == null)
			return cDados;
		List<EstruturaComplemento> estruturas = estruturaComplementoService.getByCobrancaAssinatura(ca);
		cDados.add(UIUtils.createHeader("Estruturas ligadas a essa assinatura"));
		Integer ramais = 0;
		Integer leads = 0;
		Integer usuarios = 0;
		Integer logins = 0;
		Integer whats = 0;
		for (EstruturaComplemento compl : estruturas) {
			HorizontalContainer h = new HorizontalContainer();
			EstruturaDadosDTO dados = estruturaDadosService.getDados(compl.getEstrutura());
			h.add(getField("Estrutura", compl.getEstrutura().getNome()));
			h.add(getField("Tipo", compl.getEstrutura().getEstruturaTipo().getNome()));
			h.add(getField("Situação", compl.getEstrutura().isAtivo() ? "ATIVA" : "INATIVA"));
			h.add(getField("Leads Diárias",
					compl.getLimiteDiarioOportunidade() == null ? "0" : compl.getLimiteDiarioOportunidade().toString()));
			h.add(getField("Usuários Ativos", dados.getQtUsuarioAtivos().toString()));
			h.add(getField("Logins Ativos", dados.getQtLogins().toString()));
			h.add(getField("Ramais Ativos", dados.getQtRamais().toString()));
			h.add(getField("Contas Whats", dados.getQtWhats().toString()));
			ramais += dados.getQtRamais();
			whats += dados.getQtWhats();
			// A structure without a daily limit counts as 0 leads, so it neither adds to the total
			// nor breaks the sum.
			leads += (compl.getLimiteDiarioOportunidade() == null ? 0 : compl.getLimiteDiarioOportunidade());
			usuarios += dados.getQtUsuarioAtivos();
			logins += dados.getQtLogins();
			cDados.add(h);
		}

		// Warn when the contracted quantities differ from what the linked structures actually use
		if(!ramais.equals(caOriginal.getNroRamais()) ||
		  !whats.equals(caOriginal.getNroWhatsapp()) ||
		  !leads.equals(caOriginal.getNroLeads()) ||
				!usuarios.equals(caOriginal.getNroUsuarios()) ||
		!logins.equals(caOriginal.getNroLoginsOperadora())){
			aviso.setVisible(true);
		}

		return cDados;
	}

	/**
	 * Loads the history entries of a stored record into the grid; it needs grid to be built by
	 * abrir first.
	 */
	private void povoaLog() {
		if (ca.getId() == null)
			return;

		List<CobrancaAssinaturaLog> logs = cobrancaAssinaturaLogService.getByAssinatura(ca);
		grid.setItems(logs);

	}

	/**
	 * Collects every failed rule as a newline-terminated message instead of stopping at the first,
	 * and an empty string means the form is valid. Cidade and Estado are read-only, so the CEP
	 * rule passes only when they were filled from the loaded record, setCep or setMailing.
	 */
	private String getErro() {
		String erro = "";
		if (!ValidationUtil.isValidCnpjAndCpf(txtCpfCnpj.getValue()))
			erro += "CPF-CNPJ Inválido\n";
		if (txtNome.getValue() == null || txtNome.getValue().isEmpty())
			erro += "Nome inválido\n";
		if (txtCep.getValue() == null || txtCep.getValue().length() != 8 || txtCidade.getValue() == null
				|| txtCidade.getValue().isEmpty() || txtEstado.getValue() == null || txtEstado.getValue().isEmpty())
			erro += "Cep Inválido\n";
		if (txtLogradouro.getValue() == null || txtLogradouro.getValue().isEmpty())
			erro += "Logradouro Inválido\n";
		if (txtBairro.getValue() == null || txtBairro.getValue().isEmpty())
			erro += "Bairro Inválido\n";
		if (cbTipo.getValue() == null)
			erro += "Selecione o tipo de Cobrança\n";
		if (valorMensal.getValue() == null || valorMensal.getValue() <= 0)
			erro += "Valor mensal deve ser maior que zero\n";
		if (periodoCobranca.getValue() == null || periodoCobranca.getValue() <= 0)
			erro += "Periodo de cobrança deve ser maior que zero\n";
		// The next due date must be at least two days ahead: if today is day 10 of a month, day 11
		// fails and day 12 passes.
		if (dpProximoVencimento.getValue() == null || dpProximoVencimento.getValue().isBefore(LocalDate.now().plusDays(2)))
			erro += "Proximo vencimento nao pode ser menor que hoje+2\n";
		// A discount end date is needed only when a positive discount is entered, and it may equal
		// the next due date but not come before it.
		if (valorDesconto.getValue() != null && valorDesconto.getValue() > 0) {
			if (dpDesconto.getValue() == null || (dpProximoVencimento.getValue() != null && dpDesconto.getValue().isBefore(dpProximoVencimento.getValue()))
					)
				erro += "Desconto Até não pode ser antes da data do proximo vencimento\n";
		}
		if (listaEmail.getValue() == null || listaEmail.getValue().isEmpty())
			erro += "Lista E-mail obrigatório\n";
		if (txtCelular.getValue() == null || txtCelular.getValue().isEmpty())
			erro += "Celular obrigatório\n";
		// Only the digit count is checked, so "(11) 98765-4321" with 11 digits passes and a
		// 12-digit value fails; the first phone is also required, the second is not.
		if (txtCelular.getValue() != null && StringUtil.numbersOnly(txtCelular.getValue()).length() > 11)
			erro += "Celular invalido\n";
		if (txtCelular2.getValue() != null && StringUtil.numbersOnly(txtCelular2.getValue()).length() > 11)
			erro += "Celular2 invalido\n";

		// compareTo ignores scale, so an original of 100.00 and a typed 100.0 count as equal and
		// need no note. Only a real change, such as 100 to 120, requires text in the observation
		// field, which log later records as the explanation.
		BigDecimal vlAtual= valorMensal.getValue() == null ? null : BigDecimal.valueOf(valorMensal.getValue());
		if(vlAtual != null && caOriginal.getValorMensal() != null && caOriginal.getValorMensal().compareTo(vlAtual)!=0 && txtObservacao.getValue().isEmpty())
			erro += "Alteração de valor exige uma explicação no campo observação\n";
		if(vendedor.getValue() == null || vendedor.getValue().isEmpty())
			erro+="Informe o nome do vendedor\n";

		return erro;

	}

	/**
	 * Fills the street, district, city and state from the CEP service; a null result leaves all
	 * four fields as they were.
	 */
	private void setCep(String cepStr) {
		CepResult cep = cepService.findByCep(cepStr);
		if (cep != null) {
			txtLogradouro.setValue(cep.getLogradouro());
			txtBairro.setValue(cep.getBairro());
			txtCidade.setValue(cep.getCidade());
			txtEstado.setValue(cep.getEstado());
		}
	}

	/**
	 * Prefills name and address from the mailing record found for the document. Setting txtCep
	 * fires its listener, which may fill the address from the CEP service first; the lines that
	 * follow then overwrite those fields, so the mailing values win.
	 */
	private void setMailing(String cpfCnpj) {
		Mailing mailing = mailingService.buscarCnpj(cpfCnpj);
		if (mailing == null)
			return;
		txtNome.setValue(mailing.getNome());
		txtCep.setValue(mailing.getCep());
		txtLogradouro.setValue(mailing.getLogradouro());
		txtNumero.setValue(mailing.getNumero());
		txtCompl.setValue(mailing.getComplemento());
		txtBairro.setValue(mailing.getBairro());
		txtCidade.setValue(mailing.getCidade());
		txtEstado.setValue(mailing.getEstado());
	}

	/**
	 * Copies the form into the record and persists it. It runs only after getErro returned empty,
	 * which keeps valorMensal and periodoCobranca non-null for the unboxing below. Counts are
	 * truncated by intValue (2.7 becomes 2) and null counts become 0. The creation date is set
	 * only on the first save.
	 */
	private void salvar() {
		ca.setAtivo(rbAtivo.getValue().equals("Ativo"));
		ca.setBairro(txtBairro.getValue());
		ca.setCep(txtCep.getValue());
		ca.setCidade(txtCidade.getValue());
		ca.setCompl(txtCompl.getValue());
		ca.setCpfCnpj(txtCpfCnpj.getValue());
		if (ca.getDataCriacao() == null)
			ca.setDataCriacao(LocalDate.now());
		ca.setVendedor(vendedor.getValue());
		ca.setDescontoAte(
				valorDesconto.getValue() == null || valorDesconto.getValue() <= 0 ? null : dpDesconto.getValue());
		ca.setEstado(txtEstado.getValue());
		// The e-mail list is stored as one comma-joined string; log compares that string with the
		// original one.
		ca.setListaEmail(StringUtils.join(listaEmail.getValue(), ","));
		ca.setLogradouro(txtLogradouro.getValue());
		ca.setNome(txtNome.getValue());
		ca.setNumero(txtNumero.getValue());
		ca.setPeriodoCobrancaMeses(periodoCobranca.getValue().intValue());
		ca.setProximoVencimento(dpProximoVencimento.getValue());
		ca.setTipo(cbTipo.getValue());
		ca.setCelular(txtCelular.getValue());
		ca.setCelular2(txtCelular2.getValue());
		ca.setNroUsuarios(nroUsuarios.getValue() == null ? 0 : nroUsuarios.getValue().intValue());
		ca.setNroLoginsOperadora(nroLogins.getValue() == null ? 0 : nroLogins.getValue().intValue());
		ca.setNroWhatsapp(nroWhats.getValue() == null ? 0 : nroWhats.getValue().intValue());
		ca.setNroRamais(nroRamais.getValue() == null ? 0 : nroRamais.getValue().intValue());
		ca.setNroLeads(nroLeads.getValue() == null ? 0 : nroLeads.getValue().intValue());

		if (valorDesconto.getValue() != null && valorDesconto.getValue() > 0)
			ca.setValorDesconto(BigDecimal.valueOf(valorDesconto.getValue()));
		else
			ca.setValorDesconto(null);
		if (valorMensal.getValue() > 0) {
			ca.setValorMensal(BigDecimal.valueOf(valorMensal.getValue()));
		} else
			ca.setValorMensal(BigDecimal.ZERO);
		// Saving comes before logging, and log compares the updated record against the snapshot
		// taken at open time; the dialog closes only after both finish.
		cas.save(ca);
		log();
		close();
		UIUtils.showNotification("Salvo com sucesso");
	}

	/**
	 * Writes one history entry describing the differences between the snapshot and the saved
	 * record. A snapshot without id means the record was new, so a fixed insertion text is written
	 * instead of a comparison. Nothing is written when no tracked field changed.
	 */
	private void log() {
		if (caOriginal.getId() == null) {
			cobrancaAssinaturaLogService.create(getEu(), ca, "Inserindo assinatura");
			return;
		}
		StringBuilder log = new StringBuilder();
		// The monthly value is logged only when the original had one. For example, 100 changed to
		// 120.0 with the note "reajuste" gives "Valor Mensal 100  para 120.0 Explicação:
		// reajuste".
		if (caOriginal.getValorMensal() != null && caOriginal.getValorMensal().compareTo(ca.getValorMensal())!=0) {
			log.append("Valor Mensal ").append(caOriginal.getValorMensal()).append("  para ")
					.append(ca.getValorMensal()).append(" Explicação: ").append(txtObservacao.getValue());
		}
		if (!ca.getAtivo().equals(caOriginal.getAtivo())) {
			log.append("Ativo ").append(caOriginal.getAtivo()).append(" para ").append(ca.getAtivo());
		}
		if (!ca.getCpfCnpj().equals(caOriginal.getCpfCnpj())) {
			log.append("Cpf/Cnpj ").append(caOriginal.getCpfCnpj()).append(" para ").append(ca.getCpfCnpj())
					.append("\n");
		}
		if (!ca.getPeriodoCobrancaMeses().equals(caOriginal.getPeriodoCobrancaMeses())) {
			log.append("Periodo cobranca ").append(caOriginal.getPeriodoCobrancaMeses()).append(" para ")
					.append(ca.getPeriodoCobrancaMeses()).append("\n");
		}
		// The discount end date has three cases: removed (now null), inserted (originally null),
		// or moved to another date, each with its own text in ISO date format.
		if (ca.getDescontoAte() == null && caOriginal.getDescontoAte() != null) {
			log.append("Excluido periodo de desconto que estava ate ")
					.append(caOriginal.getDescontoAte().format(DateTimeFormatter.ISO_DATE)).append("\n");
		} else if (ca.getDescontoAte() != null && caOriginal.getDescontoAte() == null) {
			log.append("Inserido periodo de desconto ate ").append(ca.getDescontoAte().format(DateTimeFormatter.ISO_DATE))
					.append("\n");
		} else if (ca.getDescontoAte() != null && caOriginal.getDescontoAte() != null
				&& !ca.getDescontoAte().equals(caOriginal.getDescontoAte())) {
			log.append("Alterado periodo desconto ").append(caOriginal.getDescontoAte().format(DateTimeFormatter.ISO_DATE))
					.append(" para ").append(ca.getDescontoAte().format(DateTimeFormatter.ISO_DATE)).append("\n");
		}
		// The discount value uses the same three cases, with compareTo so that a change of scale
		// alone is not logged.
		if (ca.getValorDesconto() == null && caOriginal.getValorDesconto() != null) {
			log.append("Excluido valor de desconto ").append(caOriginal.getValorDesconto().toString()).append("\n");
		} else if (ca.getValorDesconto() != null && caOriginal.getValorDesconto() == null) {
			log.append("Inserido valor de desconto ").append(ca.getValorDesconto().toString()).append("\n");
		} else if (ca.getValorDesconto() != null && caOriginal.getValorDesconto() != null) {
			if (ca.getValorDesconto().compareTo(caOriginal.getValorDesconto())!=0)
				log.append("Alterado valor de desconto ").append(caOriginal.getValorDesconto()).append(" para ")
						.append(ca.getValorDesconto()).append("\n");
		}
		// The type and the next due date are compared only when the original had a value, so
		// filling them on a record that lacked them writes no entry.
		if (caOriginal.getTipo() != null && !ca.getTipo().equals(caOriginal.getTipo())) {
			log.append("Tipo alterado ").append(caOriginal.getTipo().name()).append(" para ").append(ca.getTipo().name())
					.append("\n");
		}
		if (caOriginal.getProximoVencimento() != null
				&& !ca.getProximoVencimento().equals(caOriginal.getProximoVencimento())) {
			log.append("Alterado proximo vencimento ")
					.append(caOriginal.getProximoVencimento().format(DateTimeFormatter.ISO_DATE)).append(" para ")
					.append(ca.getProximoVencimento().format(DateTimeFormatter.ISO_DATE)).append("\n");
		}
		if (!ca.getListaEmail().equals(caOriginal.getListaEmail())) {
			log.append("Lista email alterada ").append(caOriginal.getListaEmail()).append(" para ")
					.append(ca.getListaEmail()).append("\n");
		}
		if (!ca.getNroUsuarios().equals(caOriginal.getNroUsuarios())) {
			log.append("Nro usuários alterado ").append(caOriginal.getNroUsuarios()).append(" para ")
					.append(ca.getNroUsuarios()).append("\n");
		}
		if (!ca.getNroLoginsOperadora().equals(caOriginal.getNroLoginsOperadora())) {
			log.append("Nro logins operadora ").append(caOriginal.getNroLoginsOperadora()).append(" para ")
					.append(ca.getNroLoginsOperadora()).append("\n");
		}
		if (!ca.getNroWhatsapp().equals(caOriginal.getNroWhatsapp())) {
			log.append("Nro Whatsapp ").append(caOriginal.getNroWhatsapp()).append(" para ")
					.append(ca.getNroWhatsapp()).append("\n");
		}
		if (!ca.getNroRamais().equals(caOriginal.getNroRamais())) {
			log.append("Nro Ramais ").append(caOriginal.getNroRamais()).append(" para ").append(ca.getNroRamais())
					.append("\n");
		}
		if (!ca.getNroLeads().equals(caOriginal.getNroLeads())) {
			log.append("Leads ").append(caOriginal.getNroLeads()).append(" para ").append(ca.getNroLeads()).append("\n");
		}
		// The seller has four cases: removed, inserted, still absent on both sides, or changed to
		// another name.
		if (ca.getVendedor() == null && caOriginal.getVendedor() != null)
			log.append("Vendedor ").append(caOriginal.getVendedor()).append(" retirado");
		else if (ca.getVendedor() != null && caOriginal.getVendedor() == null)
			log.append("Vendedor ").append(ca.getVendedor()).append(" Inserido");
		else if (ca.getVendedor() == null && caOriginal.getVendedor() == null)
			log.append("Vendedor ").append(ca.getVendedor()).append(" nao inserido");
		else if (!ca.getVendedor().equals(caOriginal.getVendedor()))
			log.append("Vendedor ").append(caOriginal.getVendedor()).append(" para ").append(ca.getVendedor())
					.append("\n");

		if (log.toString().length() > 0)
			cobrancaAssinaturaLogService.create(getEu(), ca, log.toString());
	}

	/**
	 * Makes a read-only 150px field for the structure panel, showing null as an empty string.
	 */
	private TextField getField(String nome, String valor) {
		TextField t = new TextField(nome);
		t.setReadOnly(true);
		t.setWidth("150px");
		t.setValue(valor == null ? "" : valor);
		return t;
	}
}
