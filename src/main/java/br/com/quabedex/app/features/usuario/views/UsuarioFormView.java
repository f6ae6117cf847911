/*
 * Dialog that creates or edits one user. createContent builds each field, fills it from the
 * UsuarioDTO wherever the DTO holds a value, and wires the close and save buttons. Saving first
 * runs getErros, which checks the required fields and whether the ramal is free. It then copies
 * every field back into the same DTO and passes it to UsuarioService.saveAndCreate with
 * eu.getEstrutura(). When creating from a chosen model user, that user's EstruturaUsuario in the
 * current structure is passed as a third argument. The usuario field is shared by the builder, the
 * save listener and getErros.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * isMaster() and getEstrutura(), used below, come from SecurityContext.
 */
public class UsuarioFormView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final UsuarioService usuarioService;
	private final EstruturaUsuario eu;
	private final EstruturaUsuarioService eus;
	private final UsuarioTagService usuarioTagService;
	private final UsuarioHierarquiaService hierarquiaService;
	private final WhatsAppContaService contaService;
	/**
	 * Null on entry means a new user: createContent replaces it with an empty DTO, and each
	 * successful save replaces it with the object the service returns.
	 */
	private UsuarioDTO usuario;
	private TextField nome, login;
	private EmailField email, emailAlternativo;
	private TextField cel, celAlternativo;
	private ComboBox<UsuarioPerfilEnum> cbPerfil;
	private MultiComboBox<UsuarioTag> cbTags;
	private ComboBox<HierarquiaDTO> userModel;
	private TextField cpf, rg;
	private NumberField salario, ajudaCusto, valeRefeicao;
	private TextField ramal;
	private DatePicker dataAdmissao;
	private RadioButtonGroup<String> ativo;
	private RadioButtonGroup<String> sessaoUnica;
	private TextField ipFixo;
	private ComboBox<WhatsAppConta> cbContaWhats;
	private Checkbox cbNotificacaoWhats, vendedor, cbTravaQrcodeWhats, cbNotificacaoNaView;

	/**
	 * All services must be non-null here because createContent runs at once and queries them. The
	 * dialog is not opened here, so the caller must call open().
	 */
	public UsuarioFormView(UsuarioDTO usuario, EstruturaUsuario eu, UsuarioService usuarioService, EstruturaUsuarioService eus, UsuarioTagService usuarioTagService, UsuarioHierarquiaService hierarquiaService,
			WhatsAppContaService contaService){
		this.eu = eu;
		this.contaService = contaService;
		this.hierarquiaService = hierarquiaService;
		this.usuario = usuario;
		this.eus = eus;
		this.usuarioTagService = usuarioTagService;
		this.usuarioService = usuarioService;
		createContent();
	}

	private void createContent() {
		if (usuario == null)
			usuario = new UsuarioDTO();

		nome = new TextField("Nome");
		nome.setWidth("300px");
		if (usuario.getNome() != null)
			nome.setValue(usuario.getNome());

		login = new TextField("Login");
		login.setWidth("300px");
		if (usuario.getLogin() != null)
			login.setValue(usuario.getLogin());

		email = new EmailField("Email");
		email.setWidth("300px");
		if (usuario.getEmail() != null)
			email.setValue(usuario.getEmail());

		emailAlternativo = new EmailField("Email Alternativo");
		emailAlternativo.setWidth("300px");
		if (usuario.getEmailAlternativo() != null)
			emailAlternativo.setValue(usuario.getEmailAlternativo());

		cel = new TextField("Celular");
		cel.setWidth("160px");
		if (usuario.getCelular() != null)
			cel.setValue(usuario.getCelular());

		celAlternativo = new TextField("Celular Alternativo");
		celAlternativo.setWidth("160px");
		if (usuario.getCelularAlternativo() != null)
			celAlternativo.setValue(usuario.getCelularAlternativo());

		ramal = new TextField("Ramal 3CX");
		// Only enabled when isMaster() returns true, but its value is still shown and saved for
		// everyone.
		ramal.setEnabled(isMaster());
		if (usuario.getRamal() != null)
			ramal.setValue(usuario.getRamal());

		cbPerfil = new ComboBox<>("Perfil", UsuarioPerfilEnum.values());
		cbPerfil.setItemLabelGenerator(UsuarioPerfilEnum::name);
		cbPerfil.setWidth("160px");
		if (usuario.getPerfil() != null)
			cbPerfil.setValue(usuario.getPerfil());

		// Tags are stored as one comma-separated string and matched by exact text against the tags
		// of eu.getEstrutura(). For example, "vip,novo" with only vip in the list selects just
		// vip. split does not trim, so "vip, novo" compares " novo" and misses it.
		List<UsuarioTag> listaTags = usuarioTagService.getTags(eu.getEstrutura());
		cbTags = new MultiComboBox<>("Tags", listaTags);
		cbTags.setItemLabelGenerator(UsuarioTag::getTag);
		cbTags.setWidth("160px");
		if (usuario.getTags() != null) {
			List<UsuarioTag> tags = new ArrayList<>();
			for (String s : usuario.getTags().split(",")) {
				for (UsuarioTag ut : listaTags)
					if (ut.getTag().equals(s))
						tags.add(ut);
			}

			cbTags.setValue(tags);
		}

		// Offered only when creating (id null), which matches getErros requiring a model only in
		// that case.
		userModel = new ComboBox<>("Modelo", hierarquiaService.getHierarquiaDto(eu, true));
		userModel.setItemLabelGenerator(HierarquiaDTO::getLoginAndPerfil);
		userModel.setWidth("400px");
		userModel.setVisible(usuario.getId() == null);

		cpf = new TextField("Cpf");
		cpf.setMaxLength(11);
		cpf.setMinLength(11);
		if (usuario.getCpf() != null)
			cpf.setValue(usuario.getCpf());

		rg = new TextField("RG");
		if (usuario.getRg() != null)
			rg.setValue(usuario.getRg());

		salario = new NumberField("Salário");
		if (usuario.getSalario() != null)
			salario.setValue(usuario.getSalario().doubleValue());

		ajudaCusto = new NumberField("Ajuda Custo");
		if (usuario.getAjudaCusto() != null)
			ajudaCusto.setValue(usuario.getAjudaCusto().doubleValue());

		valeRefeicao = new NumberField("Vale Refeição");
		if (usuario.getValeRefeicao() != null)
			valeRefeicao.setValue(usuario.getValeRefeicao().doubleValue());

		dataAdmissao = new DatePicker();
		dataAdmissao.setLabel("Admissão");
		// Defaults to day 1 of the current month, and a stored admission date overwrites it.
		dataAdmissao.setValue(LocalDate.now().withDayOfMonth(1));
		dataAdmissao.setLocale(UIUtils.getLocale());
		if (usuario.getDataAdmissao() != null)
			dataAdmissao.setValue(usuario.getDataAdmissao());

		ipFixo = new TextField("IP FIXO");
		if (usuario.getIpFixo() != null)
			ipFixo.setValue(usuario.getIpFixo());

		ativo = new RadioButtonGroup<>();
		ativo.setLabel("Situação");
		ativo.setItems("Ativo", "Inativo");
		// New users always start as Ativo. An existing user shows Inativo only when getAtivo() is
		// false.
		if (usuario.getId() != null && !usuario.getAtivo())
			ativo.setValue("Inativo");
		else
			ativo.setValue("Ativo");

		sessaoUnica = new RadioButtonGroup<>();
		sessaoUnica.setLabel("Sessão Única");
		sessaoUnica.setItems("SIM", "NÃO");
		if (usuario.getId() != null && !usuario.isSessaoUnica())
			sessaoUnica.setValue("NÃO");
		else
			sessaoUnica.setValue("SIM");

		sessaoUnica.setVisible(false);
		sessaoUnica.setValue("SIM");

		// The accounts come from getEstrutura(), not from eu.getEstrutura(). The stored account is
		// preselected by id, and if no account matches, the box stays empty.
		List<WhatsAppConta> contas = contaService.getContaByEstruturaAtendimento(getEstrutura());
		cbContaWhats = new ComboBox<>("Conta Whats", contas);
		cbContaWhats.setWidth("300px");
		cbContaWhats.setItemLabelGenerator(WhatsAppConta::getNumeroAndFornecedor);
		if (usuario.getWhatsappContaId() != null)
			for (WhatsAppConta wc : contas)
				if (wc.getId().equals(usuario.getWhatsappContaId()))
					cbContaWhats.setValue(wc);

		cbNotificacaoWhats = new Checkbox("Notificação Whats");
		if (usuario.getRecebeNotificacaoWhats() != null)
			cbNotificacaoWhats.setValue(usuario.getRecebeNotificacaoWhats());

		vendedor = new Checkbox("Executa Vendas");
		if (usuario.getVendedor() != null)
			vendedor.setValue(usuario.getVendedor());

		cbTravaQrcodeWhats = new Checkbox("Travar Tela se pedir QRCODE Whats?");
		if (usuario.getTravaQrcode() != null)
			cbTravaQrcodeWhats.setValue(usuario.getTravaQrcode());
		
		// Starts checked, so a new user shows notifications unless it is unticked. The other
		// checkboxes start unchecked.
		cbNotificacaoNaView = new Checkbox("Mostrar Notificações na Tela?",true);
		if (usuario.getNotificacaoNaView() != null)
			cbNotificacaoNaView.setValue(usuario.getNotificacaoNaView());
		

		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());

		Button btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.INBOX);
		btnSalvar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			// getErros returns an empty string when everything is valid. Otherwise its HTML text,
			// with <BR> separators, is shown as the notification and nothing is saved.
			if (!getErros().isEmpty()) {
				UIUtils.showNotification(getErros());
				return;
			}

			usuario.setAtivo(ativo.getValue().equals("Ativo"));
			usuario.setCelular(cel.getValue());
			usuario.setCelularAlternativo(celAlternativo.getValue());
			// A blank ramal is stored as null rather than "", which keeps it out of the uniqueness
			// check in getErros.
			usuario.setRamal(ramal.getValue() != null && !ramal.getValue().isEmpty() ? ramal.getValue() : null);
			// Set to today only when creating, so an edit keeps the stored date.
			if (usuario.getId() == null)
				usuario.setDataCadastro(LocalDate.now());
			usuario.setEmail(email.getValue());
			usuario.setEmailAlternativo(emailAlternativo.getValue());
			usuario.setLogin(login.getValue());
			usuario.setNome(nome.getValue());
			usuario.setPerfil(cbPerfil.getValue());
			// The selected tags are turned back into the stored string form by
			// usuarioService.getStringtags.
			usuario.setTags(usuarioService.getStringtags(cbTags.getValue()));
			usuario.setCpf(cpf.getValue());
			usuario.setRg(rg.getValue());
			// Empty number fields are saved as zero. BigDecimal.valueOf uses the double's decimal
			// representation, so 0.1 stays 0.1.
			usuario.setSalario(salario.getValue() == null ? BigDecimal.ZERO : BigDecimal.valueOf(salario.getValue()));
			usuario.setAjudaCusto(ajudaCusto.getValue() == null ? BigDecimal.ZERO : BigDecimal.valueOf(ajudaCusto.getValue()));
			usuario.setValeRefeicao(valeRefeicao.getValue() == null ? BigDecimal.ZERO : BigDecimal.valueOf(valeRefeicao.getValue()));
			usuario.setDataAdmissao(dataAdmissao.getValue());
			usuario.setIpFixo(ipFixo.getValue());
			usuario.setSessaoUnica(sessaoUnica.getValue().equals("SIM"));
			// Only the account id is kept, null when no account is selected.
			usuario.setWhatsappContaId(cbContaWhats.getValue() == null ? null : cbContaWhats.getValue().getId());
			usuario.setRecebeNotificacaoWhats(cbNotificacaoWhats.getValue());
			usuario.setVendedor(vendedor.getValue());
			usuario.setTravaQrcode(cbTravaQrcodeWhats.getValue());
			usuario.setNotificacaoNaView(cbNotificacaoNaView.getValue());

			try {
				// An existing user is saved with the structure only. userModel is hidden for
				// edits, so its value is ignored.
				if (usuario.getId() != null) {
					usuario = usuarioService.saveAndCreate(usuario, eu.getEstrutura());
				}
				else {
					if (userModel.getValue() == null) {
						usuario = usuarioService.saveAndCreate(usuario, eu.getEstrutura());
					}
					else {
						// The model is resolved by user id. If that user no longer exists, the new
						// user is saved as if no model had been chosen.
						Optional<Usuario> uModel = usuarioService.getById(userModel.getValue().getUsuarioId());
						if (!uModel.isPresent()) {
							usuario = usuarioService.saveAndCreate(usuario, eu.getEstrutura());
						} else {
							// Looks up the model user's EstruturaUsuario within getEstrutura().
							// When there is none, null is passed as the third argument.
							Optional<EstruturaUsuario> euModelo = eus.getByUsuarioAndEstrutura(uModel.get(), getEstrutura());
							usuario = usuarioService.saveAndCreate(usuario, eu.getEstrutura(), euModelo.isPresent() ? euModelo.get() : null);
						}
					}
				}
				UIUtils.showNotification("Salvo com sucesso");
				close();
			}
			catch (Exception ex) {
				UIUtils.showNotification(ex.getMessage());
			}

		});

		VerticalContainer v = new VerticalContainer();
		v.add(new HorizontalContainer(nome, login));
		v.add(new HorizontalContainer(email, emailAlternativo));
		v.add(new HorizontalContainer(cel, celAlternativo, ramal));
		v.add(new HorizontalContainer(cbPerfil, cbTags));
		v.add(new HorizontalContainer(cpf, rg, salario));
		v.add(new HorizontalContainer(ajudaCusto, valeRefeicao, dataAdmissao));
		// These controls sit one per line below the paired rows. sessaoUnica is added but stays
		// hidden.
		v.add(userModel, ativo, sessaoUnica, ipFixo, cbContaWhats, cbNotificacaoWhats, vendedor, cbTravaQrcodeWhats, cbNotificacaoNaView);
		v.add(new FooterContainer(btnFechar, btnSalvar));

		add(v);
	}

	/**
	 * Each failed check appends a message ending in <BR>. For example, an empty nome with no
	 * perfil gives "Informe o nome<BR>Selecione o perfil<BR>".
	 */
	private String getErros() {
		String erros = "";
		if (nome.getValue().isEmpty())
			erros += "Informe o nome<BR>";
		if (login.getValue().isEmpty())
			erros += "Informe o login<BR>";
		// Fails when the EmailField marks its text invalid or when the field is empty.
		if (email.isInvalid() || email.getValue().isEmpty())
			erros += "Informe o email<BR>";
		if (cbPerfil.getValue() == null)
			erros += "Selecione o perfil<BR>";
		if (userModel.getValue() == null && usuario.getId() == null)
			erros += "Modelo de usuário é obrigatório<BR>";
		// getByRamal gives the user already holding that ramal, or null. It is only a conflict
		// when that user is someone else. For a new user the id is null, so any existing holder
		// counts as a conflict.
		if (ramal.getValue() != null && !ramal.getValue().isEmpty()) {
			Usuario r = usuarioService.getByRamal(ramal.getValue());
			if (r != null && !r.getId().equals(usuario.getId()))
				erros += "Este ramal já está em uso<BR>";
		}
		return erros;
	}
}
