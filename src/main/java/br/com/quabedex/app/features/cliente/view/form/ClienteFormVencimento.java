/*
 * Edits one client's billing due-date entries (ClienteVencimento) as rows of inputs. Each input
 * writes straight back into its entry through a value-change listener. The constructor builds a
 * header, an add button and one row per existing entry, and the add and delete buttons keep the
 * rows and the vencs set in step. validar then walks that same set and reports problems as text,
 * so callers read getVencs for the edited data and validar for its errors.
 */
package br.com.quabedex.app.features.cliente.view.form;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteVencimento;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("serial")
public class ClienteFormVencimento extends VerticalLayout implements SecurityContext{

	private static final long serialVersionUID = 1L;

	private Cliente cliente;
	/**
	 * Starts empty; when a client is given, create replaces it with whatever the client's
	 * getVencimentos returns, so later adds and deletes act on that set.
	 */
	private Set<ClienteVencimento> vencs = new HashSet<>();
	
	public ClienteFormVencimento(Cliente cliente) {
		super();
		this.cliente = cliente;
		create(cliente);
	}

	public Set<ClienteVencimento> getVencs() {
		return vencs;
	}

	private void create(Cliente cli){
		this.cliente = cli;
		
		removeAll();
		// The whole panel is disabled for a null client or for a client whose id is null.
		setEnabled(cliente != null ? (cliente.getId() != null) : false);
		
		add(new Hr());
		add(UIUtils.createHeader("Vencimento Faturas"));
		
		Button btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS,"Adicionar novo vencimento");
		// A new blank entry gets its row first and joins the set afterwards; it fails validar
		// until both dates and the day are filled.
		btnAdd.addClickListener(e -> {
			ClienteVencimento cv = new ClienteVencimento();
			createItem(cv);
			vencs.add(cv);
		});
		add(btnAdd);
		
		if(cliente != null) {
			vencs = cli.getVencimentos();
			
			for (ClienteVencimento venc : vencs) {
				createItem(venc);
			}
		}
	}
	
	public void createItem(ClienteVencimento cv) {
		TextField nome = new TextField("Identificador");
		DatePicker aPartir = new DatePicker();
		DatePicker ate = new DatePicker();
		NumberField dia = new NumberField("Dia Vencimento");
		
		
		if(cv.getNome() != null) {
			nome.setValue(cv.getNome());
		}
		nome.addValueChangeListener(e -> {
			cv.setNome(nome.getValue());
		});
		
		
		if(cv.getDia() != null) {
			dia.setValue(cv.getDia().doubleValue());
		}
		dia.addValueChangeListener(e -> {
			// NumberField yields a Double, which is truncated here, so 12.9 becomes 12; clearing
			// the field stores null.
			cv.setDia(dia.getValue() != null ? Integer.valueOf(dia.getValue().intValue()) : null);
		});
		
		aPartir.setLabel("A partir de");
		aPartir.setLocale(UIUtils.getLocale());
		if(cv.getApartir() != null) {
			aPartir.setValue(cv.getApartir());
		}
		aPartir.addValueChangeListener(e -> {
			cv.setApartir(aPartir.getValue());
		});
		
		ate.setLabel("Enviar At\u00E9");
		ate.setLocale(UIUtils.getLocale());
		if(cv.getAte() != null) {
			ate.setValue(cv.getAte());
		}
		ate.addValueChangeListener(e -> {
			cv.setAte(ate.getValue());
		});
		
		Button btnDel = UIUtils.createSmallButton(VaadinIcon.TRASH, "Deletar");
		
		HorizontalContainer hc = new HorizontalContainer(nome,dia,aPartir,ate,btnDel);
		
		// Removes both the row and the entry, so a deleted entry is no longer returned by getVencs
		// or checked by validar.
		btnDel.addClickListener(e -> {
			remove(hc);
			vencs.remove(cv);
		});
		
		add(hc);
	}

	/**
	 * Returns an empty string when every entry passes. Otherwise it returns one newline-terminated
	 * message per problem per entry, so two entries without an end date yield that line twice.
	 */
	public String validar() {
		String s = "";
		
		Set<ClienteVencimento> vencimentos = getVencs();
		
		for (ClienteVencimento vencimento : vencimentos) {
			if(vencimento.getAte() == null) {
				s += "Enviar At\u00e9 \u00e9 obrigat\u00f3rio\n";
			}
			
			if(vencimento.getApartir() == null) {
				s += "A partir de \u00e9 obrigat\u00f3rio\n";
			}
			
			// Accepts 1 through 30 inclusive; 31 is rejected along with null, 0 and negatives.
			if(vencimento.getDia() == null || vencimento.getDia() <= 0 || vencimento.getDia() > 30 ) {
				s += "Dia \u00e9 obrigat\u00f3rio e deve estar entre 1 e 30\n";
			}
			
			// Checked only when both dates exist, so a missing date is reported once and not also
			// as an ordering error; equal dates pass.
			if(vencimento.getAte() != null && vencimento.getApartir() != null && vencimento.getAte().isBefore(vencimento.getApartir())) {
				s += "Enviar at\u00e9 deve ser posterior de A partir\n";
			}
		}
		return s;
	}
}
