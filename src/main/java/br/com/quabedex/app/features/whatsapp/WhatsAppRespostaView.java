/*
 * Maintains canned WhatsApp replies for the current estrutura, using a grid filtered by category
 * and a dialog that creates or edits one reply. On attach, the screen content is built only when
 * autenticado() is true. createContent wires up the category filter, the buttons and a lazily
 * loaded GridCrud, whose fetch and count callbacks both read the filter's current value. The
 * grid's built-in add and update buttons are hidden, so new and edited replies go through form,
 * which saves via the service and then refreshes the grid. Reply text is stored with emoji as HTML
 * decimal entities and converted back to unicode for display and editing.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppResposta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppRespostaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vdurmont.emoji.EmojiParser;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cadastro-respostas", layout = MainLayout.class)
@PageTitle("Cadastro de Respostas")
@RolesAllowed("ATENDIMENTO_RESPOSTA_VIEW")
public class WhatsAppRespostaView extends ViewFrame implements SecurityContext {
    private static final long serialVersionUID = 1L;

    /**
     * Single service instance shared by the grid callbacks, the filter options and the dialog.
     */
    private final WhatsAppRespostaService wars;
    /**
     * Assigned in createContent; the filter listener and the dialog's save both call refreshGrid
     * on it, so they depend on createContent having run first.
     */
    private GridCrud<WhatsAppResposta> crud;

    /**
     * Its value goes unchanged to both getRespostas and countRespostas, so it is null when no
     * category is chosen.
     */
    private ComboBox<WhatsAppRespostaCategoria> cbFiltroCategoria;

    @Autowired
    public WhatsAppRespostaView(WhatsAppRespostaService wars) {
        this.wars = wars;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Content is rebuilt on every attach, so each re-attach creates a fresh grid, filter and
        // buttons.
        if (autenticado()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private VerticalContainer createContent() {
        removeAll();
        VerticalContainer mainLayout = new VerticalContainer();

        cbFiltroCategoria = new ComboBox<>("Filtro Categoria");
        cbFiltroCategoria.setItemLabelGenerator(WhatsAppRespostaCategoria::getNome);
        cbFiltroCategoria.setItems(this.wars.getCategoria(getEstrutura()));
        // Refreshing makes the grid re-run the fetch and count callbacks, which pick up the newly
        // selected category.
        cbFiltroCategoria.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<WhatsAppRespostaCategoria>, WhatsAppRespostaCategoria>>) e -> {
            crud.refreshGrid();
        });


        Button bAdd = UIUtils.createSmallButton("Adicionar", VaadinIcon.PLUS);
        // Hiding the button is not the only guard, because the dialog's save checks the same
        // permission again.
        bAdd.setVisible(hasPermission("ATENDIMENTO_RESPOSTA_SAVE"));
        bAdd.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            form(new WhatsAppResposta());
        });

        Button bEdit = UIUtils.createSmallButton("Editar", VaadinIcon.PENCIL);
        bEdit.setVisible(hasPermission("ATENDIMENTO_RESPOSTA_SAVE"));
        bEdit.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            // Without this check, iterator().next() below would throw on an empty selection.
            if (crud.getGrid().getSelectedItems().isEmpty()) {
                showNotification("Selecione uma resposta para editar");
                return;
            }
            // The grid's own instance is passed, so form changes this object in place before
            // saving it.
            WhatsAppResposta r = crud.getGrid().getSelectedItems().iterator().next();
            form(r);
        });


        crud = new GridCrud<>(WhatsAppResposta.class);
        crud.getAddButton().setText("Adicionar");

        crud.getGrid().setColumns();
        // Each listed reply needs a category and an ordem, since getNome and toString are called
        // on them directly.
        crud.getGrid().addColumn(new ComponentRenderer<>(resposta -> UIUtils.createBreakWrapSpan(resposta.getWhatsappRespostaCategoria().getNome()))).setHeader("Categoria").setFlexGrow(0).setWidth("200px");
        // Stored text holds decimal entities, so "&#128512;" is turned back into 😀 before it is
        // shown.
        crud.getGrid().addColumn(new ComponentRenderer<>(resposta -> UIUtils.createBreakWrapSpan(EmojiParser.parseToUnicode(resposta.getResposta())))).setHeader("Repostas Prontas").setFlexGrow(0).setWidth("500px");
        crud.getGrid().addColumn(new TextRenderer<>(resposta -> resposta.getOrdem().toString())).setHeader("Ordem");

        crud.getCrudFormFactory().setVisibleProperties("");
        // Add and update happen in the custom dialog instead; delete stays on the grid for users
        // with the save permission.
        crud.getAddButton().setVisible(false);
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(hasPermission("ATENDIMENTO_RESPOSTA_SAVE"));
        crud.setCrudListener(new LazyCrudListener<WhatsAppResposta>() {
            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<WhatsAppResposta, Void> getDataProvider() {
                return DataProvider.fromCallbacks(
                        (CallbackDataProvider.FetchCallback<WhatsAppResposta, Void> & Serializable) query -> {
                            // OffsetBasedPageRequest turns the grid query's offset and limit into
                            // a page request. Fetch and count must apply the same estrutura and
                            // category, or the grid's row count would not match the rows it loads.
                            return WhatsAppRespostaView.this.wars.getRespostas(getEstrutura(), cbFiltroCategoria.getValue(), new OffsetBasedPageRequest(query)).stream();
                        },
                        (CallbackDataProvider.CountCallback<WhatsAppResposta, Void> & Serializable) query -> {
                            // The service count is narrowed to int, which is the type the count
                            // callback must return.
                            return (int) WhatsAppRespostaView.this.wars.countRespostas(getEstrutura(), cbFiltroCategoria.getValue());
                        });
            }

            @Override
            @HasPermissionMethod(value = "ATENDIMENTO_RESPOSTA_SAVE")
            public WhatsAppResposta add(WhatsAppResposta item) {
                // Emoji are saved as HTML decimal entities, the current estrutura is attached, and
                // a missing ordem defaults to 0.
                item.setResposta(EmojiParser.parseToHtmlDecimal(item.getResposta()));
                item.setEstrutura(getEstrutura());
                if (item.getOrdem() == null) {
                    item.setOrdem(0);
                }
                return WhatsAppRespostaView.this.wars.save(item);
            }

            @Override
            @HasPermissionMethod(value = "ATENDIMENTO_RESPOSTA_SAVE")
            public WhatsAppResposta update(WhatsAppResposta item) {
                // Unlike add, this keeps whatever estrutura the item already has.
                item.setResposta(EmojiParser.parseToHtmlDecimal(item.getResposta()));
                if (item.getOrdem() == null) {
                    item.setOrdem(0);
                }
                return WhatsAppRespostaView.this.wars.save(item);
            }

            @Override
            @HasPermissionMethod(value = "ATENDIMENTO_RESPOSTA_SAVE")
            public void delete(WhatsAppResposta item) {
                WhatsAppRespostaView.this.wars.delete(item);
            }
        });

        mainLayout.setHeight("100%");
        crud.setHeight("100%");
        mainLayout.add(new HorizontalContainer(bAdd, bEdit, cbFiltroCategoria), crud);

        return mainLayout;
    }

    private void form(WhatsAppResposta r) {
        Dialog dForm = new Dialog();
        dForm.setWidth("600px");
        dForm.setHeight("100%");

        TextArea ta = new TextArea("Resposta");
        ta.setHeight("200px");
        ta.setWidth("100%");
        // turns emoji aliases and HTML entities typed into the text into unicode characters
        ta.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextArea, String>>) e -> {
            // Setting the value inside its own listener fires another change only if the text
            // actually changed. Converting text that is already unicode returns the same string,
            // so the loop ends after one pass.
            ta.setValue(EmojiParser.parseToUnicode(ta.getValue()));
        });

        // Stored text contains entities; setting it runs the listener above, so the user edits
        // real emoji.
        if (r.getResposta() != null)
            ta.setValue(r.getResposta());

        // Starts at 0 for new replies; the field limits input to whole steps from 0 to 999, and
        // save also rejects null or negative values.
        NumberField ordem = new NumberField("Ordem");
        ordem.setValue(0d);
        ordem.setStep(1);
        ordem.setMin(0);
        ordem.setMax(999);

        if (r.getOrdem() != null)
            ordem.setValue(r.getOrdem().doubleValue());

        // Categories are fetched again each time the dialog opens, so ones added since the screen
        // was built appear here.
        ComboBox<WhatsAppRespostaCategoria> cbCategoria = new ComboBox<>("Categoria", this.wars.getCategoria(getEstrutura()));
        cbCategoria.setItemLabelGenerator(WhatsAppRespostaCategoria::getNome);
        cbCategoria.setWidth("200px");
        if (r.getWhatsappRespostaCategoria() != null)
            cbCategoria.setValue(r.getWhatsappRespostaCategoria());


        Button bFechar = UIUtils.createSmallButton("Fechar");
        bFechar.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            dForm.close();
        });

        Button bSalvar = UIUtils.createSmallButton("Salvar");
        bSalvar.setVisible(hasPermission("ATENDIMENTO_RESPOSTA_SAVE"));
        bSalvar.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            // Repeats the permission check even though the button is hidden without it.
            if (!hasPermission("ATENDIMENTO_RESPOSTA_SAVE")) {
                showNotification("Sem permissão");
                return;
            }

            if (cbCategoria.getValue() == null) {
                showNotification("Selecione uma categoria");
                return;
            }

            if (ta.getValue() == null || ta.getValue().isEmpty()) {
                showNotification("Informe uma resposta");
                return;
            }

            // Fractional values are later truncated by intValue, so 2.7 is saved as ordem 2.
            if (ordem.getValue() == null || ordem.getValue() < 0d) {
                showNotification("Informe uma ordem");
                return;
            }

            // Fields are written onto r itself; for a new reply this is where estrutura gets set.
            r.setEstrutura(getEstrutura());
            r.setOrdem(ordem.getValue().intValue());
            r.setResposta(EmojiParser.parseToHtmlDecimal(ta.getValue()));
            r.setWhatsappRespostaCategoria(cbCategoria.getValue());
            // Saving bypasses the crud listener, so the explicit refresh below is what makes the
            // change appear in the grid.
            this.wars.save(r);
            dForm.close();
            this.crud.refreshGrid();
        });

        dForm.add(new VerticalContainer(
                UIUtils.createHeader("Respostas"),
                cbCategoria,
                ta,
                ordem,
                new FooterContainer(bFechar, bSalvar)
        ));

        dForm.open();
    }
}
