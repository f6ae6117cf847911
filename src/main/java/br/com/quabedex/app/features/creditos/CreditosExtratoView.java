/*
 * Read-only dialog listing the current user's credit movements (date, occurrence text, amount and
 * running balance), loaded page by page. create must run before getCloseButton returns a button.
 * It builds a GridCrud whose lazy listener asks CreditosService for one page for each grid request
 * and for the total count, both filtered by getEu().
 */
package br.com.quabedex.app.features.creditos;

import br.com.quabedex.app.features.creditos.model.Creditos;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;

import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

public class CreditosExtratoView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final CreditosService creditosService;

	private GridCrud<Creditos> crud;

	private Button btnFechar;

	/**
	 * Not a Spring bean: the caller passes the service in.
	 */
	public CreditosExtratoView(final CreditosService creditosService) {
		this.creditosService = creditosService;
	}

	public void create() {
		setCloseOnOutsideClick(false);
		setWidth("700px");
		setHeight("600px");
		add(UIUtils.createHeader("Extrato de utilização de créditos"));
		// Created before createContent, which puts it in the CRUD layout's filter bar.
		btnFechar = UIUtils.createSmallButton("Fechar");
		add(createContent());
		open();
	}

	public Button getCloseButton() {
		return btnFechar;
	}

	private Component createContent() {

		crud = new GridCrud<>(Creditos.class);

		crud.getCrudLayout().addFilterComponent(btnFechar);
		// Removes the columns generated from bean properties, so only the columns below appear.
		crud.getGrid().setColumns();

		// Formats the timestamp with the FormatDate.DATETIME_BR pattern.
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<Creditos> & Serializable) p -> p.getDataHora()
				.format(FormatDate.DATETIME_BR.toDTF()))).setHeader("Data/Hora").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<Creditos, Span> & Serializable) p -> UIUtils
				.createBreakWrapSpan(p.getOcorrencia()))).setHeader("Ocorrencia").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumns("valor", "saldo");

		// Read-only statement
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(false);

		crud.setCrudListener(new LazyCrudListener<Creditos>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<Creditos, Void> getDataProvider() {
				// OffsetBasedPageRequest turns the grid query's offset and limit into a page
				// request, so each scroll fetches only the rows in view; the count is narrowed to
				// int because DataProvider works with int counts.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<Creditos, Void> & Serializable) query -> creditosService
								.getByEstruturaUsuario(getEu(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<Creditos, Void> & Serializable) query -> (int) creditosService
								.countByEstruturaUsuario(getEu()));
			}

			// Add, update and delete can't be reached through the UI because their buttons are
			// hidden, so these methods do nothing.
			@Override
			public Creditos add(Creditos item) {
				return null;
			}

			@Override
			public Creditos update(Creditos item) {
				return null;
			}

			@Override
			public void delete(Creditos item) {
			}
		});

		return crud;
	}

}
