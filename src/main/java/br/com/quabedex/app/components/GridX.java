/*
 * Extends the Vaadin Grid with a fixed layout setup and shortcuts for fixed-width columns. It also
 * converts grid sort state into Spring Data PageRequest and Sort objects for paged queries. Every
 * constructor runs init after the superclass constructor, and the mobile check comes from
 * SecurityContext.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class GridX<T> extends Grid<T> implements SecurityContext  {

	private static final long serialVersionUID = 1L;

	public GridX() {
		init();
	}

	public GridX(Collection<T> items) {
		super(items);
		init();
	}
	
	public GridX(Class<T> beanType) {
		super(beanType);
		init();
	}
	/**
	 * Component columns get a fixed width of 120px and no flex growth, so they do not stretch.
	 */
	public Column<T> addButton(ComponentRenderer<?, T> componentRenderer, String header) {
		return this.addColumn(componentRenderer).setWidth("120px").setFlexGrow(0).setHeader(header);
	}
	public Column<T> addButton(ComponentRenderer<?, T> componentRenderer, String header, Integer tamanho) {
		// The width is the number followed by px; 80 gives "80px".
		return this.addColumn(componentRenderer).setWidth(tamanho+"px").setFlexGrow(0).setHeader(header);
	}	
	public Column<T> addColumn(ValueProvider<T, ?> valueProvider, String key) {
		// The key is used both as the column key and, upper-cased, as the header, so "nome" shows
		// as "NOME". getSort relies on the column keys set by these overloads.
		return this.addColumn(valueProvider).setFlexGrow(0).setWidth("100px").setHeader(key.toUpperCase()).setSortable(true).setKey(key);
	}
	public Column<T> addColumn(ValueProvider<T, ?> valueProvider, String key, Integer tamanho) {
		return this.addColumn(valueProvider).setFlexGrow(0).setWidth(tamanho+"px").setHeader(key.toUpperCase()).setSortable(true).setKey(key);
	}
	public Column<T> addColumn(ValueProvider<T, ?> valueProvider, String key, Integer tamanho, String header) {
		// This overload takes a separate header text, so the header is not derived from the key.
		return this.addColumn(valueProvider).setFlexGrow(0).setWidth(tamanho+"px").setHeader(header).setSortable(true).setKey(key);
	}
	private void init() {
		setHeight("98%");
		setWidth("100%");
		// The grid is centered with align-self only on non-mobile devices.
		if (!isMobileDevice()) {
			getStyle().set("align-self", "center");
		}
		setColumns();
		addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT, GridVariant.LUMO_COMPACT);
	}

    // Converts the grid query sort orders into a Spring page request
    public PageRequest page(Query<?, Void> query) {
        ArrayList<Sort.Order> springSortOrders = new ArrayList<>();
        for (QuerySortOrder so : query.getSortOrders()) {
        	String colKey = so.getSorted();
            if (so.getDirection() == SortDirection.ASCENDING) {
                springSortOrders.add(Sort.Order.asc(colKey));
            } else {
                springSortOrders.add(Sort.Order.desc(colKey));
            }
        }
        return PageRequest.of(query.getPage(), query.getPageSize(), Sort.by(springSortOrders));
    }

	/**
	 * Builds a Spring Sort from the grid's current sort state using column keys. It keeps the
	 * grid's priority order, and an unsorted grid gives an empty Sort.
	 */
	public org.springframework.data.domain.Sort getSort() {
		ArrayList<Sort.Order> springSortOrders = new ArrayList<>();
		List<GridSortOrder<T>> sortOrder = this.getSortOrder();
		for (GridSortOrder<T> so : sortOrder) {
			String colKey = so.getSorted().getKey();
			if (so.getDirection() == SortDirection.ASCENDING) {
				springSortOrders.add(Sort.Order.asc(colKey));
			} else {
				springSortOrders.add(Sort.Order.desc(colKey));
			}
		}
		return Sort.by(springSortOrders);
	}
}
