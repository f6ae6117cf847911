/*
 * Serves the "consulta-credito" route, where a logged-in user sees and manages their credit
 * balance, runs credit queries for one or more CPF/CNPJ values and browses their past queries.
 * Content is built on attach, and only if autenticado() is true. The balance field is shared: each
 * credit dialog's close listener, the balance button and a finished query all refresh it through
 * atualizarSaldo(). Past queries are shown in a read-only GridCrud. It is loaded lazily by page
 * and filtered by CPF/CNPJ, and each row's button builds a PDF report and offers a download link.
 */
package br.com.quabedex.app.features.serasa;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.creditos.CreditosCompraView;
import br.com.quabedex.app.features.creditos.CreditosExtratoView;
import br.com.quabedex.app.features.creditos.CreditosTransferView;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.serasa.model.Serasa;
import br.com.quabedex.app.features.serasa.report.SerasaReport;
import br.com.quabedex.app.features.serasa.service.SerasaService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;
import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "consulta-credito", layout = MainLayout.class)
@PageTitle("Consulta de crédito")
@PermitAll
public class SerasaView extends VerticalLayout implements SecurityContext {
	
	private static final long serialVersionUID = 1L;
  
  private final SerasaService serasaService;
  private final UsuarioService usuarioService;
  private final CreditosService creditosService;
 
  private final CreditosCompraView ccv;
  private final EstruturaUsuarioService eus;
  private final UsuarioHierarquiaService hierarquiaService;
  /**
   * Created in createContent(); atualizarSaldo() writes to it, so it must not run before the
   * content is built.
   */
  private TextField saldo;
  /**
   * Assigned in getGrid(). The query confirmation and the filter read it later, from listeners
   * that can only fire once the grid exists.
   */
  private GridCrud<Serasa> crud;

	@Autowired
	public SerasaView(EnriquecimentoService enriquecimentoService,
	    UsuarioService usuarioService,
	    CreditosService creditosService,
	    SerasaService serasaService,
	    EstruturaUsuarioService eus,
	    CreditosCompraView ccv,
	    UsuarioHierarquiaService hierarquiaService) {
	  
	  this.serasaService = serasaService;
	  this.hierarquiaService = hierarquiaService;
	  this.eus = eus;
	  this.ccv = ccv;
	  this.creditosService = creditosService;
	  this.usuarioService = usuarioService;
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Without authentication the view stays empty and only a "Sem permissão" notification is
		// shown.
		if(autenticado()) {
		  this.add(createContent());
		} else {
			UIUtils.showNotification("Sem permissão");
		}
	}
	
