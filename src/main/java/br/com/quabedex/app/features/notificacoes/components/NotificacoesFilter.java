package br.com.quabedex.app.features.notificacoes.components;

import br.com.quabedex.app.features.notificacoes.service.NotificacoesService.StatusEnum;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter bar of the notifications screen: a text searched in subject and message, and the read
 * status. Each change notifies the listeners with both values.
 */
public class NotificacoesFilter extends HorizontalLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Receives the filter text and the status after each change.
	 */
	@FunctionalInterface
	public interface FilterEventListener extends Serializable {
		void onFilter(String filter, StatusEnum status);
	}

	private final TextField txtFilter = new TextField();

	private final RadioButtonGroup<StatusEnum> rbStatus = new RadioButtonGroup<>();

	private final List<FilterEventListener> listeners = new ArrayList<>();

	public NotificacoesFilter() {
		setWidthFull();
		setPadding(true);
		setDefaultVerticalComponentAlignment(FlexComponent.Alignment.BASELINE);

		txtFilter.setPlaceholder("Pesquisar");
		txtFilter.setPrefixComponent(VaadinIcon.SEARCH.create());
		txtFilter.setClearButtonVisible(true);
		txtFilter.setValueChangeMode(ValueChangeMode.LAZY);
		txtFilter.setWidth("300px");
		txtFilter.addValueChangeListener(e -> fire());

		rbStatus.setItems(StatusEnum.TODOS, StatusEnum.NAO_LIDO, StatusEnum.LIDO);
		rbStatus.setItemLabelGenerator(s -> switch (s) {
			case LIDO -> "Lidas";
			case NAO_LIDO -> "Não lidas";
			default -> "Todas";
		});
		rbStatus.setValue(StatusEnum.TODOS);
		rbStatus.addValueChangeListener(e -> fire());

		add(txtFilter, rbStatus);
	}

	private void fire() {
		for (FilterEventListener l : listeners) {
			l.onFilter(getFilter(), getStatus());
		}
	}

	public void addFilterEventListener(FilterEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Never null: an empty field gives "".
	 */
	public String getFilter() {
		return txtFilter.getValue() == null ? "" : txtFilter.getValue().trim();
	}

	/**
	 * Never null: falls back to TODOS.
	 */
	public StatusEnum getStatus() {
		return rbStatus.getValue() == null ? StatusEnum.TODOS : rbStatus.getValue();
	}

}
