// Stand-in for the crudui add-on's LazyCrudListener: the back end of a GridCrud (lazy rows, add, update, delete); written for this project.
package org.vaadin.crudui.crud;

import java.io.Serializable;

import com.vaadin.flow.data.provider.DataProvider;

/**
 * Back end of a {@link org.vaadin.crudui.crud.impl.GridCrud}: the data provider that feeds its grid page by page,
 * and the calls made when a form is confirmed.
 */
public interface LazyCrudListener<T> extends Serializable {

	DataProvider<T, ?> getDataProvider();

	T add(T domainObjectToAdd);

	T update(T domainObjectToUpdate);

	void delete(T domainObjectToDelete);
}
