/*
 * Provides a centered toolbar of the standard CRUD buttons: search, insert, edit, delete, export
 * and a change-log button. The buttons are created once as fields, and the getters return them so
 * the owning view can attach listeners or change their visibility.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.FlexComponent;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class CrudUtils extends HorizontalContainer {
    private static final long serialVersionUID = 1L;

    private final Button btnPesquisar = UIUtils.createSearchButton();
    private final Button btnInserir = UIUtils.createInsertButton();    
    private final Button btnEditar = UIUtils.createEditButton();
    private final Button btnExportar = UIUtils.createExportButton();
    private final Button btnExcluir = UIUtils.createDeleteButton();
    /**
     * The log button is built with a label and a Line Awesome icon, while the other buttons come
     * from dedicated UIUtils factories.
     */
    private final Button btnLog = UIUtils.createButton("Alterações", LineAwesomeIcon.ARCHIVE_SOLID);    

    public CrudUtils() {
    	super();

    	// The log button starts hidden, and a caller must make it visible to offer it.
    	btnLog.setVisible(false);
		setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
		// The display order puts delete before export, which differs from the field order.
		add( btnPesquisar, btnInserir, btnEditar,btnExcluir, btnExportar, btnLog);
	}

    public Button getBtnPesquisar() {
        return btnPesquisar;
    }

    public Button getBtnInserir() {
        return btnInserir;
    }

    public Button getBtnEditar() {
        return btnEditar;
    }

    public Button getBtnExportar() {
        return btnExportar;
    }

    public Button getBtnExcluir() {
        return btnExcluir;
    }

    public Button getBtnLog() {
        return btnLog;
    }

}
