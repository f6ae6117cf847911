/*
 * Builds the search bar for the production panel screen and exposes each input through getters, so
 * an owning view can read the values and wire up the search button. The constructor only stores
 * the services and the user structure; createContent must run before any getter, because the
 * components are created there. Default values and option lists depend on the user's profile and
 * permissions, taken from the SecurityContext checks. The search button disables itself when
 * clicked, so whoever handles the click must enable it again.
 */
package br.com.quabedex.app.features.producaopainel.views;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.time.LocalDate;
import java.util.List;

public  class ProducaoPainelFilter extends ViewFrame implements SecurityContext{
	private static final long serialVersionUID = 1L;
	private 	final ProducaoPainelService  pps;
	private 	final EstruturaUsuario eu;
	private 	final EquipeService es;
	private  final EstruturaSenhasService ess;
	private 	final UsuarioHierarquiaService hierarquiaService;
	
	/**
	 * Every component field stays null until createContent assigns it, and each call to
	 * createContent replaces all of them with new instances.
	 */
	private Button btnPesquisar ;
	private DatePicker dataInicial ;
	private DatePicker dataFinal  ;
	private ComboBox<ProducaoPainel> cbPainel;
	private ComboBox<HierarquiaDTO> cbUsuarioFilter;
	private MultiComboBox<EstruturaSenhas> cbSenhas;
	private MultiComboBox<Equipe> cbEquipe;

	private RadioButtonGroup<ProducaoReturnType> rbg;
	
	public ComboBox<HierarquiaDTO> getCbUsuarioFilter() {
		return cbUsuarioFilter;
	}
	public MultiComboBox<EstruturaSenhas> getCbSenhas() {
		return cbSenhas;
	}
	public MultiComboBox<Equipe> getCbEquipe() {
		return cbEquipe;
	}
	public DatePicker getDataInicial() {
		return dataInicial;
	}

	public DatePicker getDataFinal() {
		return dataFinal;
	}

	public ComboBox<ProducaoPainel> getCbPainel() {
		return cbPainel;
	}

	public RadioButtonGroup<ProducaoReturnType> getRbg() {
		return rbg;
	}

	public Button getBtnPesquisar() {
		return btnPesquisar;
	}

	public ProducaoPainelFilter(ProducaoPainelService pps, EquipeService es, EstruturaSenhasService ess,
            EstruturaUsuario eu, UsuarioHierarquiaService hierarquiaService) {
        super();
        this.pps = pps;
        this.hierarquiaService = hierarquiaService;
        this.ess = ess;
        this.eu = eu;
        this.es = es;
    }

    public HorizontalContainer createContent() {
		dataInicial  = new DatePicker();
		dataInicial.setLabel("Inicial");
		// The default range runs from the first day of the current month to today; on the 17th it
		// spans the 1st to the 17th.
		dataInicial.setValue(LocalDate.now().withDayOfMonth(1));
		dataInicial.setLocale(UIUtils.getLocale());
		dataFinal  = new DatePicker();
		dataFinal.setLabel("Final");
		dataFinal.setValue(LocalDate.now());
		dataFinal.setLocale(UIUtils.getLocale());
		
		// The panel list comes from the service for the current user; the first panel is
		// preselected, and an empty list leaves the combo with no value.
		List<ProducaoPainel> listPainel = pps.get(getEu());
		cbPainel = new ComboBox<>("Painel", listPainel);
		cbPainel.setMinWidth("230px");
		cbPainel.setItemLabelGenerator(ProducaoPainel::getNome);
		
		if (listPainel.size()>0) cbPainel.setValue(listPainel.get(0));
		rbg= new RadioButtonGroup<>();
		rbg.setLabel("Visão");
		// Ticket, generic and polo profiles get six views without DDD and LOGIN; every other
		// profile gets all eight.
		if (isTicket() || isGeneric() || isPolo()) {
			rbg.setItems(ProducaoReturnType.GERAL,ProducaoReturnType.EQUIPE, ProducaoReturnType.USUARIO,  ProducaoReturnType.CIDADE,ProducaoReturnType.ESTADO, ProducaoReturnType.EXPORTACAO);
		}else {
			rbg.setItems(ProducaoReturnType.GERAL,ProducaoReturnType.EQUIPE,ProducaoReturnType.USUARIO,ProducaoReturnType.CIDADE,ProducaoReturnType.ESTADO,ProducaoReturnType.DDD, ProducaoReturnType.LOGIN,ProducaoReturnType.EXPORTACAO);
		}		
		// GERAL is in both option sets, so it is always a valid default.
		rbg.setValue(ProducaoReturnType.GERAL);
		UIUtils.setFontSize(FontSize.XS,rbg );
		
		cbUsuarioFilter = new ComboBox<>("Usuário", hierarquiaService.getHierarquiaDto(getEu(), Boolean.FALSE));
		cbUsuarioFilter.setMinWidth("230px");
		cbUsuarioFilter.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
		
		cbSenhas = new MultiComboBox<>("Login", ess.getAtivosByEstrutura(eu.getEstrutura()));
	 	cbSenhas.setItemLabelGenerator(EstruturaSenhas::getNomeAndSistema);
	 	// The Login picker is hidden for the same three profiles that lose the LOGIN view, so they
	 	// cannot filter by login.
	 	cbSenhas.setVisible(!(isTicket() || isGeneric() || isPolo()));

	 	cbEquipe = new MultiComboBox<>("Equipe");
      	
		// A non-master user with restricted team visibility sees only their own team, or an empty
		// list if they have none; everyone else gets all teams of the structure.
		if (hasPermission("EQUIPE_VISUALIZACAO_RESTRITA") && !isMaster() ) {
			if (getEu().getEquipe()!=null) {
				cbEquipe.setItems( getEu().getEquipe()); 
			}
		}else {
			cbEquipe.setItems( this.es.getEquipes(getEstrutura())); 	
		}
		
	 	cbEquipe.setItemLabelGenerator(Equipe::getNome);

	 	btnPesquisar = UIUtils.createSmallButton("Pesquisar",VaadinIcon.SEARCH,"");
		// The button stays disabled after a click until the caller enables it again, which blocks
		// a second search while one is running.
		btnPesquisar.setDisableOnClick(true);
		HorizontalContainer card = new HorizontalContainer();
		card.add( UIUtils.createHeader("Pesquisar"));
		// Components are added in display order, with the view selector placed after the search
		// button.
		card.add(dataInicial,dataFinal,cbPainel, cbUsuarioFilter, cbEquipe, cbSenhas, btnPesquisar,rbg);
		return card;
	}
}
