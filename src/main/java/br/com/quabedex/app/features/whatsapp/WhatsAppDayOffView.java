/*
 * Shows a grid of day-off dates for the WhatsApp account of the current user's structure, and lets
 * the user add, edit and delete them. Once the view is attached and the user is authenticated,
 * createContent picks an account for the structure and wraps the GridCrud built by getGrid. The
 * grid loads its rows lazily through the day-off service, filtered by getEstrutura(). The crud
 * listener checks each new or edited date against that same structure before saving. The account
 * chosen in createContent is the one attached to added entries, so content is built before any add
 * can happen.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppDayOff;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppDayOffService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "whatsapp-day-off", layout = MainLayout.class)
@PageTitle("WhatsApp Day Off")
@RolesAllowed("ATENDIMENTO_DAY_OFF_VIEW")
public class WhatsAppDayOffView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final WhatsAppDayOffService service;
    private final WhatsAppContaService whatsappContaService;
    /**
     * Set in createContent to the first account found for the structure; it stays null when the
     * structure has none, and add then attaches whatever it holds.
     */
    private WhatsAppConta whatsAppConta;

    @Autowired
    public WhatsAppDayOffView(WhatsAppDayOffService service, WhatsAppService whatsappService, WhatsAppContaService whatsappContaService) {
        this.service = service;
        this.whatsappContaService = whatsappContaService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Content is set only for an authenticated user; otherwise only a notification is shown.
        if (autenticado()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private VerticalContainer createContent() {
        // Only the first account returned is used; any further accounts of the same structure are
        // ignored here.
        List<WhatsAppConta> lwc = whatsappContaService.getContaByEstruturaAtendimento(getEstrutura());
        if (!lwc.isEmpty()) {
            whatsAppConta = lwc.get(0);
        } else {
            showNotification("Não há conta de whatsapp Business criada nesta estrutura");
        }
        // The grid is built even when no account exists, so existing day-offs still list.
        return new VerticalContainer(getGrid());
    }

    @SuppressWarnings("unchecked")
    private GridCrud<WhatsAppDayOff> getGrid() {
        GridCrud<WhatsAppDayOff> crud = new GridCrud<>(WhatsAppDayOff.class);
        // Calling setColumns with no names drops the columns generated from the bean, leaving only
        // the two rendered columns added below.
        crud.getGrid().setColumns();
        // The intersection cast makes the lambda Serializable, so the renderer can be kept in a
        // serialized session; dates render in the DATE_BR pattern.
        crud.getGrid().addColumn(new ComponentRenderer<Span, WhatsAppDayOff>((SerializableFunction<WhatsAppDayOff, Span> & Serializable) item -> UIUtils.createBreakWrapSpan(item.getData().format(FormatDate.DATE_BR.toDTF()))))
                .setHeader("Data")
                .setFlexGrow(0)
                .setWidth("200px");
        crud.getGrid().addColumn(new ComponentRenderer<Span, WhatsAppDayOff>((SerializableFunction<WhatsAppDayOff, Span> & Serializable) item -> UIUtils.createBreakWrapSpan(item.getMensagem())))
                .setHeader("Mensagem")
                .setFlexGrow(0)
                .setWidth("350px");

        crud.getCrudFormFactory().setUseBeanValidation(true);
        // The form shows only data and mensagem, so the user can't edit the account or the id.
        crud.getCrudFormFactory().setVisibleProperties("data", "mensagem");
        crud.setCrudListener(new LazyCrudListener<WhatsAppDayOff>() {
            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<WhatsAppDayOff, Void> getDataProvider() {
                // Fetch and count both filter by the current structure; the page request is built
                // from the grid query's offset and limit, and the long count is narrowed to int
                // for the provider.
                return DataProvider.fromCallbacks(
                        (CallbackDataProvider.FetchCallback<WhatsAppDayOff, Void> & Serializable) query -> WhatsAppDayOffView.this.service.getDayOff(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
                        (CallbackDataProvider.CountCallback<WhatsAppDayOff, Void> & Serializable) query -> (int) WhatsAppDayOffView.this.service.countDayOff(getEstrutura()));
            }

            @Override
            public WhatsAppDayOff add(WhatsAppDayOff item) {

                //Validar existencia desta data
                WhatsAppDayOff existe = service.getDayOffByData(getEstrutura(), item.getData());
                // A date already stored for this structure is refused; returning null means
                // nothing is saved.
                if (existe != null) {
                    UIUtils.showNotification("Esta data já foi cadastrada");
                    return null;
                }

                // Only dates before today are refused, so today is accepted: if today is day 10,
                // day 10 passes and day 9 is refused.
                if (item.getData().isBefore(LocalDate.now())) {
                    showNotification("Data deve ser maior igual a hoje");
                    return null;
                }

                // The account comes from the view, not from the form, which does not show it.
                item.setWhatsappConta(whatsAppConta);
                return service.save(item);
            }

            @Override
            public WhatsAppDayOff update(WhatsAppDayOff item) {
                //Validar existencia desta data
                WhatsAppDayOff existe = service.getDayOffByData(getEstrutura(), item.getData());
                // A match counts as a clash only when it is a different record, so saving an entry
                // with its own date unchanged passes.
                if (existe != null && !item.getId().equals(existe.getId())) {
                    UIUtils.showNotification("Esta data já foi cadastrada");
                    return null;
                }

                // Comparing against tomorrow means an edit needs a date strictly after today: with
                // today as day 10, day 11 passes and day 10 is refused.
                if (item.getData().isBefore(LocalDate.now().plusDays(1))) {
                    showNotification("Data deve ser maior que hoje");
                    return null;
                }

                return service.save(item);
            }

            @Override
            public void delete(WhatsAppDayOff item) {
                // Deletion runs without any date or structure check.
                service.delete(item);
            }
        });
        return crud;
    }

}
