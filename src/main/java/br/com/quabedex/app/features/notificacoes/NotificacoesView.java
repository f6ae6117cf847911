/*
 * Shows the current user's notifications in pages of 30, with a filter above the list and a
 * paginator below it. The constructor loads the first page with no text filter and every status.
 * The filter, a page change or a read toggle each send a request to NotificacoesService. A new
 * page replaces the list in the field and then refreshes both the paginator and the result list.
 */
package br.com.quabedex.app.features.notificacoes;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.notificacoes.components.NotificacoesFilter;
import br.com.quabedex.app.features.notificacoes.components.NotificacoesPaginator;
import br.com.quabedex.app.features.notificacoes.components.NotificacoesResultList;
import br.com.quabedex.app.features.notificacoes.model.Notificacoes;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@PageTitle("Minhas notificações")
@Route(value = "notificacoes", layout = MainLayout.class)
@PermitAll
public class NotificacoesView extends Div implements SecurityContext {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the content of the page shown last and is replaced on every load.
     */
    private List<Notificacoes> notificacoes;

    private final NotificacoesService notificacoesService;
    private final NotificacoesPaginator notificacoesPaginator;
    private final NotificacoesFilter notificacoesFilter;
    private final NotificacoesResultList notificacoesResultList;

    @Autowired
    public NotificacoesView(NotificacoesService notificacoesService) {
        super();
        this.notificacoesService = notificacoesService;
        this.getStyle().set("display", "flex");
        this.getStyle().set("flex-direction", "column");
        this.setHeightFull();
        this.setWidthFull();

        Page<Notificacoes> page = notificacoesService.getNotificacoes(getEu(), NotificacoesService.StatusEnum.TODOS, "", PageRequest.of(0, 30));
        setNotificacoes(page.getContent());


        notificacoesFilter = new NotificacoesFilter();
        notificacoesFilter.addFilterEventListener(this::handleFilter);

        notificacoesResultList = new NotificacoesResultList();
        notificacoesResultList.addChangeStatusListener(this::handleChangeStatus);
        notificacoesResultList.setItems(notificacoes);

        notificacoesPaginator = new NotificacoesPaginator();
        notificacoesPaginator.updateState(page);
        notificacoesPaginator.addChangePageListener(this::handlePageChange);

        add(notificacoesFilter, notificacoesResultList, notificacoesPaginator);
    }

    /**
     * Because the method is final, the call from the constructor cannot reach a subclass override.
     */
    public final void setNotificacoes(List<Notificacoes> notificacoes) {
        this.notificacoes = notificacoes;
    }

    private void handleFilter(String filterText, NotificacoesService.StatusEnum filterStatus) {
        // A new filter always starts again at the first page, since the old page index may not
        // exist in the new result.
        refreshData(filterText, filterStatus, 0);
    }

    private void handlePageChange(int currentPage) {
        int totalPages = notificacoesPaginator.getTotalPages();
        // Only indexes inside the paginator's range are loaded. With 3 total pages, 0 to 2 are
        // accepted and -1 or 3 are ignored.
        if (currentPage < totalPages && currentPage >= 0) {
            refreshData(notificacoesFilter.getFilter(), notificacoesFilter.getStatus(), currentPage);
        }
    }

    private void handleChangeStatus(Notificacoes item, NotificacoesResultList.ToggleStatusButton button, NotificacoesResultList.Summary summary) {
        // Both widgets take the read flag from the entity the service returns, not from the old
        // item, so the screen shows the stored state.
        Notificacoes toggle = notificacoesService.toggle(item.getId(), getEu());
        button.setLido(toggle.isLido());
        summary.setLido(toggle.isLido());

    }

    private void refreshData(String filterText, NotificacoesService.StatusEnum filterStatus, int currentPage) {
        // The filter text and status are passed with the requested page index, and the page size
        // of 30 matches the first load.
        Page<Notificacoes> page = notificacoesService.getNotificacoes(getEu(), filterStatus, filterText, PageRequest.of(currentPage, 30));
        setNotificacoes(page.getContent());
        notificacoesPaginator.updateState(page);
        notificacoesResultList.setItems(notificacoes);
    }
}
