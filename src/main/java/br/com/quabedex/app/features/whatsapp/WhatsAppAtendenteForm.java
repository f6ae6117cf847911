/*
 * Creates or edits one WhatsApp attendant record in a dialog. show rebuilds every field from the
 * given record, or from a fresh one with defaults, and the Inserir, Excluir and Salvar buttons
 * write the field values back through salvar, which persists them via the attendant service. The
 * selected teams are kept twice: as a comma-separated string on the record and as the equipeIds
 * set. After each save, povoar rebuilds that set and the grid from the string. show must run
 * before any button is used, because povoar is what first creates equipeIds.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSetoresService;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.TextRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype: whoever injects this form owns its own instance.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppAtendenteForm extends Dialog {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppAtendenteService waas;

	@Autowired
	private EstruturaUsuarioService eus;
	
	@Autowired
	private EquipeService equipeService;

	@Autowired
	private WhatsAppSetoresService whatsAppSetoresService;
	
	/**
	 * Team ids as strings, mirroring the record's comma-separated equipeIds; inserting a team
	 * twice leaves one entry, and the joined string follows the HashSet's iteration order, not
	 * insertion order.
	 */
	private Set<String>equipeIds;
	private WhatsAppAtendente wa;
	private Grid<Equipe> grid;
	private Checkbox cbAuto;
	private Checkbox cbAtivo;
	private Checkbox cbPrioritario;
	private ComboBox<HierarquiaDTO> cbUsuario;
	private ComboBox<WhatsAppSetores> cbSetores;
	
	/**
	 * Only delegates; the fields and wa stay in place after detaching, and the next show replaces
	 * them.
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
		
	}

	/**
	 * Clears any previous content so the same instance can be reopened. A null record means a new
	 * attendant, which starts offline, active, receiving automatically and not prioritário. eu's
	 * estrutura limits the users, setores and teams offered.
	 */
	public void show(WhatsAppAtendente waSelected, EstruturaUsuario eu) {
		this.removeAll();
		this.setWidth("600px");
		wa = waSelected;
		if (wa == null) {
			wa = new WhatsAppAtendente();
			wa.setOnline(Boolean.FALSE);
			wa.setAtivo(Boolean.TRUE);
			wa.setRecebeAutomatico(Boolean.TRUE);
			wa.setPrioritario(Boolean.FALSE);
		}
		List<HierarquiaDTO> hierarquia = eus.getAtivosByEstrutura(eu.getEstrutura());
		VerticalContainer main = new VerticalContainer();
		main.setWidthFull();
		main.setHeightFull();
		cbUsuario = new ComboBox<>("Usuário", hierarquia);
		cbUsuario.setItemLabelGenerator(HierarquiaDTO::getUsuarioELoginEEquipe);
		// Preselects the record's user by matching estruturaUsuario ids and locks the combo so an
		// existing attendant keeps its user; if no entry matches, the combo stays empty and
		// editable.
		if(wa.getEstruturaUsuario() != null){
			for(HierarquiaDTO h : hierarquia) {
				if(h.getEstruturaUsuarioId().equals(wa.getEstruturaUsuario().getId())) {
					cbUsuario.setValue(h);
					cbUsuario.setEnabled(false);
					break;
				}
			}
		}
		cbAuto = new Checkbox("Recebe Automatico", wa.getRecebeAutomatico());
		cbAtivo = new Checkbox("Ativo", wa.getAtivo());
		cbPrioritario = new Checkbox("Prioritário", wa.getPrioritario());
		cbSetores = new ComboBox<>("Setor", whatsAppSetoresService.getByEstrutura(eu.getEstrutura()));
		cbSetores.setItemLabelGenerator(WhatsAppSetores::getNome);
		if(wa.getWhatsappSetores() != null) {
			cbSetores.setValue(wa.getWhatsappSetores());
		}
		ComboBox<Equipe> cbEquipe = new ComboBox<>("Inserir Equipe", equipeService.getEquipes(eu.getEstrutura()));
		cbEquipe.setItemLabelGenerator(Equipe::getNome);
		grid = new Grid<>(Equipe.class);
		grid.setColumns();
		grid.addColumn(new TextRenderer<>(Equipe::getNome)).setHeader("Equipes Selecionadas");
		
		Button btnInsert = UIUtils.createSmallButton("Inserir");
		// Inserting a team saves the record at once, without waiting for Salvar. It adds the id to
		// the set, joins it (e.g. {"3","7"} becomes "3,7" or "7,3"), copies user and setor,
		// persists, then clears the combo and reloads from wa. A failed save only shows the
		// exception message, and povoar still runs.
		btnInsert.addClickListener(event ->{
			if(cbEquipe.getValue() == null){
				UIUtils.showNotification("Selecione uma equipe para Inserir");
				return;
			}
			if(cbUsuario.getValue() == null) {
				UIUtils.showNotification("Selecione um usuário para Inserir");
				return;
			}
			// Relies on equipeIds having been created by povoar during show.
			equipeIds.add(cbEquipe.getValue().getId().toString());
			wa.setEstruturaUsuario(eus.getById(cbUsuario.getValue().getEstruturaUsuarioId()));
			wa.setEquipeIds(StringUtils.join(equipeIds, ","));
			wa.setWhatsappSetores(cbSetores.getValue());
			
			try {
				wa = salvar();
			} catch (Exception ex) {
				UIUtils.showNotification(ex.getMessage());
			}
			cbEquipe.clear();
			povoar();
				
		});
		Button btnClose = UIUtils.createSmallButton("Fechar");
		btnClose.addClickListener(event ->{
			this.close();
		});
		Button btnDelete = UIUtils.createSmallButton("Excluir");
		// Removes only the first selected team's id, then saves and reloads. Removing the last
		// team joins an empty set to "", which povoar treats like having no teams.
		btnDelete.addClickListener(event ->{
			if(grid.getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione uma equipe para excluir");
				return;
			}
			equipeIds.remove(grid.getSelectedItems().iterator().next().getId().toString());
			wa.setEquipeIds(StringUtils.join(equipeIds, ","));
			wa = salvar();
			povoar();
		});
		
		Button btnSalvar = UIUtils.createSmallButton("Salvar");
		// Persists the checkboxes and setor, then closes; team changes were already saved by
		// Inserir and Excluir.
		btnSalvar.addClickListener(event ->{
			if(cbUsuario.getValue() == null) {
				UIUtils.showNotification("Selecione um usuário para salvar");
				return;
			}
			salvar();
			this.close();
		});
		main.add(UIUtils.createHeader("Cadastro Atendente"));
		main.add(cbUsuario, cbSetores, cbAuto, cbAtivo, cbPrioritario
				, new HorizontalContainer(cbEquipe,btnInsert), grid, new FooterContainer(btnClose, btnDelete, btnSalvar));
		this.add(main);
		povoar();
		this.open();
	}
	
	/**
	 * Copies the checkbox and setor values onto wa and returns what the service's save returns.
	 * For a record without an id it also takes the user from cbUsuario and forces online to false,
	 * so a user must be selected in that case.
	 */
	private WhatsAppAtendente salvar() {
		if(wa.getId() == null) {
			wa.setEstruturaUsuario(eus.getById(cbUsuario.getValue().getEstruturaUsuarioId()));
			wa.setOnline(Boolean.FALSE);
		}
		wa.setAtivo(cbAtivo.getValue());
		wa.setWhatsappSetores(cbSetores.getValue());
		wa.setPrioritario(cbPrioritario.getValue());
		wa.setRecebeAutomatico(cbAuto.getValue());
		return waas.save(wa);

	}
	
	/**
	 * Rebuilds grid and set from wa's stored string. Null or empty gives an empty set and grid;
	 * otherwise the service loads teams for the whole string and the set gets the split pieces,
	 * e.g. "3,7" yields {"3","7"}.
	 */
	private void povoar() {
		if(wa.getEquipeIds() == null || wa.getEquipeIds().isEmpty()) {
			equipeIds = new HashSet<>();
			grid.setItems(new ArrayList<>());
		}else{
			List<Equipe> equipes = equipeService.getByIds(wa.getEquipeIds());
			grid.setItems(equipes);
			equipeIds = new HashSet<>(Arrays.asList(wa.getEquipeIds().split(",")));
		}
	}

}
