/*
 * Builds a dialog for editing the calendar notifications of one order. openNotification loads the
 * order's notifications into the notificacoes list and renders one row per entry through
 * getItemNotification, with an add button that appends a blank row. Most field listeners write
 * straight into the row's PedidoNotificacao and call changePn, so the shared list is exactly what
 * Save checks and persists. Deleting a row removes it from that list and, if it is already stored,
 * from the service at once. Each row can also open a prefilled Google Calendar event page in a
 * popup.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacao;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoQuem;
import br.com.quabedex.app.features.pedido.service.PedidoNotificacaoService;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

public class AtividadeNotificationView extends Dialog {

	private static final long serialVersionUID = 1L;

	private final PedidoNotificacaoService pedidoNotificacaoService;
	private final Pedido pedido;
	private final EstruturaUsuario eu;
	/**
	 * Working list for the open dialog: loaded by openNotification, grown by new rows, shrunk by
	 * deletions, reordered by changePn and saved as a whole; it must be loaded before any row is
	 * built, since getItemNotification appends to it.
	 */
	private List<PedidoNotificacao> notificacoes;

	public AtividadeNotificationView(PedidoNotificacaoService pedidoNotificacaoService, Pedido pedido,
			EstruturaUsuario eu) {
		this.pedidoNotificacaoService = pedidoNotificacaoService;
		this.pedido = pedido;
		this.eu = eu;
	}

	public void openNotification() {
		notificacoes = pedidoNotificacaoService.getByPedido(pedido);
		VerticalContainer cv = new VerticalContainer();
		Button bAdd = UIUtils.createSmallButton("Adicionar Notificação",VaadinIcon.PLUS);
		bAdd.addClickListener(e -> {
			// A fresh PedidoNotificacao has no order, so getItemNotification treats it as new and
			// appends it to the list; the 0 only affects the date label.
			cv.add(getItemNotification(new PedidoNotificacao(),0));
		});
		Button bGA = UIUtils.createSmallButton("Abrir Agenda",VaadinIcon.CALENDAR);
		bGA.addClickListener(e ->{
			UI.getCurrent().getPage().executeJs("window.open('https://calendar.google.com/calendar/u/0/r','NeoGAWindow','width=1000,height=768')");
		});
			// The index is used only as a suffix on the date field's label, e.g. the third entry
			// gets "Data2".
			for(int i=0;i<notificacoes.size();i++) {
				cv.add(getItemNotification(notificacoes.get(i),i));
		}
		
		Button btnClose = UIUtils.createSmallButton("Fechar",VaadinIcon.CLOSE);
		btnClose.addClickListener(e -> this.close());

		Button btnSaveNot = UIUtils.createSmallButton("Salvar",VaadinIcon.INBOX);
		btnSaveNot.addClickListener(e -> {
			boolean erros = false;
			for (PedidoNotificacao pn : notificacoes) {
				// One incomplete entry blocks the whole save. Rows start with defaults for every
				// checked field, so this catches values a user cleared in a row.
				if ((pn.getData()==null || pn.getHora() == null || pn.getEstruturaUsuario()==null || pn.getPedido() == null || pn.getTipo()==null)){
					erros=true;
					break;
				}
			}
			if (!erros) {
				// Persists every entry in the list, edited or not, including new rows; deletions
				// were already sent to the service when confirmed.
				pedidoNotificacaoService.saveAll(notificacoes);
				close();
			} else {
				UIUtils.showNotification("Há erros na notificação, informe todos os campos");
			}
		});

		this.add(UIUtils.createHeader("Notificações da atividade(Agenda)"), new VerticalContainer(new HorizontalContainer(bAdd,bGA), cv,  new FooterContainer(btnClose, btnSaveNot)));
		open();
	}

	/**
	 * Builds one editable row bound to pn. An entry without an order is taken as new: it gets this
	 * dialog's order and user, is marked not notified and is appended to the shared list, while
	 * loaded entries are not appended again.
	 */
	private HorizontalContainer getItemNotification(PedidoNotificacao pn, int i) {
		if (pn.getPedido()==null) {
			pn.setPedido(this.pedido);
			pn.setEstruturaUsuario(eu);
			pn.setNotificada(false);
			notificacoes.add(pn);
		}
		ComboBox<PedidoNotificacaoEnum> cbTipo = new ComboBox<>("Tipo de Aviso");
		cbTipo.setItems(PedidoNotificacaoEnum.EMAIL, PedidoNotificacaoEnum.NOTIFICACAO);
		// Defaults are written into pn as well as the field, so an untouched new row still passes
		// the save check.
		if (pn.getTipo()!=null) {
			cbTipo.setValue(pn.getTipo());
		}else {
			cbTipo.setValue(PedidoNotificacaoEnum.EMAIL);
			pn.setTipo(PedidoNotificacaoEnum.EMAIL);
		}
		cbTipo.addValueChangeListener(e -> {
			pn.setTipo(e.getValue());
			changePn(pn);
		});
		
		TextField obs = new TextField("Observação");
		if (pn.getObservacao()!=null) {
			obs.setValue(pn.getObservacao());
		}
		obs.addValueChangeListener(e -> {
			pn.setObservacao(obs.getValue());
			changePn(pn);
		});

		DatePicker data = new DatePicker();
		data.setLocale(UIUtils.getLocale());
		data.setWidth("130px");
		data.setLabel("Data"+i);
		if (pn.getData() != null) {
			data.setValue(pn.getData());
		}else {
			data.setValue(LocalDate.now());
			pn.setData(LocalDate.now());
		}
		data.addValueChangeListener(e -> {
			pn.setData(data.getValue());
			changePn(pn);
		});

		TimePicker timePicker = new TimePicker();
		timePicker.setLocale(UIUtils.getLocale());
		timePicker.setWidth("100px");
		timePicker.setLabel("Hora");
		// Choices run from 07:00 to 20:00 every 30 minutes: 13 hours at two slots each plus the
		// closing 20:00 gives 27 slots.
		timePicker.setMin(LocalTime.parse("07:00"));
		timePicker.setStep(Duration.ofMinutes(30));
		timePicker.setMax(LocalTime.parse("20:00"));
		if (pn.getHora() != null) {
			timePicker.setValue(pn.getHora());
		}else {
			timePicker.setValue(LocalTime.now());
			pn.setHora(LocalTime.now());
		}
		timePicker.addValueChangeListener(e -> {
			pn.setHora(timePicker.getValue());
			changePn(pn);
		});

		HorizontalContainer h = new HorizontalContainer();

		Button bTrash = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir notificação");
		bTrash.addClickListener(e -> {
			ConfirmationDialog cd = new ConfirmationDialog("Excluir", "Confirma exclusão?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(conf -> {
				// The entry leaves the save list in every case, but only one with an id is deleted
				// through the service right away; closing the dialog without saving does not bring
				// it back.
				notificacoes.remove(pn);
				if( pn.getId()!=null ) {
					pedidoNotificacaoService.delete(pn);
				}
				// Detaches row h from the element two levels above the trash button.
				e.getSource().getElement().getParent().getParent().removeChild(h.getElement());
				cd.close();
			});

		});
		
		Button btnGa = UIUtils.createSmallButton("Google Agenda");
		btnGa.addClickListener(e ->{
			// The end is one hour after the start, on the next date when that passes midnight.
			// Hyphens and colons are stripped from the formatted values.
			if (data.getValue() == null || timePicker.getValue() == null) {
				UIUtils.showNotification("Informe data e hora");
				return;
			}
			LocalDateTime fim = data.getValue().atTime(timePicker.getValue()).plusHours(1);
			String datas = getGAdate(data.getValue())
					+ "T"+ getGATime(timePicker.getValue()) + "/"
					+ getGAdate(fim.toLocalDate())  
					+ "T" + getGATime(fim.toLocalTime());
			// Event details combine the service's text for this entry with the note currently
			// typed, separated by an HTML line break.
			String detais = pedidoNotificacaoService.getMsgGA(pn) + "<BR>" + obs.getValue();
			
			Cliente c = pn.getPedido().getCliente();
			String location = c.getLogradouro() + ", " + c.getNumero() + " "
					+ c.getCidade() + " " + c.getEstado();
			// The guest added to the event is the e-mail of the user attached to the entry, which
			// for new rows is this dialog's user.
			String add = pn.getEstruturaUsuario().getUsuario().getEmail();
			String title = "Atividade " + pn.getPedido().getNumero();
			String link = "https://calendar.google.com/calendar/u/0/r/eventedit?text="+title+"&dates="+ datas + "&location=" + location +"&add=" + add +"&details=" + detais;
			// the link carries user input, so it is passed as a parameter instead of being spliced into the script
			UI.getCurrent().getPage().executeJs("window.open($0,'NeoGAWindow','width=1000,height=768')", link);
		});
		
		
		h.add(bTrash, cbTipo,  data, timePicker);
		// Only stored entries show the read-only login of the user attached to them.
		if (pn.getId() != null) {
			TextField tf = new TextField("Usuário criou");
			tf.setValue(pn.getEstruturaUsuario().getUsuario().getLogin());
			tf.setReadOnly(true);
			h.add(tf);
		}
		RadioButtonGroup<PedidoNotificacaoQuem> quem = new RadioButtonGroup<>("Notificar Quem");
		quem.setItems(PedidoNotificacaoQuem.values());
		quem.setItemLabelGenerator(PedidoNotificacaoQuem::name);
		// Registered before the initial value is set, so the setValue calls at the end of this
		// method already write the choice into pn. When the entry's user owns the order and picks
		// ME_NOTIFICAR, the value is forced to PROPRIETARIO_PEDIDO; that setValue fires this
		// listener again, which then stores it through the else branch.
		quem.addValueChangeListener(e -> {
			//Não pode selecionar o próprio dono para notificar quando ja é dono para notificar
			if( quem.getValue().equals(PedidoNotificacaoQuem.ME_NOTIFICAR) && pn.getEstruturaUsuario().getId().equals(pn.getPedido().getEstruturaUsuario().getId())) {
				UIUtils.showNotification("Você é o proprietário do pedido");
				pn.setQuem(PedidoNotificacaoQuem.PROPRIETARIO_PEDIDO);
				quem.setValue(PedidoNotificacaoQuem.PROPRIETARIO_PEDIDO);
			}else {
				pn.setQuem(quem.getValue());	
			}
		});
		if(pn.getQuem()!=null) {
			quem.setValue(pn.getQuem());
		}else {
			quem.setValue(PedidoNotificacaoQuem.PROPRIETARIO_PEDIDO);
		}
		h.add(quem,obs,btnGa);

		return h;
	}
	
	/**
	 * These two helpers build the compact date and time pieces of the calendar link's dates
	 * parameter from the shared US patterns.
	 */
	private String getGAdate(LocalDate data) {
		return data.format(FormatDate.US_DATE.toDTF()).replace("-", "");
	}
	private String getGATime(LocalTime hora) {
		return hora.format(FormatDate.US_TIME.toDTF()).replace(":", "");
	}
	// Alterou um PedidoNotificação, onde removerá o anterior e adicionará este novo
	// pedidoNotificacao para atualizar na lista
	private void changePn(PedidoNotificacao pn) {
		// Removes the first element equal to pn and appends pn, so the edited entry ends up last
		// in the list; if nothing matches, pn is only appended.
		for (int i = 0; i < notificacoes.size(); i++) {
			if (notificacoes.get(i).equals(pn)) {
				notificacoes.remove(i);
				break;
			}
		}
		notificacoes.add(pn);
	}
}