	/**
	 * Builds the balance bar, the query form and the history grid, then loads the current balance
	 * before returning.
	 */
	private Component createContent() {
    this.setSpacing(true);
    this.setPadding(true);
    
    this.saldo = new TextField("Seus créditos");
    this.saldo.setReadOnly(true);
    Button btnAtualizarSaldo = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Atualizar Saldo");
    btnAtualizarSaldo.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
      atualizarSaldo();
    });
    
    Button btnExtrato = UIUtils.createSmallButton("Extrato");
    btnExtrato.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
      // A new extract dialog is created on each click. Closing it also refreshes the balance, in
      // case it changed while the dialog was open.
      CreditosExtratoView cv = new CreditosExtratoView(this.creditosService);
      cv.create();
      cv.getCloseButton().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) close -> {
        cv.close();
        atualizarSaldo();
      });
    });
    
    Button btnComprarCreditos = UIUtils.createSmallButton("Comprar Créditos");
    btnComprarCreditos.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
      // The purchase view is a single injected instance, reused on every click and opened for the
      // current user's getEu().
      this.ccv.create(getEu());
      this.ccv.getCloseButton().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) close -> {
        this.ccv.close();
        atualizarSaldo();
      });
    });
    
    Button btnTransferir = UIUtils.createSmallButton("Transferir Créditos");
    btnTransferir.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
      CreditosTransferView ctv = new CreditosTransferView(
          getEu(),
          this.creditosService,
          this.eus,
          this.hierarquiaService);
      ctv.create();
      ctv.getCloseButton().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) close -> {
        ctv.close();
        atualizarSaldo();
      });
    });
    
    ListField txtCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "CPF/CNPJ");
    Checkbox cbProtesto = new Checkbox("Com Protesto");
    cbProtesto.setValue(true);
    Button btnConsultar = UIUtils.createSmallButton("Consultar");
    // The button is disabled on the client as soon as it is clicked, which blocks repeated clicks
    // during the round trip. The listener turns it back on at once, so it can be used again even
    // if validation fails.
    btnConsultar.setDisableOnClick(true);
    btnConsultar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
      btnConsultar.setEnabled(true);
      // A null value means no CPF/CNPJ was entered, so no dialog is opened.
      if(txtCnpj.getValue() == null) {
        UIUtils.showNotification("Informe pelo menos 1 CPF ou CNPJ");
        return;
      }
      
      ConfirmationDialog cd = new ConfirmationDialog(
          "Consulta de crédito",
          "Confirma a consulta de crédito " + (cbProtesto.getValue() ? " com protesto?" : " sem protesto?"));
      cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
        cd.close();
      });
      
      cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
        StringBuilder log = new StringBuilder();
        // Each document is queried separately, and an exception is caught per entry. One failure
        // is logged as "ERRO" and the rest of the list still runs. For example, two entries where
        // the second throws give one restriction line and one error line.
        for(String cnpj : txtCnpj.getValue()) {
          try {
            Serasa serasa = this.serasaService.executaConsulta(cnpj, cbProtesto.getValue(), getEu());
            log.append(cnpj).append(" ")
                .append(serasa.isTemRestricao() ? " COM RESTRIÇÃO ":" SEM RESTRIÇÃO ")
                .append("<BR>");
          } catch(Exception ex) {
            log.append(cnpj).append(" ERRO: ").append(ex.getMessage()).append("<BR>");
          }
        }
        UIUtils.showNotification(log.toString());
        // Reloads the history so the new queries appear, then refreshes the balance, since queries
        // can use up credits.
        this.crud.refreshGrid();
        cd.close();
        log = null;
        atualizarSaldo();
      });
      
    });
    
    VerticalLayout v = new VerticalLayout();
    v.add(UIUtils.createHeader("Consulta de Crédito"));
    v.add(new HorizontalLayout(this.saldo, btnAtualizarSaldo, btnExtrato, btnComprarCreditos, btnTransferir));
    v.add(new HorizontalLayout(txtCnpj, cbProtesto, btnConsultar));
    HorizontalLayout cg = new HorizontalLayout(getGrid());
    cg.setSizeFull();
    v.add(cg);
    UIUtils.setShadow(Shadow.S, v);
    
    // Fills the balance once on first display. This has to come after saldo is created above.
    atualizarSaldo();
    return v;
	}

	/**
	 * Builds the history grid with fixed columns, hides the add, update and delete buttons, and
	 * wires a lazy data provider scoped to getEu() and the filter text.
	 */
	private GridCrud<Serasa> getGrid() {
	  
	  this.crud = new GridCrud<>(Serasa.class);
	  this.crud.setWidthFull();
	  // Clears the columns Grid(Class) generated from the bean so only the columns defined below
	  // are shown.
	  this.crud.getGrid().setColumns();
	  this.crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<Serasa> & Serializable) p -> p.getCliente().getCpfCnpj())).setHeader("CPF/CNPJ").setFlexGrow(0).setWidth("180px");
	  this.crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<Serasa, Component> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getCliente().getNome()))).setHeader("Nome").setFlexGrow(0).setWidth("350px");
	  this.crud.getGrid().addColumn(new TextRenderer<Serasa>((ItemLabelGenerator<Serasa> & Serializable) p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setHeader("Data/Hora").setFlexGrow(0).setWidth("180px");
	  this.crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<Serasa, Component> & Serializable) p -> {
	    Button btn = UIUtils.createSmallButton("Abrir");
	    // The button is red when the query found a restriction and green otherwise, with white
	    // text in both cases.
	    if(p.isTemRestricao()) {
	      UIUtils.setBackgroundColor(Color.RED, btn);
	      UIUtils.setTextColor("#FFFFFF", btn);
	    } else {
	      UIUtils.setBackgroundColor(Color.GREEN, btn);
	      UIUtils.setTextColor("#FFFFFF", btn);
	    }
	    btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
	      // The report is built from the clicked row's Serasa object. A blank URL is treated as a
	      // failed PDF and stops here before any dialog is created.
	      SerasaReport report = new SerasaReport(p);
	      String url = report.getPDF();
	      if(url.isBlank()) {
	        UIUtils.showNotification("Erro ao criar PDF");
	        return;
	      }
	      try {
	        Dialog dialog = new Dialog();
	        Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
	        btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) close -> {
	          dialog.close();
	        });
	        Anchor anchor = new Anchor(url);
          // The download attribute makes the browser save the file behind the URL instead of
          // navigating to it.
          anchor.getElement().setAttribute("download", true);
          anchor.setTarget("_blank");
          anchor.setText("Abrir PDF");
          anchor.setTitle("Abrir PDF da consulta de crédito");
          anchor.setVisible(!url.isEmpty());
          VerticalContainer v = new VerticalContainer();
          v.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
          v.add(UIUtils.createHeader("Arquivo gerado com sucesso"));
          v.add(anchor, btnClose);
          dialog.add(v);
          dialog.open();
	      } catch(Exception ex) {
	        UIUtils.showNotification(ex.getMessage());
	      }
	    });
	    return btn;
	  })).setHeader("Restrição").setFlexGrow(0).setWidth("300px");
	  
	  TextField filter = new TextField();
    filter.setPlaceholder("Filtrar por cpf/cnpj");
    filter.setClearButtonVisible(true);
    // Any change in the filter text, including clearing it, reloads the grid, and the data
    // provider below then reads the new filter value.
    filter.addValueChangeListener(e -> this.crud.refreshGrid());
	  // The grid is read-only here; rows come only from queries run through the form above.
	  this.crud.getAddButton().setVisible(false);
	  this.crud.getUpdateButton().setVisible(false);
	  this.crud.getDeleteButton().setVisible(false);
	  this.crud.getCrudLayout().addFilterComponent(filter);
	  this.crud.setCrudListener(new LazyCrudListener<Serasa>() {
      private static final long serialVersionUID = 1L;
      public DataProvider<Serasa, Void> getDataProvider() {
        // Both callbacks use the same user and filter so the page contents and the total agree.
        // OffsetBasedPageRequest turns the grid's offset and limit into the page request, and the
        // long count is cast to int for the provider.
        return DataProvider.fromCallbacks(query -> serasaService.getByEstruturaUsuario(getEu(), filter.getValue(), new OffsetBasedPageRequest(query)).stream(), query -> (int) serasaService.countByEstruturaUsuario(getEu(), filter.getValue()));
      }
      // No-ops, since the buttons that would trigger them are hidden.
      @Override public Serasa add(Serasa item) { return null; }
      @Override public Serasa update(Serasa item) { return null; }
      @Override public void delete(Serasa item) { }
	  });
	  
	  return this.crud;
	}
	
	/**
	 * Reads the current user's credits and shows them with an "R$ " prefix. A null balance is
	 * shown as zero.
	 */
	private void atualizarSaldo() {
    BigDecimal saldoUsuario = this.usuarioService.getCreditos(getEu().getUsuario());
    if(saldoUsuario == null) saldoUsuario = BigDecimal.ZERO;
    // BigDecimal.toString keeps the stored scale, so 12.50 shows as "R$ 12.50" and a null balance
    // as "R$ 0".
    this.saldo.setValue("R$ " + saldoUsuario.toString());
  }

}
