/*
 * Shows a dialog listing the change log entries of one Estrutura, and each call to create builds
 * it afresh. The grid loads entries lazily through EquipeLogService one page at a time. Clicking a
 * row opens a second dialog with that entry's full change text. In both places the stored text
 * goes through Jsoup with the basic safelist before being written as innerHTML.
 */
package br.com.quabedex.app.features.equipe;

import br.com.quabedex.app.features.equipe.model.EquipeLog;
import br.com.quabedex.app.features.equipe.service.EquipeLogService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EquipeLogView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	@Autowired
	private EquipeLogService equipeLogService;

	private Grid<EquipeLog> grid;

	public EquipeLogView() {

	}

	public void create(Estrutura estrutura) {
		// Removes the components from an earlier call on this instance, so calling create again
		// does not stack a second header and grid.
		removeAll();
		grid = new Grid<>(EquipeLog.class);
		grid.setWidth("900px");
		// With no arguments this drops the columns generated from the EquipeLog bean, leaving only
		// the ones added below.
		grid.setColumns();
		grid.addColumn(new ComponentRenderer<>(item -> {
			return UIUtils.createBreakWrapSpan(item.getEstruturaUsuario().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("200px");
		grid.addColumn(new TextRenderer<>(
				item -> item.getDataHora().format(FormatDate.DATETIME_BR.toDTF())))
				.setFlexGrow(0).setWidth("180px");
		grid.addColumn(new ComponentRenderer<>(item -> {
			Div div = new Div();
			// Jsoup strips tags outside the basic safelist but keeps ones such as br, so line
			// breaks written into the log text still render.
			div.getElement().setProperty("innerHTML", "<span>" + Jsoup.clean(item.getAlteracoes(), Safelist.basic()) + "</span>");
			return div;
		})).setHeader("Alterações").setFlexGrow(0).setWidth("500px");
		grid.addItemClickListener(e -> {
			Dialog d = new Dialog();
			Button b = UIUtils.createSmallButton("Fechar");
			b.addClickListener(close -> d.close());
			Div div = new Div();
			div.getElement().setProperty("innerHTML", "<span>" + Jsoup.clean(e.getItem().getAlteracoes(), Safelist.basic()) + "</span>");
			d.add(div, new Footer(b));
			d.open();
		});
		grid.setPageSize(60);
		// Vaadin asks for rows by offset and limit, and getPage divides the two: with page size 60
		// the second fetch asks the service for page 1 of size 60, that is rows 60 to 119.
		grid.setItems(query -> equipeLogService
				.get(estrutura, PageRequest.of(query.getPage(), query.getPageSize())).stream());
		Button close = UIUtils.createSmallButton("Fechar");
		close.addClickListener(c -> close());
		add(UIUtils.createHeader("Clique no item para expandir"));
		add(grid, new Footer(close));
		open();
	}

}
