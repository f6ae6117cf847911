/*
 * Shows the marketing campaigns of the logged-in user's hierarchy in a lazily paged GridCrud, with
 * a row of buttons that act on the selected campaign once its status has been checked: start,
 * pause, edit, test or export. The screen is built in onAttach and only for an authenticated user.
 * createContent calls povoaContas before anything else, which lists the user's WhatsApp channels
 * and sets apiOficial, and that flag is later passed to MarketingForm. How a campaign starts
 * depends on the first account of its owner's structure: an official-API account sends through
 * MarketingSendService, otherwise MarketingService runs the normal start. Closing the form reloads
 * the grid.
 */
package br.com.quabedex.app.features.marketing;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.marketing.service.MarketingSendService;
import br.com.quabedex.app.features.marketing.service.MarketingService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "marketing", layout = MainLayout.class)
@PageTitle("Campanhas de Marketing")
@RolesAllowed("MARKETING_VIEW")
public class MarketingView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final MarketingService marketingService;
	private final MarketingForm marketingForm;
	private final MarketingSendService marketingSendService;
	private final WhatsAppContaService whatsappContaService;
	/**
	 * Assigned only in createContent. The click listeners and the form close listener read it when
	 * they run, not when they are created.
	 */
	private GridCrud<Marketing> crud;
	private HorizontalContainer containerContas;
	/**
	 * Set to true when any channel listed by the latest povoaContas call has the official API
	 * flag. Each call resets it to false first.
	 */
	private Boolean apiOficial;
	/**
	 * Created with each content build and reused by the Export button.
	 */
	private DownloadDialog dd;

	@Autowired
	public MarketingView(MarketingService marketingService, MarketingForm marketingForm,
			MarketingSendService marketingSendService, WhatsAppContaService whatsappContaService) {
		this.marketingService = marketingService;
		this.whatsappContaService = whatsappContaService;
		this.marketingSendService = marketingSendService;
		this.marketingForm = marketingForm;
		// Runs whenever the form closes, whether it was saved or cancelled, so a new or edited
		// campaign appears in the grid.
		marketingForm.addOpenedChangeListener(e -> {
			if (!e.isOpened())
				crud.refreshGrid();
		});
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Without authentication the view content is never set, so neither the grid nor the
		// buttons exist and only a notification appears.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		dd = new DownloadDialog();

		containerContas = new HorizontalContainer().setSpacingOn();
		// Runs before the buttons are wired, so apiOficial already holds a value when New or Edit
		// is clicked.
		povoaContas();
		Button btnPausar = UIUtils.createSmallButton("Pausar Campanha", VaadinIcon.PAUSE);
		btnPausar.addClickListener(e -> {
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma campanha para pausar");
				return;
			}
			// Single selection is assumed: only the first selected item is used.
			Marketing m = crud.getGrid().getSelectedItems().iterator().next();
			// Only a campaign in PROCESSANDO can be paused. Any other status stops here with a
			// notification.
			if (!m.getStatus().equals(MarketingStatus.PROCESSANDO)) {
				showNotification("Só consigo pausar campanhas no status PROCESSANDO");
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Pausar", "Confirma PAUSA da campanha?");
			cd.getCancel().addClickListener(ev -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(ev -> {
				marketingService.pausarCampanha(m);
				showNotification("Campanha pausada com sucesso");
				cd.close();
				crud.refreshGrid();
			});
		});
		Button btnIniciar = UIUtils.createSmallButton("Iniciar Campanha", VaadinIcon.START_COG);
		btnIniciar.addClickListener(e -> {
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma campanha para iniciar");
				return;
			}
			Marketing m = crud.getGrid().getSelectedItems().iterator().next();
			// Both a new campaign (EM_CRIACAO) and a paused one (PAUSADA) can be started, so the
			// same button also resumes.
			if (!m.getStatus().equals(MarketingStatus.EM_CRIACAO) && !m.getStatus().equals(MarketingStatus.PAUSADA)) {
				showNotification("Só consigo iniciar campanhas no status EM_CRIACAO e PAUSADA");
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Iniciar", "Confirma inicio da campanha?");
			cd.getCancel().addClickListener(ev -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(ev -> {
				try {
					// Accounts are looked up by the structure of the campaign owner's user, not by
					// the structure of the logged-in user.
					List<WhatsAppConta> contas = whatsappContaService
							.getContaByEstruturaMarketing(m.getEstruturaUsuario().getEstrutura());
					if (contas == null || contas.size() <= 0)
						throw new BusinessException("Não há instancias de marketing configuradas, por favor contacte o suporte");

					// Only the first account decides the mode. For example, with accounts [A
					// official, B not official] and no account on the campaign, sending starts on
					// A. If the campaign has its own account, that account is used instead.
					if (contas.get(0).getApiOficial()) {
						if (m.getWhatsappConta() != null) {
							marketingSendService.iniciarCampanha(m, m.getWhatsappConta());
						} else {
							marketingSendService.iniciarCampanha(m, contas.get(0));
						}
					} else {
						marketingService.iniciarCampanhaNormal(m);
					}
					showNotification("Campanha iniciada com sucesso");
					crud.refreshGrid();
				} catch (Exception ex) {
					showNotification(ex.getMessage());
				}
				cd.close();
				crud.refreshGrid();
			});
		});
		Button btnAdd = UIUtils.createSmallButton("Nova Campanha", VaadinIcon.PLUS, "Nova Campanha");
		btnAdd.addClickListener(e -> {
			// A null campaign makes the form create a new one.
			marketingForm.show(getEu(), null, apiOficial);
		});
		Button btnEdit = UIUtils.createSmallButton("Editar Campanha", VaadinIcon.PENCIL, "Editar Campanha");
		btnEdit.addClickListener(e -> {
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma campanha para iniciar");
				return;
			}
			Marketing m = crud.getGrid().getSelectedItems().iterator().next();
			marketingForm.show(getEu(), m, apiOficial);
		});
		Button btnTeste = UIUtils.createSmallButton("Testar", VaadinIcon.BUG, "Testar envio");
		btnTeste.addClickListener(e -> {
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma campanha para iniciar");
				return;
			}
			Marketing m = crud.getGrid().getSelectedItems().iterator().next();
			// Test sends are allowed only before the campaign is started.
			if (!m.getStatus().equals(MarketingStatus.EM_CRIACAO)) {
				showNotification("Só consigo Testar campanhas no status EM_CRIACAO");
				return;
			}
			showTeste(m);
		});
		Button btnExportar = UIUtils.createSmallButton("Exportar", VaadinIcon.TABLE, "Exportar itens");
		btnExportar.addClickListener(e -> {
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione uma campanha para EXPORTAR");
				return;
			}
			Marketing m = crud.getGrid().getSelectedItems().iterator().next();
			// The service returns a URL, which the download dialog offers under a fixed file name.
			String url = marketingService.exportar(m);
			dd.open(url, "Exportacao-itens-marketing.xlsx", true);
		});

		crud = new GridCrud<>(Marketing.class);
		// Calling setColumns with no arguments removes the columns generated from Marketing's
		// properties, leaving only the columns added below.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getNomeCampanha());
		})).setHeader("Nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getFilename());
		})).setHeader("Arquivo").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getTipo().name();
		})).setHeader("Tipo").setFlexGrow(0).setWidth("150px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getStatus().name();
		})).setHeader("Status").setFlexGrow(0).setWidth("200px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			return p.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF());
		})).setHeader("Inicio").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> {
			// The end time is blank while the campaign has none. The start column above formats
			// its value with no null check.
			return p.getDataHoraFim() == null ? "" : p.getDataHoraFim().format(FormatDate.DATETIME_BR.toDTF());
		})).setHeader("Fim").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getObservacao());
		})).setHeader("Observação").setFlexGrow(0).setWidth("250px");

		// The built-in form shows no fields and its add and update buttons are hidden, so
		// MarketingForm does creating and editing. Delete shows only with MARKETING_DELETE.
		crud.getCrudFormFactory().setVisibleProperties();
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("MARKETING_DELETE"));
		crud.setCrudListener(new LazyCrudListener<>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<Marketing, Void> getDataProvider() {
				// Two callbacks: one fetches a page using the query's offset and limit, the other
				// counts every campaign for the same user so the grid can size its scroll.
				return DataProvider.fromCallbacks(query -> marketingService
						.getByHierarquia(getEu(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) marketingService.countByHierarquia(getEu()));
			}

			@Override
			public Marketing add(Marketing item) {
				// With the built-in add and update buttons hidden, saving happens in MarketingForm
				// rather than here.
				return null;
			}

			@Override
			public Marketing update(Marketing item) {
				return null;
			}

			@HasPermissionMethod("MARKETING_DELETE")
			@Override
			public void delete(Marketing item) {
				marketingService.delete(item);
			}
		});
		Button btnContas = UIUtils.createSmallButton("Verificar Canais");
		btnContas.addClickListener(e -> {
			// Each channel's integration is checked, then the list is rebuilt so the field text
			// and colours show the refreshed state.
			for (WhatsAppConta wc : whatsappContaService.getContaByEstruturaMarketing(getEstrutura())) {
				whatsappContaService.checkIntegration(wc);
			}
			povoaContas();
		});
		FlexBoxLayout main = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN);
		main.setHeightFull();
		main.add(new HorizontalContainer(btnAdd, btnEdit, btnIniciar, btnPausar, btnTeste, btnExportar).setTransparent());
		main.add(new Span("Meus Canais"));
		main.add(new HorizontalContainer(containerContas, btnContas));
		main.add(crud);
		return main;
	}

	private void povoaContas() {
		// Clearing first keeps repeated calls, such as after Verificar Canais, from duplicating
		// fields.
		containerContas.removeAll();
		apiOficial = false;
		for (WhatsAppConta wc : whatsappContaService.getContaByEstruturaMarketing(getEstrutura())) {
			if (wc.getApiOficial())
				apiOficial = true;
			TextField tf = new TextField();
			tf.setReadOnly(true);
			// Shows number, state and observation. For example, an active account with number N
			// and no observation shows "N Ativo  ".
			tf.setValue(wc.getNumero() + " " + (wc.isAtivo() ? "Ativo" : "Inativo") + " " + (wc.getObservacao() == null ? "" : wc.getObservacao()) + " ");
			// Inactive accounts are widened and given a light yellow background so they stand out.
			if (!wc.isAtivo()) {
				tf.setWidth("300px");
				UIUtils.setBackgroundColor(Color.LIGHTYELLOW, tf);
			}
			containerContas.add(tf);
		}
	}

	private void showTeste(Marketing m) {
		// The items are loaded once, when the dialog opens. Every click on Testar searches this
		// same list.
		List<MarketingItem> itens = marketingService.getByMarketing(m);
		Dialog d = new Dialog();
		d.add(UIUtils.createSmallSpan("Informe o número para teste"));
		d.add(UIUtils.createSmallSpan("*Tem que estar na planilha"));
		TextField txtTel = new TextField("");
		Button btnTest = UIUtils.createSmallButton("Testar");
		btnTest.addClickListener(e -> {
			// Non-digits are stripped, then the result must equal an item's number exactly. For
			// example, "(11) 2345-6789" becomes "1123456789".
			String numero = StringUtil.numbersOnly(txtTel.getValue());
			for (MarketingItem mi : itens) {
				if (mi.getNumero().equals(numero)) {
					// The returned item replaces the loop variable so that its error field
					// reflects this send.
					mi = marketingSendService.enviar(mi, null);
					if (mi.getErro() != null) {
						showNotification("Erro ao enviar: " + mi.getErro());
					} else {
						showNotification("Enviado com sucesso");
					}
					// After a test send the campaign's completion is checked. The return stops the
					// search at the first matching number.
					marketingService.checkFinish(m);
					return;
				}
			}
			// Reached only when no item number matches.
			showNotification("Número não encontrado na planilha.");
		});
		Button btnClose = UIUtils.createSmallButton("Fechar");
		btnClose.addClickListener(e -> {
			d.close();
		});
		d.add(new HorizontalContainer(txtTel, btnTest).setTransparent());
		d.add(new FooterContainer(btnClose));
		d.open();
	}

}
