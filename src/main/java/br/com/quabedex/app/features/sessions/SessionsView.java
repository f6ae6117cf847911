/*
 * Shows a read-only, paged grid of login sessions, with a switch between active sessions and all
 * sessions, a creation-date range, a login filter and a running total. The grid's lazy listener
 * asks SessionsService for a count and then for pages, each time using the current filter values.
 * The search button and typing in the login filter both call crud.refreshGrid. Ending a session is
 * handled in the listener's delete, which treats the viewer's own session differently from the
 * others.
 */
package br.com.quabedex.app.features.sessions;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.sessions.model.SessionsDTO;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinSession;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDate;

import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "sessions", layout = MainLayout.class)
@PageTitle("Sessões ativas")
@RolesAllowed(value = { "SESSIONS_VIEW" })
public class SessionsView extends ViewFrame {

	private static final long serialVersionUID = 1L;

	private final SessionsService sessionsService;

	// Kept as a field so the listener can rewrite the total each time it builds a data provider.
	private Span lblTotal;

	public SessionsView(SessionsService sessionsService) {
		this.sessionsService = sessionsService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Content is built only for an authenticated user, and it is rebuilt on every attach, so
		// re-attaching brings back fresh components with default filter values.
		if (autenticado())
			setViewContent(create());
	}

	@SuppressWarnings("serial")
	private VerticalContainer create() {

		GridCrud<SessionsDTO> crud = new GridCrud<>(SessionsDTO.class);

		RadioButtonGroup<String> rb = new RadioButtonGroup<>();
		// The item label doubles as the active-only flag: the listener compares rb.getValue() with
		// the literal "Sessoes Ativas", so any change to this text must be made there too.
		rb.setItems("Sessoes Ativas", "Todas");
		rb.setValue("Sessoes Ativas");

		DatePicker dataInicial = new DatePicker();
		dataInicial.setLabel("Inicial");
		dataInicial.setValue(LocalDate.now());
		dataInicial.setLocale(UIUtils.getLocale());

		DatePicker dataFinal = new DatePicker();
		dataFinal.setLabel("Final");
		dataFinal.setValue(LocalDate.now());
		dataFinal.setLocale(UIUtils.getLocale());

		Button pesquisar = UIUtils.createSmallButton("Pesquisar", "");
		// Disabling on click blocks repeated searches while the grid refreshes; the handler
		// re-enables the button once refreshGrid returns.
		pesquisar.setDisableOnClick(true);
		pesquisar.addClickListener(e -> {
			crud.refreshGrid();
			pesquisar.setEnabled(true);
		});

		lblTotal = new Span();
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por login");
		filter.setClearButtonVisible(true);

		crud.getCrudLayout().addFilterComponent(filter);
		crud.getCrudLayout().addToolbarComponent(lblTotal);
		crud.getAddButton().setText("Adicionar");
		// Calling setColumns with no names clears the columns generated from SessionsDTO, so only
		// the columns added below are shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<Icon, SessionsDTO>(s -> {
			Icon icon = new Icon(VaadinIcon.USER);
			// Only the row whose sessionId equals the current HTTP session's id shows the icon,
			// marking the viewer's own session; the other rows keep an invisible icon.
			if (s.getSessionId().equals(VaadinSession.getCurrent().getSession().getId()))
				icon.setVisible(true);
			else
				icon.setVisible(false);
			return icon;
		})).setFlexGrow(0).setWidth("80px");
		crud.getGrid().addColumn(new ComponentRenderer<Span, SessionsDTO>(s -> UIUtils.createBreakWrapSpan(s.getNomeUsuario())))
				.setHeader("Usuario").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new ComponentRenderer<Span, SessionsDTO>(s -> UIUtils.createBreakWrapSpan(s.getLoginUsuario())))
				.setHeader("Login").setFlexGrow(0).setWidth("250px");
		// Both timestamp columns call format directly, so they expect non-null values.
		crud.getGrid()
				.addColumn(new TextRenderer<SessionsDTO>(
						s -> s.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF())))
				.setHeader("Criação").setFlexGrow(0).setWidth("180px");
		crud.getGrid()
				.addColumn(new TextRenderer<SessionsDTO>(
						s -> s.getLastHeartbeat().format(FormatDate.DATETIME_BR.toDTF())))
				.setHeader("Last Heartbeat").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumns("hostname", "ipAddress", "browser", "os");
		// With these buttons hidden, the grid is read-only, and the add and update methods below,
		// which return null, are not reached through the toolbar.
		crud.getDeleteButton().setVisible(false);
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.setCrudListener(new LazyCrudListener<SessionsDTO>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<SessionsDTO, Void> getDataProvider() {

				// The count is taken once, when the provider is built, and the size callback
				// returns this captured value. The label and the grid size therefore agree until
				// the next refresh, while each page fetch reads the filter fields again.
				Integer total = (int) sessionsService.countSessions(getEu(), "Sessoes Ativas".equals(rb.getValue()),
						filter.getValue(), dataInicial.getValue(), dataFinal.getValue());
				lblTotal.setText("Total: " + total);
				return DataProvider.fromCallbacks(
						query -> sessionsService
								.getSessions(getEu(), "Sessoes Ativas".equals(rb.getValue()), filter.getValue(),
										dataInicial.getValue(), dataFinal.getValue(),
										new OffsetBasedPageRequest(query))
								.stream(),
						query -> total);
			}

			@Override
			public SessionsDTO add(SessionsDTO session) {
				return null;
			}

			@Override
			public SessionsDTO update(SessionsDTO session) {
				return null;
			}

			@Override
			public void delete(SessionsDTO session) {
				// Another session is ended at once; for the viewer's own session, ending it is
				// wired to the confirm button of a dialog whose cancel button only closes it.
				if (!session.getSessionId().equals(VaadinSession.getCurrent().getSession().getId()))
					sessionsService.encerrarSessao(session);
				else {
					ConfirmationDialog cd = new ConfirmationDialog("Encerrar sessão",
							"Deseja encerrar sua própria sessão? Isso vai desconecta-lo.");
					cd.getCancel().addClickListener(e -> cd.close());
					cd.getConfirm().addClickListener(e -> {
						sessionsService.encerrarSessao(session);
						cd.close();
					});
				}
			}
		});
		filter.addValueChangeListener(e -> crud.refreshGrid());
		return new VerticalContainer(new HorizontalContainer(rb, dataInicial, dataFinal, pesquisar), crud);
	}
}
