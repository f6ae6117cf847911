/*
 * Shows an admin screen that lists Estrutura records in a lazily loaded grid and offers actions to
 * add or edit a record in a form dialog, toggle its active status, and change its domain. The
 * content is built on each attach, and only for an authenticated master user. createCrud sets up
 * the filter fields, the toolbar, the columns and a data provider that reads both filters on every
 * fetch and count. openForm and changeName both use the crud field that createCrud assigns, so
 * they only work once the content has been built; each action refreshes the grid or the affected
 * row when it finishes.
 */
package br.com.quabedex.app.features.estrutura.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.Horizontal;
import br.com.quabedex.app.features.layout.size.Top;
import br.com.quabedex.app.features.layout.util.BoxSizing;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "estrutura", layout = MainLayout.class)
@PageTitle("Estrutura")
@RolesAllowed({"MASTER"})
public class EstruturaView 
extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    // Service that runs the paged filtered query, the count, the status toggle and the domain
    // change.
    private final EstruturaService es;
    private final EstruturaFormView estruturaFormView;
    // Assigned in createCrud and stays null until onAttach builds the content; the button handlers
    // and openForm read it later.
    private GridCrud<Estrutura> crud;
    
    @Autowired
    public EstruturaView(
            EstruturaService es, 
            EstruturaUsuarioService eus,
            EstruturaFormView estruturaFormView
    ) {
        // The EstruturaUsuarioService parameter is not kept in a field.
        this.es = es;
        this.estruturaFormView = estruturaFormView;
    }
    
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The content is created here rather than in the constructor, so a new grid and new
        // filters are built on every attach after the security check.
        super.onAttach(attachEvent);
        if(autenticado() && isMaster()) {
            setViewContent(createContent());
        }else{
            showNotification("Sem permissão");
        }
    }
  
    private Component createContent() {
        // Wraps the grid in a full-height border-box layout so the responsive padding is included
        // in its height.
        FlexBoxLayout content = new FlexBoxLayout(createCrud());
        content.setBoxSizing(BoxSizing.BORDER_BOX);
        content.setHeightFull();
        content.setPadding(Horizontal.RESPONSIVE_X , Top.RESPONSIVE_X);
        return content;
    }
    
    private Component createCrud() {
        TextField filterName = new TextField();
        filterName.setPlaceholder("Filtrar por nome");
        filterName.setClearButtonVisible(true);
        TextField filterCnpj = new TextField();
        filterCnpj.setPlaceholder("Filtrar por CPF-CNPJ");
        filterCnpj.setClearButtonVisible(true);
        // os filtros sao exclusivos: preencher um limpa o outro
        filterName.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) e -> {
            // Only edits made by the user clear the other filter. Clearing filterCnpj with
            // setValue fires that field's own listener as a server-side event; without this check
            // it would clear filterName, which the user has just typed in.
            if(e.isFromClient()) {
                filterCnpj.setValue("");
            }
        });
        filterCnpj.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) e -> {
            if(e.isFromClient()) {
                filterName.setValue("");
            }
        });
        // <inicio crud>
        crud = new GridCrud<>(Estrutura.class);
        // <botoes gerais>
        Button btnChangeName = UIUtils.createSmallButton("Alterar Dominio", VaadinIcon.EXCHANGE);
        // Opens the domain dialog, which itself checks that exactly one row is selected.
        btnChangeName.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            changeName();
        });
        Button btnRefresh = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
        btnRefresh.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            // The data provider reads the filter fields only when the grid fetches, so typing
            // alone does not requery; the search runs when this refresh is clicked.
            crud.refreshGrid();
        });
        Button btnAdicionar = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar Estrutura");
        btnAdicionar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            openForm(new Estrutura());
        });
        Button btnUpdate = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Alterar Estrutura");
        btnUpdate.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            // An empty selection stops here; otherwise the first selected item from the iterator
            // is edited.
            if(crud.getGrid().getSelectedItems().size() <= 0) {
                showNotification("Selecione uma estrutura para alterar");
                return;
            }
            openForm(crud.getGrid().getSelectedItems().iterator().next());
        });
        // </botoes gerais>
        // <barra ferramentas>
        crud.getCrudLayout().addToolbarComponent(
                new HorizontalContainer(
                        btnChangeName, filterName, filterCnpj,
                        btnRefresh, btnAdicionar, btnUpdate
                )
        );
        // <colunas grides>
        // - remove as colunas padrao
        crud.getGrid().setColumns();
        // botao status
        crud.getGrid().addColumn(new ComponentRenderer<Button, Estrutura>((SerializableFunction<Estrutura, Button> & Serializable) p -> {
            // The icon and tooltip show isAtivo as it was when the row was rendered: a green
            // smiley when active, a red frown when inactive.
            Button btn;
            if(p.isAtivo()) {
                Icon icon = new Icon(VaadinIcon.SMILEY_O);
                icon.setColor(Color.GREEN.getValue());
                btn = new Button(icon);
                btn.getElement().setProperty("title", "ATIVO, clique para Desativar");
            } else {
                Icon icon = new Icon(VaadinIcon.FROWN_O);
                icon.setColor(Color.RED.getValue());
                btn = new Button(icon);
                btn.getElement().setProperty("title", "INATIVO, clique para Ativar");
            }
            btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                // The message is built when the button is clicked, so an active row asks to
                // inactivate and an inactive row asks to activate.
                ConfirmationDialog cd = new ConfirmationDialog("Mudar status", 
                    "Esta estrutura está <B>" + (p.isAtivo() ? "ATIVA" : "INATIVA") + "</B>" +
                    "<BR>Deseja <B>" + (p.isAtivo() ? "INATIVAR?" : "ATIVAR?</B>")
                );
                cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
                    cd.close();
                });
                cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
                    // After the service call the whole grid is refreshed so this renderer runs
                    // again and draws the icon for the new status.
                    es.changeStatus(p);
                    crud.refreshGrid();
                    cd.close();
                });
            });
            return btn;
        })).setFlexGrow(0).setWidth("60px");
        // texto do status
        crud.getGrid().addColumn(new TextRenderer<Estrutura>((ItemLabelGenerator<Estrutura> & Serializable) p -> {
            // Text version of the same flag, in a fixed 90px column next to the button.
            return p.isAtivo() ? "Ativo" : "Inativo";
        })).setHeader("Status").setFlexGrow(0).setWidth("90px");
        // ID
        crud.getGrid().addColumn("id").setFlexGrow(0).setWidth("80px");
        // texto nome
        crud.getGrid().addColumn(new ComponentRenderer<Span, Estrutura>((SerializableFunction<Estrutura, Span> & Serializable) p -> {
            // Wrapping span so long names break inside the fixed 200px width instead of being cut
            // off.
            return UIUtils.createBreakWrapSpan(p.getNome());
        })).setHeader("Nome").setFlexGrow(0).setWidth("200px");
        // texto cpf-cnpj
        crud.getGrid().addColumn("cpfCnpj").setWidth("180px").setFlexGrow(0);
        // texto tipo
        crud.getGrid().addColumn(new TextRenderer<Estrutura>((ItemLabelGenerator<Estrutura> & Serializable) p -> {
            // Reads the name through getEstruturaTipo, so each row is expected to have a type set.
            return p.getEstruturaTipo().getNome();
        })).setHeader("Estrutura Tipo").setFlexGrow(0).setWidth("150px");
        // texto razao social
        crud.getGrid().addColumn(new ComponentRenderer<Span, Estrutura>((SerializableFunction<Estrutura, Span> & Serializable) p -> {
            return UIUtils.createBreakWrapSpan(p.getRazaoSocial());
        })).setHeader("Razao Social").setFlexGrow(0).setWidth("250px");
        // </colunas grides>
        // <form>
        // - nenhuma propriedade visivel no form padrao
        crud.getCrudFormFactory().setVisibleProperties();
        // </form>
        // <remover botoes crud>
        crud.getAddButton().setVisible(false);
        // The built-in add, update and delete buttons are hidden; the toolbar buttons and openForm
        // take their place.
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(false);
        // </remover botoes crud>
        // <listener crud>
        
        crud.setCrudListener(new LazyCrudListener<Estrutura>() {
            private static final long serialVersionUID = 1L;            
            // Both callbacks read the current filter values each time they are called, so the
            // count and the rows always use the same filters. The fetch turns the grid's offset
            // and limit into an OffsetBasedPageRequest: a request for offset 50 and limit 50 asks
            // the service for that 50-row window. The count is cast from the service result to
            // int.
            public DataProvider<Estrutura, Void> getDataProvider() {
                return DataProvider.fromCallbacks(
                        (CallbackDataProvider.FetchCallback<Estrutura, Void> & Serializable) query -> {
                            return es
                                .get(filterName.getValue(), filterCnpj.getValue(), new OffsetBasedPageRequest(query))
                                .stream();

                        }, (CallbackDataProvider.CountCallback<Estrutura, Void> & Serializable) query -> {
                            return (int) es.count(filterName.getValue(), filterCnpj.getValue());
                        }
                );
            }
            // - add
            @Override
            @HasPermissionMethod("ESTRUTURA_SAVE")
            public Estrutura add(Estrutura e) {
                // The default add button that would call this is hidden above; new records go
                // through btnAdicionar and openForm.
                return null;
            }
            // -update
            @Override
            @HasPermissionMethod("ESTRUTURA_SAVE")
            public Estrutura update(Estrutura e) {
                // Same as add: editing goes through btnUpdate and openForm, because the default
                // update button is hidden.
                return null;
            }
            // - delete
            @Override
            public void delete(Estrutura e) {
            }
        });
        // </listener crud>
        // </fim crud>
        return crud;
    }
    
    // The form view is one injected instance that is reused, so each call adds a listener. The
    // listener refreshes the grid when the dialog closes and then unregisters itself, so it runs
    // once and listeners do not build up across openings.
    private void openForm(Estrutura e) {
        estruturaFormView.create(e);
        estruturaFormView.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) event ->{
            if(!event.isOpened()) {
                crud.refreshGrid();
                event.unregisterListener();
            }
        });
    }
    
    private void changeName() {
        // Unlike btnUpdate, this needs exactly one selected item; none selected, or more than one,
        // shows the notification.
        if(crud.getGrid().getSelectedItems().size() != 1) {
            showNotification("Selecione um item para alterar o dominio");
            return;
        }
        // A new dialog and text field are made on each call, so the domain field always starts
        // empty.
        Dialog dialog = new Dialog();
        TextField newName = new TextField("Novo Dominio");
        // <footer>
        Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
        close.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            dialog.close();
        });
        Button change = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK);
        change.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            // Blank input is refused before the confirmation dialog opens.
            if(newName.isEmpty()) {
                showNotification("Informe o dominio");
                return;
            }
            ConfirmationDialog cd = new ConfirmationDialog("Alterar Dominio", "Tem certeza que deseja alterar o dominio?");
            cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
                cd.close();
            });
            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
                try {
                    // The selection is read when the user confirms, not when the dialog opened.
                    // refreshItem redraws only the row for the entity the service returns, so the
                    // current filters and page stay in place.
                    Estrutura estrutura = es.changeName(crud.getGrid().getSelectedItems().iterator().next(), newName.getValue());
                    crud.getGrid().getDataProvider().refreshItem(estrutura);
                    showNotification("Alterado com sucesso");
                    dialog.close();
                }catch (Exception ex) {
                    // On failure the service's message is shown and the domain dialog stays open
                    // so the user can retry; the confirmation dialog closes either way.
                    showNotification("Problemas: " + ex.getMessage());
                }
                cd.close();
            });
        });
        // </footer>
        dialog.add(new VerticalContainer(newName, new FooterContainer(close, change)));
        // Opened only after the footer handlers are wired and the content is added.
        dialog.open();
    }
}
