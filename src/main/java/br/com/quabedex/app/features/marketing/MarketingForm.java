/*
 * Builds and runs a dialog that creates or edits a WhatsApp marketing campaign. show() rebuilds
 * the whole form from a Marketing entity, or from a new one, and loads the template, account and
 * attendant choices for the current estrutura. It also sets up an optional image upload and an
 * .xlsx upload for the number list. The upload listeners record file names in nomeImg and
 * nomeFile, which the save handler checks before copying the form into the entity. It then passes
 * the entity and both buffers' input streams to MarketingService.salvarCampanha. The oficial flag
 * switches between template mode and free-text mode.
 */
package br.com.quabedex.app.features.marketing;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.marketing.model.MarketingTipo;
import br.com.quabedex.app.features.marketing.service.MarketingService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.storage.model.UrlSign;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplateCampos;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTemplateService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vdurmont.emoji.EmojiParser;

import elemental.json.Json;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each Spring lookup its own instance, so the per-dialog fields below are
 * not shared between dialogs.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class MarketingForm extends Dialog implements SecurityContext, Serializable {
	private static final long serialVersionUID = 1L;
	@Autowired private MarketingService marketingService;
	@Autowired private WhatsAppAtendenteService whatsAppAtendenteService;
	@Autowired private WhatsAppTemplateService whatsAppTemplateService;
	@Autowired private WhatsAppContaService whatsappContaService;
	
	/**
	 * Set only by a successful image upload in this dialog; an image already stored on the entity
	 * is tracked through m's filename, not here.
	 */
	private String nomeImg = null;
	private TempFileMultiBuffer mBufferImg;
	private Upload uploadImg;
	
	/**
	 * Both null and empty mean "no number file" to the save check; it is filled by an upload, by
	 * an existing campaign's filename, or nulled when its items are deleted.
	 */
	private String nomeFile = "";
	private TempFileMultiBuffer mBufferFile;
	private Upload uploadFile;
	

	/**
	 * The entity being edited; the image-delete handler replaces it with the result of save().
	 */
	private Marketing m;
	
	/**
	 * Releases the temporary upload buffers when the dialog leaves the UI, so nothing uploaded is
	 * kept after closing.
	 */
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
		if (mBufferImg != null) {
			mBufferImg.clear();
		}
		if (mBufferFile != null) {
			mBufferFile.clear();
		}
	}
	
	public void show(EstruturaUsuario eu, Marketing marketing, boolean oficial) {
		
		// Clears the content and upload names of any earlier show() so nothing carries over.
		removeAll();
		nomeImg = null;
		nomeFile = "";
		setMaxWidth("600px");

		// The original marketing argument is kept apart from m so the success message can tell
		// "criada" from "alterada".
		m = marketing == null ? new Marketing() : marketing;
		add(UIUtils.createHeader("Criar nova campanha"));

		TextField txtNome = new TextField("Nome Campanha");
		txtNome.setWidthFull();
		if (m.getNomeCampanha() != null) {
			txtNome.setValue(m.getNomeCampanha());
		}
		add(txtNome);

		// Hidden and fixed to WHATSAPP; the save handler sets the type directly and never reads
		// this box.
		ComboBox<MarketingTipo> cbTipo = new ComboBox<>("Tipo Campanha", MarketingTipo.values());
		cbTipo.setItemLabelGenerator(Enum::name);
		cbTipo.setValue(MarketingTipo.WHATSAPP);
		cbTipo.setVisible(false);
		add(cbTipo);
		cbTipo.setWidthFull();
		
		Span spanCampos = new Span();
		spanCampos.setVisible(oficial);
		ComboBox<WhatsAppTemplate> cbTemplate = new ComboBox<WhatsAppTemplate>("Selecione o Template", whatsAppTemplateService.getByEstrutura(getEstrutura()));
		cbTemplate.addValueChangeListener(e -> {
			if (e.getValue() == null) {
				spanCampos.setText("");
				return;
			}
			// A null template text starts the description empty with no newline; e.g. text "Olá"
			// plus one field nome at position 1 gives "Olá\nCampo: nome Posição: 1\n".
			String dados = e.getValue().getTemplateText() == null ? "" : e.getValue().getTemplateText() + "\n";
			for(WhatsAppTemplateCampos wc : e.getValue().getCampos()) {
				dados += "Campo: " + wc.getCampo() + " Posição: " + wc.getPosicao() + "\n";
			}
			
			if(e.getValue().getObrigaImagem() != null && e.getValue().getObrigaImagem()){
				dados += "\nEste template obriga o envio de uma imagem";
			}
			
			spanCampos.setText(dados);
		});
		cbTemplate.setItemLabelGenerator(WhatsAppTemplate::getTemplateName);
		cbTemplate.setVisible(oficial);
		// The value is set after the listener is registered, so the listener runs and fills
		// spanCampos with the stored template's description when editing.
		if(m.getWhatsappTemplate() != null) {
			cbTemplate.setValue(m.getWhatsappTemplate());
		}
		
		ComboBox<WhatsAppConta> cbConta = new ComboBox<WhatsAppConta>("Conta");
		cbConta.setItemLabelGenerator(WhatsAppConta::getNumero);
		cbConta.setItems(whatsappContaService.getContaByEstruturaMarketing(getEstrutura()));
		if(m.getWhatsappConta() != null) {
			cbConta.setValue(m.getWhatsappConta());
		}

		add(UIUtils.createHeader("Imagem(Opcional)"));
		add(createUploadImg());

		// A stored image hides the upload, so at most one image exists; the name is shown as a
		// link with a delete button instead.
		if (m.getFilenameImg() != null) {
			uploadImg.setVisible(false);
			Span l = UIUtils.createSmallSpan(m.getFilenameImg());
			Button btnTrashImg = UIUtils.createSmallButton("Excluir", VaadinIcon.TRASH, "Excluir imagem");
			btnTrashImg.addClickListener(e -> {
				ConfirmationDialog cd = new ConfirmationDialog("Excluir Imagem", "Confirma exclusão da imagem?");
				cd.getCancel().addClickListener(event -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(event -> {
					// A storage failure is only reported; the entity still loses its image fields
					// and is saved, and the upload becomes available again.
					try {
						StorageUtil.deleteObject(m.getHashImagem(), "files-neosales");
					}catch (Exception e1) {
						UIUtils.showError("Erro ao excluir imagem " + e1.getMessage());
					}
					m.setFilenameImg(null);
					m.setHashImagem(null);
					m = marketingService.save(m);
					uploadImg.setVisible(true);
					btnTrashImg.setVisible(false);
					l.setVisible(false);
					cd.close();
				});
			});
			
			// The signed URL is created while the form is built, and the link opens it in a new
			// tab.
			UrlSign urlSign = StorageUtil.getUrlSign(m.getHashImagem(), "files-neosales");
			Anchor anchor = new Anchor(urlSign.getUrl(), l);
			anchor.setTarget("_blank");
			add(new HorizontalContainer(anchor, btnTrashImg).setTransparent());
		}

		TextArea ta = new TextArea("Mensagem");
		if (m.getMensagem() != null) {
			// Messages are stored with emojis as HTML decimal entities (see the save handler), so
			// they are converted back to Unicode for editing.
			ta.setValue(EmojiParser.parseToUnicode(m.getMensagem()));
		}
		ta.setVisible(!oficial);
		
		// Hidden; the value defaults to 60 seconds for new campaigns and is saved truncated to an
		// int.
		NumberField intervalo = new NumberField("Intervalo entre envios(Segundos)");
		intervalo.setStep(10);
		intervalo.setVisible(false);
		if(m.getIntervalo() != null) {
			intervalo.setValue((double)m.getIntervalo().intValue());
		}else {
			intervalo.setValue(60.);
		}
		
		ComboBox<WhatsAppAtendente> atendente = new ComboBox<>("Atendente (respostas)", whatsAppAtendenteService.getByEstrutura(getEstrutura()));
		atendente.setItemLabelGenerator(WhatsAppAtendente::getNome);
		atendente.setWidthFull();
		if(marketing != null && marketing.getAtendente() != null){
			atendente.setValue(marketing.getAtendente());
		}
		
		TextField txtSubtitle = new TextField("Sub titulo");
		if (m.getSubtitle() != null) {
			txtSubtitle.setValue(m.getSubtitle());
		}

		TextField txtBotao1 = new TextField("Botão 1");
		if (m.getBotao1() != null) {
			txtBotao1.setValue(m.getBotao1());
		}
		
		TextField txtBotao2 = new TextField("Botão 2");
		if (m.getBotao2() != null) {
			txtBotao2.setValue(m.getBotao2());
		}
		
		TextField txtBotao3 = new TextField("Botão 3");
		if (m.getBotao3() != null) {
			txtBotao3.setValue(m.getBotao3());
		}
		
		add(new VerticalLayout(cbConta, cbTemplate, spanCampos));
		add(atendente);
		add(ta);
		ta.setWidthFull();
		ta.setMinHeight("300px");
		
		// Subtitle and button fields are shown only in free-text mode, but the save handler
		// validates and stores them in both modes.
		if(!oficial) {
			HorizontalContainer h = new HorizontalContainer();
			h.add(txtSubtitle, txtBotao1, txtBotao2, txtBotao3);
			add(h);
			
		}
		add(UIUtils.createHeader(""));
		add(UIUtils.createHeader("Lista de números"));
		
		String mensagem = "<ul>\n" + 
				"  <li>Defina a primeira linha com o nome das colunas</li>\n" + 
				"  <li>É obrigatório uma coluna com o nome de #numero</li>\n" + 
				"  <li>As outras colunas você pode utilizar para substituir informações na sua mensagem, ex: #nome</li>\n" + 
				"</ul>";
		
		Div div = new Div();
		// The list content is a fixed string, so only constant markup goes into innerHTML.
		div.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");
		add(div);
		
		add(createUploadFile());

		// For a saved campaign with a number file, the upload is hidden and nomeFile is preset, so
		// saving passes the file check without a new upload. Deleting the items nulls nomeFile,
		// which forces a new upload before the next save.
		if (m.getId() != null) {
			if (m.getFilename() != null) {
				uploadFile.setVisible(false);
				nomeFile = m.getFilename();
				List<MarketingItem> lista = marketingService.getByMarketing(m);
				Span l = UIUtils.createSmallSpan("Total Números " + lista.size());
				Button btnTrash = UIUtils.createSmallButton("Excluir", VaadinIcon.TRASH, "Excluir imagem");
				btnTrash.addClickListener(e -> {
					ConfirmationDialog cd = new ConfirmationDialog("Excluir Itens",
							"Confirma exclusão de todos os itens?");
					cd.getCancel().addClickListener(event -> {
						cd.close();
					});
					cd.getConfirm().addClickListener(event -> {
						nomeFile = null;
						marketingService.deleteItens(m);
						cd.close();
						uploadFile.setVisible(true);
						btnTrash.setVisible(false);
						l.setVisible(false);
					});
				});
				add(new HorizontalContainer(l, btnTrash).setTransparent());
			}
		}

		Button btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.COGS, "Salvar campanha (Não inicia automaticamente)");
		// Saving is only allowed for new campaigns or those in EM_CRIACAO or PAUSADA status.
		btnSalvar.setEnabled(m.getStatus() == null || m.getStatus().equals(MarketingStatus.EM_CRIACAO) || m.getStatus().equals(MarketingStatus.PAUSADA));
		btnSalvar.addClickListener(event -> {
			try {

				if (txtNome.getValue() == null || txtNome.getValue().isEmpty()) {
					UIUtils.showNotification("Nome da campanha é obrigatorio\n");
					return;
				}

				// In free-text mode an image or a message is required, and only an image uploaded
				// in this dialog counts.
				if (!oficial && (nomeImg == null && (ta.getValue() == null || ta.getValue().isEmpty()))) {
					UIUtils.showNotification("Imagem ou Mensagem são obrigatorios\n");
					return;
				}

				if (nomeFile == null || nomeFile.isEmpty()) {
					UIUtils.showNotification("Arquivo com números é obrigatorio\n");
					return;
				}
				
				if(txtBotao1.getValue() != null && txtBotao1.getValue().length() > 20) {
					UIUtils.showNotification("Botão1 excedeu o tamanho de 20 caracteres\n");
					return;
				}
				
				if(txtBotao2.getValue() != null && txtBotao2.getValue().length() > 20) {
					UIUtils.showNotification("Botão2 excedeu o tamanho de 20 caracteres\n");
					return;
				}
				
				if(txtBotao3.getValue() != null && txtBotao3.getValue().length() > 20) {
					UIUtils.showNotification("Botão3 excedeu o tamanho de 20 caracteres\n");
					return;
				}
				
				// The 1024-character limit applies in both modes, even when the message field is
				// hidden.
				if(ta.getValue().length() > 1024) {
					UIUtils.showNotification("Mensagem excedeu 1024 caracteres\n");
					return;
				}
				
				// A template that requires an image needs a new upload; only nomeImg is checked.
				if(cbTemplate.getValue() != null && cbTemplate.getValue().getObrigaImagem() != null && cbTemplate.getValue().getObrigaImagem()) {
					if(nomeImg == null || nomeImg.isEmpty()) {
						UIUtils.showNotification("Este template obriga o envio de uma imagem\n");
						return;						
					}
				}
				
				if(cbConta.getValue() == null) {
					UIUtils.showNotification("Selecione uma conta");
					return;
				}
				
				// Each save resets the creation time and, further down, sets the status back to
				// EM_CRIACAO, so a paused campaign returns to creation.
				m.setDataHoraCriacao(LocalDateTime.now());
				m.setEstruturaUsuario(eu);
				// A stored image name wins; a newly uploaded name is used only when the entity has
				// none.
				if (m.getFilenameImg() == null) {
					m.setFilenameImg(nomeImg);
				}
				m.setFilename(nomeFile);

				m.setMensagem(EmojiParser.parseToHtmlDecimal(ta.getValue()));
				m.setNomeCampanha(txtNome.getValue());
				m.setStatus(MarketingStatus.EM_CRIACAO);
				m.setTipo(MarketingTipo.WHATSAPP);
				m.setIntervalo(intervalo.getValue().intValue());
				m.setAtendente(atendente.getValue());
				m.setSubtitle(txtSubtitle.getValue());
				m.setBotao1(txtBotao1.getValue());
				m.setBotao2(txtBotao2.getValue());
				m.setBotao3(txtBotao3.getValue());
				if(cbConta.getValue() != null) {
					m.setWhatsappConta(cbConta.getValue());
				}
				if(cbTemplate.getValue() != null) {
					m.setWhatsappTemplate(cbTemplate.getValue());
				}else {
					m.setWhatsappTemplate(null);
				}
				// Both streams are passed even when nothing was uploaded. Any exception falls into
				// the catch below, which leaves the dialog open with the buffers intact.
				marketingService.salvarCampanha(eu, m, mBufferImg.getInputStream(), mBufferFile.getInputStream());
				UIUtils.showNotification("Campanha " + (marketing == null ? "criada" : "alterada") + " com sucesso. Para iniciar clique no botão Iniciar Campanha");
				close();
			} catch (Exception ex) {
				UIUtils.showNotification("Erro ao criar campanha " + (ex.getMessage() == null ? "" : ex.getMessage()));
				return;
			}
			// Reset upload state once the campaign has been saved
			uploadImg.getElement().setPropertyJson("files", Json.createArray());
			nomeImg = null;
			mBufferFile.clear();
			mBufferImg.clear();
		});

		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar");
		btnFechar.addClickListener(event -> {
			close();
		});

		add(new FooterContainer(btnFechar, btnSalvar));
		open();
	}

	/**
	 * Clears the buffer from any earlier show() before replacing it, so its temporary files are
	 * released. Only one .xlsx file is accepted.
	 */
	private Upload createUploadFile() {
		if (mBufferFile != null) {
			mBufferFile.clear();
		}
		mBufferFile = new TempFileMultiBuffer();
		uploadFile = new Upload(mBufferFile);
		uploadFile.setMaxFiles(1);
		uploadFile.setAcceptedFileTypes(".xlsx");
		uploadFile.addSucceededListener(e -> {
			// This name is what the save check relies on; a rejected file leaves nomeFile
			// unchanged.
			nomeFile = e.getFileName();
			UIUtils.showNotification("Arquivo carregado com sucesso");
		});
		uploadFile.addFileRejectedListener(e -> {
			UIUtils.showNotification("Formato inválido, apenas .xlxs");
		});
		return uploadFile;
	}

	/**
	 * Same pattern as the number-file upload: the old buffer is cleared, one file is allowed, and
	 * only .png, .jpg or .jpeg is accepted.
	 */
	private Upload createUploadImg() {
		if (mBufferImg != null) {
			mBufferImg.clear();
		}
		mBufferImg = new TempFileMultiBuffer();
		uploadImg = new Upload(mBufferImg);
		uploadImg.setMaxFiles(1);
		uploadImg.setAcceptedFileTypes(".png", ".jpg", ".jpeg");
		uploadImg.addSucceededListener(e -> {
			// Setting nomeImg is what lets the free-text and template image checks pass when
			// saving.
			nomeImg = e.getFileName();
			UIUtils.showNotification("Arquivo carregado");
		});
		uploadImg.addFileRejectedListener(e -> {
			UIUtils.showNotification("Formato inválido, aceita apenas imagem");
		});
		return uploadImg;
	}

}
