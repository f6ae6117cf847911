/*
 * Admin screen, for MASTER users only, for starting bots and listing their stored records. A radio
 * group picks the bot type, and povoa reloads the grid for it. The Start button hands type, count
 * and optional id to BotStartThreads, and each row's Stop button deletes that record. The grid and
 * radio group are created in createContent, called from onAttach, and povoa depends on both.
 */
package br.com.quabedex.app.features.bots.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.bots.model.BotProcess;
import br.com.quabedex.app.features.bots.repository.BotProcessRepository;
import br.com.quabedex.app.features.bots.service.BotStartThreads;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

@Route(value = "oportunidade-start", layout = MainLayout.class)
@PageTitle("Oportunidade Start")
@RolesAllowed({ "MASTER" })
public class BotStartView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final BotStartThreads botStart;

	private final BotProcessRepository repository;

	private Grid<BotProcess> grid;

	private RadioButtonGroup<BotTypeEnum> rb;

	public BotStartView(BotStartThreads botStart, BotProcessRepository repository) {

		this.botStart = botStart;

		this.repository = repository;

	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {

		// Beyond the route's role check, content is rebuilt on each attach only for an
		// authenticated master session; otherwise only a notification is shown.
		if (!autenticado() || !isMaster()) {

			showNotification("Nao tem permissão");

		} else {

			setViewContent(createContent());

		}

	}

	private void povoa() {
		grid.setItems(repository.findByProcessType(rb.getValue()));
	}

	private Component createContent() {
		final FlexBoxLayout mainContainer = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingM();
		mainContainer.setWidthFull();
		mainContainer.setHeightFull();

		// setColumns with no arguments drops the columns generated from the BotProcess bean,
		// leaving only those added below.
		grid = new Grid(BotProcess.class);
		grid.setWidthFull();
		grid.setHeightFull();
		grid.setColumns();

		grid.addColumn(new ComponentRenderer<>(process -> {

			final Button stop = UIUtils.createSmallButton(VaadinIcon.STOP, "Stop process");
			stop.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
				ConfirmationDialog cd = new ConfirmationDialog("Stop", "Abortar esse processo?");
				cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
					cd.close();
				});

				cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) confirm -> {
					// Only the stored record is removed here; the grid is then reloaded for the
					// currently selected type.
					repository.delete(process);
					povoa();
					cd.close();
				});

			});

			return new HorizontalContainer(stop);

		})).setFlexGrow(0).setWidth("80px").setHeader("Stop");

		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<BotProcess> & Serializable) item -> {
			return String.valueOf(item.getId());
		})).setFlexGrow(0).setWidth("150px").setHeader("ID");

		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<BotProcess> & Serializable) item -> {
			return item.getProcessName();
		})).setFlexGrow(0).setWidth("250px").setHeader("Nome");

		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<BotProcess> & Serializable) item -> {
			return UIUtils.formatDateTime(item.getDataHoraCriacao());
		})).setFlexGrow(0).setWidth("180px").setHeader("Criação");

		rb = new RadioButtonGroup<BotTypeEnum>();
		rb.setItems(BotTypeEnum.values());
		// The default must be set before povoa runs at the end of this method, since povoa queries
		// by rb's value.
		rb.setValue(BotTypeEnum.BOTFAT);
		rb.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<BotTypeEnum>> & Serializable) event -> {
			povoa();
		});

		// The field is set to 1–20 in steps of 1, starting at 1.
		final NumberField qtos = new NumberField("Quantos");
		qtos.setStep(1.0);
		qtos.setMin(1.0);
		qtos.setMax(20.0);
		qtos.setValue(1.0);

		// Left empty, the id reaches start as null, which makes it reset the type's existing bots
		// first; a positive id skips that reset.
		final NumberField id = new NumberField("Id");

		final Button start = UIUtils.createSmallButton("Start", VaadinIcon.PLAY);
		start.setWidth("80px");
		start.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
			ConfirmationDialog cd = new ConfirmationDialog("Iniciar processo", "Confirma start do processo?");
			cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
				cd.close();
			});

			cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) confirm -> {
				// Only the count is checked; a cleared field would otherwise fail on intValue.
				if (qtos.getValue() == null) {
					cd.close();
					showNotification("Informe a quantidade");
					return;
				}
				// The field's double is truncated, so 2.7 gives 2. start is marked @Async, so this
				// returns at once, and the grid reloaded just after may not yet show the new
				// records.
				botStart.start(rb.getValue(), qtos.getValue().intValue(), id.getValue() == null ? null : id.getValue().longValue());
				cd.close();
				showNotification("Iniciado com sucesso");
				povoa();
			});

		});

		mainContainer.add(rb, new HorizontalContainer(qtos, id, start), grid);
		// Initial load for the default type, BOTFAT.
		povoa();
		return mainContainer;
	}

}
