/*
 * A Vaadin page where a signed-in user checks whether phone numbers have WhatsApp, either by
 * uploading an .xlsx whose first column holds the numbers or by typing a campaign name and a phone
 * list. Both paths pass a number set, a file name and the current structure user (getEu()) to
 * WhatsAppHaveExportService.processarLote, then refresh a lazy grid of that user's submitted
 * files. A credits bar shows the balance and opens extract, purchase and transfer dialogs, and
 * closing any of them reloads the balance. Master users also get grid deletion and a card that
 * sends single numbers through have(tel, true).
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.creditos.CreditosCompraView;
import br.com.quabedex.app.features.creditos.CreditosExtratoView;
import br.com.quabedex.app.features.creditos.CreditosTransferView;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.shared.handle.HandlerExcel;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHaveFile;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveExportService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.PermitAll;

import java.math.BigDecimal;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "whatsapp-have", layout = MainLayout.class)
@PageTitle("Consulta se número tem ou não Whatsapp")
@PermitAll
public class WhatsAppHaveView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final WhatsAppHaveExportService whatsAppHaveExportService;
	private final UsuarioHierarquiaService hierarquiaService;
	private final UsuarioService usuarioService;
	private final CreditosService creditosService;
	private final EstruturaUsuarioService eus;
	private final CreditosCompraView creditosCompraView;

	/**
	 * Read-only balance box, filled by atualizarSaldo as "R$ " plus the credit amount.
	 */
	private final TextField saldo = new TextField("Seus créditos");
	/**
	 * Kept as a field so the upload and campaign handlers can call refreshGrid on the same grid
	 * that getGrid configures.
	 */
	private final GridCrud<WhatsAppHaveFile> crud = new GridCrud<WhatsAppHaveFile>(WhatsAppHaveFile.class);
	private final HandlerExcel handlerExcel = new HandlerExcel();
	/**
	 * Empty means no upload is waiting; the upload success listener sets it, and a successful
	 * processing resets it.
	 */
	private String nomeArquivo = "";
	/**
	 * Holds the uploaded bytes until the process button reads them; it is cleared only after a
	 * successful batch.
	 */
	private TempFileMultiBuffer mBuffer;
	private ListField txtTelefones;
	private DownloadDialog dd;
	/**
	 * Created in createContent before getForce runs, because getForce places this field and
	 * btnForcar into its card and would get null otherwise.
	 */
	private TextArea taForce;
	private Button btnForcar;

	@Autowired
	public WhatsAppHaveView(WhatsAppHaveExportService whatsAppHaveExportService, UsuarioHierarquiaService hierarquiaService,
			UsuarioService usuarioService, CreditosService creditosService, EstruturaUsuarioService eus,
			CreditosCompraView creditosCompraView) {
		this.creditosCompraView = creditosCompraView;
		this.hierarquiaService = hierarquiaService;
		this.whatsAppHaveExportService = whatsAppHaveExportService;
		this.eus = eus;
		this.creditosService = creditosService;
		this.usuarioService = usuarioService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The whole content is built here on every attach and only when autenticado() holds;
		// otherwise only a notification is shown.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		dd = new DownloadDialog();
		this.saldo.setReadOnly(true);

		Button btnAtualizarSaldo = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Atualizar Saldo");
		btnAtualizarSaldo.addClickListener(e -> atualizarSaldo());

		Button btnExtrato = UIUtils.createSmallButton("Extrato");
		// Each dialog re-reads the balance when its close button is pressed, since an extract,
		// purchase or transfer can change the credits.
		btnExtrato.addClickListener(e -> {
			CreditosExtratoView cv = new CreditosExtratoView(creditosService);
			cv.create();
			cv.getCloseButton().addClickListener(close -> {
				cv.close();
				atualizarSaldo();
			});
		});

		Button btnComprarCreditos = UIUtils.createSmallButton("Comprar Créditos");
		btnComprarCreditos.addClickListener(e -> {
			creditosCompraView.create(getEu());
			creditosCompraView.getCloseButton().addClickListener(close -> {
				creditosCompraView.close();
				atualizarSaldo();
			});
		});

		Button btnTransferir = UIUtils.createSmallButton("Transferir Créditos");
		btnTransferir.addClickListener(e -> {
			CreditosTransferView ctv = new CreditosTransferView(getEu(), creditosService, eus, hierarquiaService);
			ctv.create();
			ctv.getCloseButton().addClickListener(close -> {
				ctv.close();
				atualizarSaldo();
			});
		});

		taForce = new TextArea();
		taForce.setHeight("400px");
		
		btnForcar = UIUtils.createSmallButton("Forcar");		
		btnForcar.addClickListener(e -> {
			// A null or blank text area stops here, so no service call is made.
			if(taForce.getValue() == null || taForce.getValue().isBlank()) {
				showNotification("Informe pelo menos um numero para forcar");
				return;
			}
			
			// Each line is sent as typed, with the flag set to true; for example "111\n222" gives
			// have("111", true) and then have("222", true), and the notification appears only
			// after every call returns.
			String[] arr = taForce.getValue().split("\n");
			for (String tel : arr) {				
				whatsAppHaveExportService.have(tel, true);				
			}
			
			showNotification("Finalizado");
			taForce.clear();		
		});
		
		VerticalContainer v = new VerticalContainer();
		v.add(new HorizontalContainer(saldo, btnAtualizarSaldo, btnExtrato, btnComprarCreditos, btnTransferir).setSpacingOn());
		
		// getForce must come after the text area and button exist, and it is placed last in this
		// row.
		v.add(new HorizontalContainer(createUpload(), createCampanha(), this.getForce()).setSpacingOn());
		v.add(getGrid());
		// Loads the balance once when the page is built; after that it changes only through the
		// refresh button or a dialog close.
		atualizarSaldo();

		return v;
	}

	private GridCrud<WhatsAppHaveFile> getGrid() {
		// Calling setColumns with no names removes the columns generated from the bean, so the
		// columns below are the only ones, even when the page is attached again.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<WhatsAppHaveFile, Span>) p -> {
			return UIUtils.createBreakWrapSpan(p.getNomeArquivo());
		})).setHeader("Nome").setFlexGrow(0).setWidth("250px");
		
		crud.getGrid().addColumn(new TextRenderer<>(
				(ItemLabelGenerator<WhatsAppHaveFile>) p -> p.getDataHora().format(FormatDate.DATETIME_BR.toDTF())))
				.setHeader("Data/Hora");
		
		crud.getGrid().addColumn(
				new TextRenderer<>((ItemLabelGenerator<WhatsAppHaveFile>) p -> p.getStatusAnalise().name()))
				.setHeader("Status");
		
		crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<WhatsAppHaveFile, Span>) p -> {
			return UIUtils.createBreakWrapSpan(p.getObservacao());
		})).setHeader("Observação").setFlexGrow(0).setWidth("250px");
		
		crud.getGrid().addComponentColumn((ValueProvider<WhatsAppHaveFile, Component>) item -> {
			Button b = UIUtils.createSmallButton("Download");
			// The download button only shows when the row has a non-empty file hash; the click
			// handler still turns a null hash into an empty string.
			b.setVisible(item.getHashArquivo() != null && !item.getHashArquivo().isEmpty());
			b.addClickListener(e -> {
				String hash = item.getHashArquivo() == null ? "" : item.getHashArquivo();
				dd.open(hash, item.getNomeArquivo());
			});
			return b;
		}).setHeader("Download");
	
		crud.getCrudFormFactory().setVisibleProperties();
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		// Only master users can delete rows, and a delete goes straight to the service.
		crud.getDeleteButton().setVisible(isMaster());
		crud.setCrudListener(new LazyCrudListener<WhatsAppHaveFile>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<WhatsAppHaveFile, ?> getDataProvider() {
				// The grid fetches pages lazily; OffsetBasedPageRequest turns the query's offset
				// and limit into a page for the current structure user, and the long count is cast
				// to int for the provider.
				return DataProvider
						.fromCallbacks(
								query -> whatsAppHaveExportService.getByEstruturaUsuario(getEu(), new OffsetBasedPageRequest(query)).stream(),
								query -> (int) whatsAppHaveExportService.countByEstruturaUsuario(getEu()));
			}

			@Override
			public WhatsAppHaveFile add(WhatsAppHaveFile p) {
				// Add and update do nothing and return null; their buttons are hidden above, so
				// the grid only lists and deletes.
				return null;
			}

			@Override
			public WhatsAppHaveFile update(WhatsAppHaveFile p) {
				return null;
			}

			@Override
			public void delete(WhatsAppHaveFile p) {
				whatsAppHaveExportService.delete(p);
			}
		});

		return crud;
	}

	private Card createUpload() {
		mBuffer = new TempFileMultiBuffer();
		Upload upload = new Upload(mBuffer);
		// One .xlsx file at a time; other types go to the rejection listener.
		upload.setMaxFiles(1);
		upload.setAcceptedFileTypes(".xlsx");
		upload.addSucceededListener((ComponentEventListener<SucceededEvent>) e -> {
			this.nomeArquivo = e.getFileName();
			UIUtils.showNotification("Arquivo carregado, clique em processar");
		});

		upload.addFileRejectedListener(e -> {
			UIUtils.showNotification("Formato inválido, apenas .xlxs");
		});

		// Structures of type CLARO see the label "Inserir" and all others see "Processar"; the
		// click action is the same.
		Button processar = UIUtils.createSmallButton(getTipoEstrutura().equals(EstruturaTipoEnum.CLARO) ? "Inserir" : "Processar", VaadinIcon.COGS, "Iniciar processamento");
		processar.addClickListener(e -> {
			// An empty name means no upload has succeeded since the last batch, so nothing is read
			// from the buffer.
			if (nomeArquivo.isEmpty()) {
				UIUtils.showNotification("Selecione o arquivo.");
			} else {
				try {
					// Only the first column is read into a Set, so repeated numbers in the sheet
					// are sent once.
					Set<String> numeros = handlerExcel.getValueFirstColumn(mBuffer.getInputStream());
					whatsAppHaveExportService.processarLote(getEu(), nomeArquivo, numeros);
					UIUtils.showProcessNotification();
					this.nomeArquivo = "";
					mBuffer.clear();
				} catch (Exception ex) {
					// On failure the file name and buffer are kept, and the steps below still run.
					showNotification(ex.getMessage());
				}
				// These pauses block the request thread about three seconds each before the
				// upload's file list is emptied through its "files" property and the grid is
				// reloaded.
				SleepUtil.inSeconds(3);
				upload.getElement().setPropertyJson("files", Json.createArray());
				SleepUtil.inSeconds(3);
				crud.refreshGrid();
			}
		});
	
		Card card = new Card();
		card.setHeader("Upload arquivos");			
		card.setContent(upload);
		card.setFooter(processar);
		card.getContentBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		card.getContentBox().setHeightFull();
		card.setWidth("400px"); 
		card.setHeightFull(); 
		
		return card;
	}

	private Component createCampanha() {
		TextField txtNomeProcesso = new TextField();
		txtNomeProcesso.setLabel("Nome Campanha");
		txtTelefones = new ListField(ListFieldTypeEnum.TELEFONE, "Telefones");
		Button btnLista = UIUtils.createSmallButton("Processar", VaadinIcon.COGS, "Iniciar processamento");
		btnLista.addClickListener(e -> {
			if (txtNomeProcesso.isEmpty() || txtTelefones.isEmpty()) {
				UIUtils.showNotification("Nome Campanha e lista Cnpj's são obrigatórios.");
			} else {
				
				try {					
					// The campaign name becomes the file name with ".xlsx" added, so "Promo" is
					// stored as "Promo.xlsx".
					whatsAppHaveExportService.processarLote(getEu(), (txtNomeProcesso.getValue() + ".xlsx"), txtTelefones.getValue());
				}catch (Exception ex) {
					showNotification(ex.getMessage());
					// A failed batch returns at once, so the grid is not refreshed and both inputs
					// keep their values.
					return;
				}
				
				SleepUtil.inSeconds(3);
				UIUtils.showProcessNotification();
				crud.refreshGrid();
				txtNomeProcesso.setValue("");
				txtTelefones.clear();
			}
		});

		Card card = new Card();
		card.setHeader("Campanha processo");			
		card.setContent(txtNomeProcesso, txtTelefones);
		card.setFooter(btnLista);
		card.getContentBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		card.getContentBox().setHeightFull();
		card.setWidth("400px"); 
		
		return card;
	}

	private void atualizarSaldo() {
		BigDecimal saldoUsuario = usuarioService.getCreditos(getEu().getUsuario());
		// A user with no credit value is shown as zero; for example 15.50 shows as "R$ 15.50" and
		// null as "R$ 0".
		if(saldoUsuario == null) {
			saldoUsuario = BigDecimal.ZERO;
		}		
		this.saldo.setValue("R$ " + saldoUsuario.toString());
	}
	
	private Card getForce() {
		Card card = new Card();
		card.setHeader("Forcar Números");			
		card.setContent(taForce);
		card.setFooter(btnForcar);
		card.getContentBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		card.getContentBox().setHeightFull();
		card.setWidth("400px"); 
		card.setHeightFull();
		// Built for everyone but shown only to master users.
		card.setVisible(isMaster());
		return card;
	}

}
