/*
 * Builds a Vaadin page where master users list, filter, create, edit, delete and export order
 * stages (PedidoEtapa) of the current structure. The content is built on attach, and only when the
 * user is both authenticated and master. A name field and four radio groups feed the same filter
 * arguments to PedidoEtapaService for the paged fetch, the count and the unpaged export. Every
 * change to one of them refreshes the grid, which re-runs both callbacks. Origin and type form
 * fields are combo boxes, and adding a stage stamps the current structure before saving.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.List;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.crudui.form.FieldProvider;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "atividade-etapas", layout = MainLayout.class)
@PageTitle("Etapa das atividades")
@RolesAllowed({ "MASTER" })
public class PedidoEtapaView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;

    // Stage service used for filtering, counting, exporting, saving and deleting.
    private final PedidoEtapaService pes;
    // Origin service, used only to fill the origin combo box in the form.
    private final PedidoOrigemService pos;

    public PedidoEtapaView(PedidoEtapaService pes, PedidoOrigemService pos) {
        this.pes = pes;
        this.pos = pos;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Each attach calls createContent again, so a fresh grid with default filter values
        // replaces the previous one. If either check fails, no content is set and only the
        // notification is shown.
        if (autenticado() && isMaster()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private Component createContent() {

        // The grid and form are generated from PedidoEtapa's bean properties. The columns and form
        // fields are then narrowed below.
        GridCrud<PedidoEtapa> crud = new GridCrud(PedidoEtapa.class);

        RadioButtonGroup<PedidoTipoEnum> rbTipo = new RadioButtonGroup();
        rbTipo.setItems(PedidoTipoEnum.values());
        // A default selection keeps getValue non-null for the filter arguments built from this
        // group.
        rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
        // refreshGrid makes the grid call the count and fetch callbacks again, which read the
        // radio groups' current values at that moment.
        rbTipo.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            crud.refreshGrid();
        });
        UIUtils.setFontSize(FontSize.XXS, rbTipo);

        TextField filterName = new TextField();
        filterName.setPlaceholder("Filtrar por nome");
        filterName.setClearButtonVisible(true);

        RadioButtonGroup<String> rbAtivo = new RadioButtonGroup();
        rbAtivo.setItems("Ativo", "Inativo");
        // Starting with "Ativo" selected means the grid first shows only active stages, and
        // getValue is never null for the equals call.
        rbAtivo.setValue("Ativo");
        // Labels are turned into booleans by an exact equals against "Ativo", so selecting
        // "Inativo" passes false. Renaming an item without changing the comparisons would silently
        // change the filter.
        rbAtivo.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            crud.refreshGrid();
        });

        RadioButtonGroup<String> rbSincronizavel = new RadioButtonGroup();
        rbSincronizavel.setItems("Sincronizavel", "Estatico");
        // As with the status group, the boolean comes from an exact match on "Sincronizavel", so
        // "Estatico" maps to false.
        rbSincronizavel.setValue("Sincronizavel");
        rbSincronizavel.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            crud.refreshGrid();
        });

        RadioButtonGroup<String> rbEditavel = new RadioButtonGroup();
        rbEditavel.setItems("Editavel", "Não Editavel");
        // The boolean comes from an exact match on "Editavel", so "Não Editavel" maps to false.
        rbEditavel.setValue("Editavel");
        rbEditavel.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            crud.refreshGrid();
        });

        Button btnExport = UIUtils.createSmallButton(VaadinIcon.TABLE, "Exportar");
        btnExport.addClickListener((ComponentEventListener & Serializable) l -> {

            // exports every matching row (no paging) to a spreadsheet
            List<PedidoEtapa> etapas = pes.filter(getEstrutura(), filterName.getValue(), rbTipo.getValue(),
                    rbAtivo.getValue().equals("Ativo"), rbSincronizavel.getValue().equals("Sincronizavel"),
                    rbEditavel.getValue().equals("Editavel"), null);

            // The string returned by exportar is passed straight to the download dialog together
            // with the file name.
            String hash = pes.exportar(getEu(), etapas);

            DownloadDialog dd = new DownloadDialog();
            dd.open(hash, "Etapa.xlsx", true);
        });

        crud.getCrudLayout()
                .addToolbarComponent(new HorizontalContainer(btnExport, filterName, rbTipo, rbAtivo, rbSincronizavel, rbEditavel));

        crud.getAddButton().setText("Adicionar");
        crud.getGrid().setColumns();
        crud.getGrid().addColumn("nome").setFlexGrow(0).setWidth("380px");
        crud.getGrid().addColumn(new TextRenderer((ItemLabelGenerator & Serializable) p -> {
            return ((PedidoEtapa) p).isAtivo() ? "ATIVO" : "INATIVO";
        })).setHeader("Status").setFlexGrow(0).setWidth("130px");
        crud.getGrid().addColumn(new TextRenderer((ItemLabelGenerator & Serializable) p -> {
            return ((PedidoEtapa) p).isSincronizavel() ? "SINCRONIZAVEL" : "ESTATICO";
        })).setHeader("Sincronia").setFlexGrow(0).setWidth("160px");
        crud.getGrid().addColumn(new TextRenderer((ItemLabelGenerator & Serializable) p -> {
            return ((PedidoEtapa) p).isEditavel() ? "SIM" : "NÃO";
        })).setHeader("Editável").setFlexGrow(0).setWidth("160px");
        crud.getGrid().addColumn(new TextRenderer((ItemLabelGenerator & Serializable) p -> {
            // Each row must have an origin, because the name is read without a null check.
            return ((PedidoEtapa) p).getPedidoOrigem().getNome();
        })).setHeader("Origem").setFlexGrow(0).setWidth("180px");
        crud.getGrid().addColumn(new TextRenderer((ItemLabelGenerator & Serializable) p -> {
            PedidoEtapa pe = (PedidoEtapa) p;
            // The flag is a nullable Boolean. Null is caught first and shown as a negative label
            // instead of being unboxed, which would throw.
            return pe.getAtualizaDataReferencia() == null ? "NAO" : pe.getAtualizaDataReferencia() ? "SIM" : "NÃO";
        })).setHeader("Atualiza Data Ref").setFlexGrow(0).setWidth("180px");
        crud.getGrid().addColumn(new TextRenderer((ItemLabelGenerator & Serializable) p -> {
            return ((PedidoEtapa) p).getPedidoTipo().name();
        })).setHeader("Tipo").setFlexGrow(0).setWidth("150px");
        // The raw property value is shown. The header comes from the property name.
        crud.getGrid().addColumn("slaHoras").setFlexGrow(0).setWidth("120px");
        crud.getGrid().setColumnReorderingAllowed(true);
        crud.getCrudFormFactory().setUseBeanValidation(true);
        // The create form shows these properties.
        crud.getCrudFormFactory().setVisibleProperties("nome", "descricao", "ativo", "editavel", "pedidoOrigem", "slaHoras", "sincronizavel", "pedidoTipo", "obrigaTagRetornoFuturo", "atualizaDataReferencia");
        // The update form is given the same list explicitly, so both operations show identical
        // fields.
        crud.getCrudFormFactory().setVisibleProperties(CrudOperation.UPDATE, "nome", "descricao", "ativo", "editavel", "pedidoOrigem", "slaHoras", "sincronizavel", "pedidoTipo", "obrigaTagRetornoFuturo", "atualizaDataReferencia");
        crud.getCrudFormFactory().setFieldProvider("pedidoOrigem", (FieldProvider & Serializable) () -> {
            // Origins are limited to the current structure's type. They are loaded each time the
            // form field is built, not once per page.
            ComboBox<PedidoOrigem> cb = new ComboBox<>("Origem", pos.getByEstruturaTipo(getEstrutura().getEstruturaTipo()));
            cb.setItemLabelGenerator(PedidoOrigem::getNome);
            return cb;
        });
        crud.getCrudFormFactory().setFieldProvider("pedidoTipo", (FieldProvider & Serializable) () -> {
            ComboBox<PedidoTipoEnum> cb = new ComboBox<>("Tipo", PedidoTipoEnum.values());
            // Items are labelled by the constant's name(), matching the grid's Tipo column.
            cb.setItemLabelGenerator(Enum<PedidoTipoEnum>::name);
            return cb;
        });

        // Buttons are hidden according to the user's permissions. The listener methods below also
        // carry the matching HasPermissionMethod annotations.
        crud.getAddButton().setVisible(hasPermission("ATIVIDADE_ETAPA_SAVE"));
        crud.getUpdateButton().setVisible(hasPermission("ATIVIDADE_ETAPA_SAVE"));
        crud.getDeleteButton().setVisible(hasPermission("ATIVIDADE_ETAPA_DELETE"));

        crud.setCrudListener(new LazyCrudListener<PedidoEtapa>() {
            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<PedidoEtapa, Void> getDataProvider() {
                // The fetch and count callbacks must pass identical filter arguments, or the
                // grid's reported size would not match the rows it can load.
                // OffsetBasedPageRequest turns the query's offset and limit into the page request.
                return DataProvider.fromCallbacks((CallbackDataProvider.FetchCallback<PedidoEtapa, Void> & Serializable) query -> {
                    return pes.filter(getEstrutura(), filterName.getValue(), rbTipo.getValue(), rbAtivo.getValue().equals("Ativo"), rbSincronizavel.getValue().equals("Sincronizavel"), rbEditavel.getValue().equals("Editavel"), new OffsetBasedPageRequest(query)).stream();
                }, (CallbackDataProvider.CountCallback & Serializable) query -> {
                    // The service count is narrowed to int, as the CountCallback requires.
                    return (int) pes.count(getEstrutura(), filterName.getValue(), rbTipo.getValue(), rbAtivo.getValue().equals("Ativo"), rbSincronizavel.getValue().equals("Sincronizavel"), rbEditavel.getValue().equals("Editavel"));
                });
            }
            @Override
            @HasPermissionMethod("ATIVIDADE_ETAPA_SAVE")
            public PedidoEtapa add(PedidoEtapa pe) {
                // The form has no structure field, so a new stage is tied to the session's
                // structure here. Update leaves the stage's existing structure as it is.
                pe.setEstrutura(getEstrutura());
                return pes.save(pe);
            }
            @Override
            @HasPermissionMethod("ATIVIDADE_ETAPA_SAVE")
            public PedidoEtapa update(PedidoEtapa pe) {
                // The same save call serves both add and update. The difference lies only in the
                // structure assignment done by add.
                return pes.save(pe);
            }
            @Override
            @HasPermissionMethod("ATIVIDADE_ETAPA_DELETE")
            public void delete(PedidoEtapa pe) {
                pes.delete(pe);
            }
        });
        // The name filter refreshes the grid whenever the field's value changes, just like the
        // radio groups.
        filterName.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            crud.refreshGrid();
        });
        return crud;
    }
}
