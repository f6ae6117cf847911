/*
 * Builds and opens a request-scoped dialog that lists the change log of one Estrutura in a lazily
 * paged grid, with the user, the timestamp and the sanitized change text on each row. Clicking a
 * row opens a second dialog with that entry's full text. All of this is built inside create, which
 * must be called before anything is shown and which opens the dialog itself.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.model.HierarquiaLog;
import br.com.quabedex.app.features.usuario.service.HierarquiaLogService;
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
import org.springframework.web.context.WebApplicationContext;

@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HierarquiaLogView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private HierarquiaLogService hierarquiaLogService;
	private Grid<HierarquiaLog> grid;

	public void create(Estrutura estrutura) {
		// Clears what an earlier create call added, so that reusing the instance rebuilds the
		// dialog instead of stacking extra grids and footers.
		removeAll();
		grid = new Grid<>(HierarquiaLog.class);
		grid.setWidth("900px");
		// The Grid(Class) constructor adds one column per bean property; setColumns with no names
		// removes them all, so only the three columns added below remain.
		grid.setColumns();
		grid.addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getEstruturaUsuario().getUsuario().getNome());
		})).setHeader("Usuário").setFlexGrow(0).setWidth("200px");
		grid.addColumn(new TextRenderer<>(p -> {
			// This timestamp column is left without header text.
			return p.getDataHora().format(FormatDate.DATETIME_BR.toDTF());
		})).setFlexGrow(0).setWidth("180px");
		grid.addColumn(new ComponentRenderer<>(p -> {
			Div div = new Div();
			// util quando o texto eh salvo no formato HTML; so as marcas basicas (b, br) sao mantidas
			div.getElement().setProperty("innerHTML", "<span>" + Jsoup.clean(p.getAlteracoes(), Safelist.basic()) + "</span>");
			return div;
		})).setHeader("Alterações").setFlexGrow(0).setWidth("500px");
		// The popup sanitizes the same text again so that the whole change can be read outside the
		// fixed 500px column.
		grid.addItemClickListener(e -> {
			Dialog d = new Dialog();
			Button b = UIUtils.createSmallButton("Fechar");
			b.addClickListener(event -> d.close());
			Div div = new Div();
			// util quando o texto eh salvo no formato HTML; so as marcas basicas (b, br) sao mantidas
			div.getElement().setProperty("innerHTML","<span>" + Jsoup.clean(e.getItem().getAlteracoes(), Safelist.basic()) + "</span>");
			d.add(div, new Footer(b));
			d.open();
		});
		grid.setPageSize(60);
		// Lazy callback: Vaadin asks by page index and page size, so with a page size of 60 the
		// second fetch becomes PageRequest.of(1, 60), which is rows 60 to 119 of the log.
		grid.setItems(
				query -> hierarquiaLogService.get(estrutura, PageRequest.of(query.getPage(), query.getPageSize()))
						.stream());
		Button close = UIUtils.createSmallButton("Fechar");
		close.addClickListener(event -> close());
		add(UIUtils.createHeader("Clique no item para expandir"));
		add(grid, new Footer(close));
		open();
	}
}
