package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.mailing.model.Mailing;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

/**
 * Dialog showing the Receita Federal data of one company (ReceitaResultView) with a close button.
 */
public class ReceitaDialogView extends Dialog {

	private static final long serialVersionUID = 1L;

	public ReceitaDialogView() {
		setWidth("90%");
		setHeight("90%");
	}

	/**
	 * Replaces the dialog content with the given company's data.
	 */
	public void setContent(Mailing mailing) {
		removeAll();
		Button fechar = UIUtils.createSmallButton("Fechar");
		fechar.addClickListener(e -> close());
		VerticalContainer v = new VerticalContainer();
		v.setWidthFull();
		v.add(UIUtils.createHeader(mailing.getNome() == null ? "" : mailing.getNome()));
		v.add(new ReceitaResultView(mailing).create());
		v.add(new FooterContainer(fechar));
		add(v);
	}
}
