/*
 * Edits one dashboard box in a dialog. create either takes the given box or builds a new one for
 * the estrutura, fills the option lists from the estrutura's default panel, and restores earlier
 * selections from the box's comma-separated id strings. The Salvar button checks the inputs and
 * then calls salvar, which writes the selections back as id strings and persists the box.
 * enableControl turns fields on or off by tipo. The fields are all assigned in create and read by
 * salvar and enableControl, so create must run before either of them.
 */
package br.com.quabedex.app.features.dashboard;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.service.ProducaoColunasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoLinhasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelBoxService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.spring.annotation.UIScope;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.vaadin.addons.tatu.ColorPicker;
import org.vaadin.addons.tatu.ColorPickerVariant;

/**
 * With UI scope there is one instance per Vaadin UI, so the same dialog object is reused each time
 * create is called.
 */
@Component
@UIScope
public class DashBoardBoxForm extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ProducaoColunasService producaoColunasService;
	@Autowired
	private ProducaoLinhasService producaoLinhasService;
	@Autowired
	private  ProducaoPainelService producaoPainelService;
	@Autowired
	private ProducaoPainelBoxService producaoPainelBoxService;
	@Autowired
	private  EquipeService equipeService;
	
	/**
	 * The box being edited is set in create, changed in place by salvar and then saved.
	 */
	private  ProducaoPainelBox box;
	private  MultiComboBox<ProducaoColunas> cbColunas;
	private  MultiComboBox<ProducaoLinhas> cbLinhas;
	private  MultiComboBox<Equipe> cbEquipe;
	private  TextField txtNome;
	private  NumberField posicao;
	private  ComboBox<DashBoardBoxTipoEnum> cbTipo;
	private  Checkbox cbNaoContemFilas;
	private  Checkbox cbNaoContemGrupos;
	private  Checkbox cbMostraValor;
	private  Checkbox cbMostraQuantidade;
	private  ColorPicker colorPicker;
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);

	}

	public void create(Estrutura estrutura, ProducaoPainelBox b) {

		// Because the instance is reused, this clears the components from the previous create
		// call; without it the forms would pile up in the dialog.
		this.removeAll();
		setCloseOnOutsideClick(false);
		setMinWidth("600px");

		this.box = b;

		// A null box means a new one, tied to the given estrutura before anything is filled in.
		if (box == null) {
			box = new ProducaoPainelBox();
			box.setEstrutura(estrutura);
		}

		// The Filas and Grupos options both come from this default panel of the estrutura.
		ProducaoPainel painel = producaoPainelService.getPadraoByEstrutura(estrutura);

		this.cbColunas = new MultiComboBox<>("Filas", producaoColunasService.getColunas(painel, "", null));
		this.cbColunas.setWidthFull();
		this.cbColunas.setItemLabelGenerator(ProducaoColunas::getNome);
		// Selections are stored as a comma-separated id string. For example "3,7" loads getById(3)
		// and getById(7), and a piece such as "x" throws NumberFormatException and is skipped.
		if (box.getFilas() != null && !box.getFilas().isEmpty()) {
			Set<ProducaoColunas> cols = new HashSet<>();
			for (String s : box.getFilas().split(",")) {
				try {
					cols.add(producaoColunasService.getById(Long.valueOf(s)));
				} catch (Exception e) {
					// ids that cannot be loaded are skipped
				}
			}

			this.cbColunas.setValue(cols);
		}

		this.cbNaoContemFilas = new Checkbox("Não Contem Filas");

		if (box.getNaoContemFilas() != null) {
			this.cbNaoContemFilas.setValue(box.getNaoContemFilas());
		}

		// Equipe options come from getEstrutura(), not from the estrutura argument.
		this.cbEquipe = new MultiComboBox<>("Equipe", equipeService.getEquipes(getEstrutura()));
		this.cbEquipe.setWidthFull();
		this.cbEquipe.setItemLabelGenerator(Equipe::getNome);

		if (box.getEquipes() != null && !box.getEquipes().isEmpty()) {
			Set<Equipe> equipes = new HashSet<>();
			for (String s : box.getEquipes().split(",")) {
				try {
					equipes.add(equipeService.getById(Long.valueOf(s)));
				} catch (Exception e) {
					// ids that cannot be loaded are skipped
				}
			}

			this.cbEquipe.setValue(equipes);
		}

		this.cbLinhas = new MultiComboBox<>("Grupos", producaoLinhasService.getLinhas(painel, "", null));
		this.cbLinhas.setWidthFull();
		this.cbLinhas.setItemLabelGenerator(ProducaoLinhas::getNome);

		if (box.getGrupos() != null && !box.getGrupos().isEmpty()) {
			Set<ProducaoLinhas> linhas = new HashSet<>();
			for (String s : box.getGrupos().split(",")) {
				try {
					linhas.add(producaoLinhasService.getById(Long.valueOf(s)));
				} catch (Exception e) {
					// ids that cannot be loaded are skipped
				}
			}

			this.cbLinhas.setValue(linhas);
		}

		this.cbNaoContemGrupos = new Checkbox("Não Contem Grupos");

		if (box.getNaoContemGrupos() != null)
			this.cbNaoContemGrupos.setValue(box.getNaoContemGrupos());

		
		this.cbMostraValor = new Checkbox("Mostrar Valor");
		
		if (box.getMostrarValor() != null)
			this.cbMostraValor.setValue(box.getMostrarValor());

		this.cbMostraQuantidade = new Checkbox("Mostrar Quantidade");
		
		if (box.getMostrarQuantidade() != null)
			this.cbMostraQuantidade.setValue(box.getMostrarQuantidade());

		this.txtNome = new TextField("Nome");
		this.txtNome.setWidthFull();

		if (box.getNome() != null) {
			this.txtNome.setValue(box.getNome());
		}

		this.posicao = new NumberField("Posição");
		this.posicao.setWidth("80px");

		if (box.getPosicao() != null) {
			// The position is stored as an integer but shown in a NumberField, which holds a
			// Double.
			this.posicao.setValue(box.getPosicao().doubleValue());
		}

		this.cbTipo = new ComboBox("Tipo", DashBoardBoxTipoEnum.values());
		this.cbTipo.setWidthFull();
		this.cbTipo.setItemLabelGenerator(Enum::name);
		// The listener is added before the value is set, so setting the first tipo below also runs
		// enableControl and sets the starting enabled states.
		this.cbTipo.addValueChangeListener(e -> enableControl());

		if (box.getTipo() != null) {
			this.cbTipo.setValue(box.getTipo());
		}else {
			this.cbTipo.setValue(DashBoardBoxTipoEnum.NORMAL);
		}

		colorPicker = new ColorPicker();
		colorPicker.setLabel("Cor de Fundo");
		colorPicker.addThemeVariants(ColorPickerVariant.COMPACT);

		if (box.getBackgroundColor() != null) {
			colorPicker.setValue(box.getBackgroundColor());
		} else {
			// A box with no stored colour starts with this light grey.
			colorPicker.setValue("#eaeaea");
		}

		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.addClickListener(e -> {
			close();
		});

		Button btnSalvar = UIUtils.createSmallButton("Salvar");
		btnSalvar.addClickListener(e -> {

			// The checks run in order, and the first one that fails shows a notice and returns,
			// leaving the dialog open and nothing saved.
			if (cbTipo.getValue() == null) {
				UIUtils.showNotification("Selecione um tipo");
				return;
			}

			// CABECALHO is the only tipo that may be saved with no grupos or filas.
			if (!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO) && cbLinhas.getValue().isEmpty()) {
				UIUtils.showNotification("Selecione Grupos");
				return;
			}

			if (!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO) && cbColunas.getValue().isEmpty()) {
				UIUtils.showNotification("Selecione Filas");
				return;
			}

			// TextField gives an empty string rather than null, so only an empty name is refused
			// and a blank of spaces passes.
			if (txtNome.getValue().isEmpty()) {
				UIUtils.showNotification("Informe um nome");
				return;
			}

			salvar();
		});

		HorizontalContainer posContainer = new HorizontalContainer(posicao, colorPicker);
		posContainer.setAlignItems(FlexComponent.Alignment.END);

		VerticalContainer main = new VerticalContainer();
		main.setSizeFull();
		main.add(UIUtils.createHeader("Cadastro BOX"));
		main.add(cbTipo, txtNome, posContainer,new HorizontalContainer(cbMostraValor,cbMostraQuantidade), cbEquipe,cbColunas, cbNaoContemFilas,cbLinhas, cbNaoContemGrupos);
		main.add(new FooterContainer(btnFechar, btnSalvar));

		add(main);
		open();
	}

	/**
	 * The position is checked here, after the button's checks. A value of 2.7 is saved as 2 by
	 * intValue.
	 */
	private void salvar() {

		if (posicao.getValue() == null) {
			UIUtils.showNotification("Informe uma posicao");
			return;
		}

		// The sets drop duplicate ids, but HashSet order is not fixed, so the joined string can
		// list ids in a different order than it was read.
		Set<String> filas = new HashSet<>();
		Set<String> grupos = new HashSet<>();
		Set<String> equipes = new HashSet<>();

		for (ProducaoColunas pc : cbColunas.getValue()) {
			filas.add(pc.getId().toString());
		}

		for (ProducaoLinhas pl : cbLinhas.getValue()) {
			grupos.add(pl.getId().toString());
		}

		for (Equipe e : cbEquipe.getValue()) {
			equipes.add(e.getId().toString());
		}

		box.setNome(txtNome.getValue());
		// An empty selection joins to "", which create treats as no selection through its isEmpty
		// check.
		box.setFilas(StringUtils.join(filas, ","));
		box.setGrupos(StringUtils.join(grupos, ","));
		box.setEquipes(StringUtils.join(equipes, ","));
		box.setPosicao(posicao.getValue().intValue());
		box.setTipo(cbTipo.getValue());
		box.setNaoContemFilas(cbNaoContemFilas.getValue());
		box.setNaoContemGrupos(cbNaoContemGrupos.getValue());
		box.setBackgroundColor(colorPicker.getValue());
		box.setMostrarValor(cbMostraValor.getValue());
		box.setMostrarQuantidade(cbMostraQuantidade.getValue());
		// The dialog closes only after save returns, so if save throws, the dialog stays open.
		producaoPainelBoxService.save(box);

		close();
	}
	
	
	/**
	 * The CABECALHO tipo disables every team, fila and grupo control and both display options.
	 */
	private void enableControl() {
		if (cbTipo.getValue() == null) return;
		
		cbEquipe.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO));
		cbLinhas.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO));
		cbColunas.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO));
		cbNaoContemFilas.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO));
		cbNaoContemGrupos.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO));
		// Mostrar Valor is also off for the two CONTAGEM types. Disabling a field does not clear
		// its value, and salvar still stores it.
		cbMostraValor.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO) && !cbTipo.getValue().equals(DashBoardBoxTipoEnum.CONTAGEM_CNPJ) && !cbTipo.getValue().equals(DashBoardBoxTipoEnum.CONTAGEM_CONSULTOR));
		cbMostraQuantidade.setEnabled(!cbTipo.getValue().equals(DashBoardBoxTipoEnum.CABECALHO));
	
	}

	
	
}
