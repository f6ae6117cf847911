/*
 * Builds one chat bubble for a WhatsApp message, picking a body renderer from the message kind and
 * content type and then appending a reactions line, a footer with author and time, an error line
 * and a delivery-status icon. The image and video renderers share one pop-up container and one
 * download anchor, re-filling them on each click. Text is HTML-escaped before being written as
 * innerHTML, so only the line breaks the code inserts become markup. Stored media is reached
 * through signed URLs or stream resources from StorageUtil. A failure while building any media
 * body is caught and replaced by a short error text.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.AudioPlayer;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.VideoView;
import br.com.quabedex.app.components.containers.Container;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.shared.model.TranscricaoAudio;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.StreamResource;
import com.vdurmont.emoji.EmojiParser;

/**
 * The layout is chosen once when the view is built; only setStatus can refresh parts of it
 * afterwards.
 */
public class WhatsMsgView  extends VerticalContainer implements SecurityContext{

	private static final long serialVersionUID = 1L;
	
	private final WhatsAppMensagem msg;
	private final TranscricaoAudioService transcricaoAudioService;
	
	/**
	 * Pop-up reused by every image and video click: it is cleared before the new enlarged media is
	 * inserted.
	 */
	private final Container containerImage = new Container();
				
	private final HorizontalContainer containerStatus = new HorizontalContainer();

	private final Span spanReacoes = new Span();
	
	private final Span spanError = new Span();
	
	/**
	 * Wraps the pop-up's save button so that a click on it downloads whatever href the last image
	 * or video click set.
	 */
	private final Anchor anchorDownload = new Anchor();
	
	public WhatsMsgView(WhatsAppMensagem msg, TranscricaoAudioService transcricaoAudioService) {
		super();
		
		this.msg = msg;
		this.transcricaoAudioService = transcricaoAudioService;
		
		this.create();
	}
	
	/**
	 * Can be called again later to refresh the bubble: the status icon is always replaced, but
	 * reactions and the error text are only overwritten when the new message has a value, so an
	 * earlier value stays on screen otherwise.
	 */
	public void setStatus(WhatsAppMensagem msg) {		
		containerStatus.removeAll();
		containerStatus.add(new WhatsStatusImage(msg.getStatus(), msg.getTipo()));
		
		if(msg.getReacoes() != null) {
			spanReacoes.setText(msg.getReacoes());
		}	
		
		if(msg.getObservacoes() != null && !msg.getObservacoes().isEmpty()) {
			spanError.setText(msg.getObservacoes());
		}	
	}	
	
	private void create() {
		
		getElement().getStyle().set("width", "auto");
		getElement().getStyle().set("border-radius", "10px");
		
		addClassNames("shadow-m");
		setHorizontalAlign(Alignment.END);
		
		
		if(!isMobileDevice()){
			setMaxWidth("80%");
		}else {
			setMaxWidth("90%");
		}
		
		setPadding(true);
		setSpacing(false);
		
		spanReacoes.setTitle("Reações à mensagem");			
		spanError.setTitle("Erro ao enviar a mensagem");
		spanError.getStyle().set("color", "#410606");
		spanError.getStyle().set("font-weight", "bolder");
		
		containerStatus.setWidth("20px");
		containerStatus.setHeight("20px");
		containerStatus.setVerticalAlign(Alignment.CENTER);				
		
		// The save button is relabelled here and then moved inside the download anchor just below.
		containerImage.getButtonClose().addClickListener(event -> containerImage.close());
		containerImage.getButtonSave().setText("Download");
		containerImage.getFooter().add(anchorDownload);
		containerImage.setHeader("Visualização Imagem");
		
		anchorDownload.getElement().setAttribute("download", true);
		anchorDownload.add(containerImage.getButtonSave());
		
		// Notes are detected by message kind before any content type is checked, so a note never
		// uses a media renderer; a content type that matches no branch adds no body at all.
		if (msg.getTipo().equals(WhatsAppMensagemTipoEnum.ANOTACAO)) {
			createAnotationContent();
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.AUDIO)) {
			createAudioContent();		
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.ARQUIVO)) {
			createDocContent();	
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.IMAGEM)) {
			createImageContent();		
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.TEXTO)) {
			createTextContent();			
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.TEMPLATE)) {
			createTemplateContent();				
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.BUTTONS)) {
			createButtonContent();			
		} else if (msg.getContentTipo().equals(WhatsAppContentTipoEnum.VIDEO)) {
			createVideoContent();
		} 
		
		//Adiciona a linha de reacoes a mensagem
		add(spanReacoes);
					
		//Adiciona a linha inferior com informacoes relativas a mensagem 
		setFooter();
		
		//Adiciona a mensagem de erro na linha inferior se houver 
		add(spanError);
		
		//Adiciona a linha de status a mensagem
		setStatus(msg);
	}
	
	/**
	 * Sent messages align to the end and show the author's name, time and status icon; received
	 * ones align to the start and show only the time; notes show name and time without alignment
	 * or color changes here.
	 */
	private void setFooter() {
		
		HorizontalContainer footerContainer = new HorizontalContainer();				
		
		Span footerSpan = new Span();
		footerSpan.setEnabled(false);										
		footerSpan.getStyle().set("text-align-last", "end");
		footerSpan.setWidth("100%");
		
		if(msg.getTipo().equals(WhatsAppMensagemTipoEnum.ENVIADA)) {					
			footerSpan.setText(msg.getEstruturaUsuario().getUsuario().getNome() + " " + msg.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF()));
			
			getStyle().set("align-self", "end");
			getStyle().set("background-color", "#005C4B");
						
			// The status container only enters the layout for sent messages, so setStatus changes
			// nothing visible for other kinds.
			footerContainer.add(footerSpan, containerStatus);
			footerContainer.setNoWrap().setHorizontalAlign(JustifyContentMode.END);
						
		}else if(msg.getTipo().equals(WhatsAppMensagemTipoEnum.RECEBIDA)) {
			footerSpan.setText(msg.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF()));
			
			getStyle().set("align-self", "start");
			getStyle().set("background-color", "#202C33");
			
			footerContainer.add(footerSpan);
			footerContainer.setNoWrap().setHorizontalAlign(JustifyContentMode.END);
			
		}else if(msg.getTipo().equals(WhatsAppMensagemTipoEnum.ANOTACAO)) {
			footerSpan.setText(msg.getEstruturaUsuario().getUsuario().getNome() + " " + msg.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF()));
			footerContainer.add(footerSpan);
			footerContainer.setNoWrap().setHorizontalAlign(JustifyContentMode.END);
		}
			
		add(footerContainer);
	}
	
	private void createButtonContent() {
		add(UIUtils.createButton(msg.getContent(), VaadinIcon.REPLY));
	}
	
	private void createTemplateContent() {
		try{
			Span span = new Span("Template " + msg.getContent());
			span.getStyle().set("color", Color.WHITE.getValue());
			
			add(span);
			
		}catch(Exception e){
			add(new Span("Erro ao enviar Template "));
		}		
	}
	
	/**
	 * The signed URL is requested while building the view, so a storage failure here replaces the
	 * whole body, including the transcription button, with the error text.
	 */
	private void createAudioContent() {
		try{				
			//Audio player
			AudioPlayer player = new AudioPlayer();
			player.setSource(StorageUtil.getUrlSign(msg.getUrlFile(), "bucket-neosales").getUrl());
			add(player);
			
			//Botao de TRANSCRICAO
			Button btnTranscription = UIUtils.createSmallButton("Transcrição", VaadinIcon.ELLIPSIS_CIRCLE, "Transcrição do áudio");
			// The transcription service is only called when the button is clicked, not when the
			// bubble is built.
			btnTranscription.addClickListener(event -> {	
				showTranscription(transcricaoAudioService, msg.getUrlFile());
			});
			add(btnTranscription);
			
			//Se tiver texto
			if(msg.getContent() != null) {
				createTextContent();			
			}
					
		}catch(Exception e){
			add(new Span("Não consegui acessar o audio"));
		}		
	}
	
	private void createDocContent() {
		try {
			// With no stored file the message is shown as plain text instead.
			if(msg.getUrlFile() == null ||  msg.getUrlFile().isEmpty()) {
				createTextContent();
				return;
			}
			
			Anchor anchor = new Anchor(StorageUtil.getUrlSign(msg.getUrlFile(), "bucket-neosales").getUrl(), msg.getFileName());
			anchor.getElement().setAttribute("download", true);
			anchor.setTarget("_blank");
			add(anchor);	
			
			// The file name is shown both as the link text and, when not empty, as a separate line
			// below.
			if(msg.getFileName() != null && !msg.getFileName().isEmpty()) {
				add(new Span(msg.getFileName()));
			}
		}catch(Exception e){
			add(new Span("Não consegui acessar o Documento"));
		}
	}
	
	private void createVideoContent() {
		try{			
			// The signed URL is computed once and reused by both the thumbnail and the enlarged
			// player, and also as the download target.
			String url = StorageUtil.getUrlSign(msg.getUrlFile(), "bucket-neosales").getUrl();
			
			VideoView video = new VideoView();				
			video.show(url);
			video.setMaxHeight("200px");
			video.setMaxWidth("200px");
			add(video);
			
			video.addClickListener(event -> {		
				VideoView videoExpanded = new VideoView();
				videoExpanded.show(url);
				videoExpanded.setMaxHeight("450px");
				
				anchorDownload.setHref(url);
				containerImage.clear();
				containerImage.insert(videoExpanded);
				containerImage.open();
			});			
		}catch(Exception e){
			add(new Span("Não consegui baixar o arquivo " + msg.getFileName()));
		}		
	}
	
	private void createImageContent() {
		try{		
			// One stream resource serves the thumbnail, the enlarged image and the download link.
			StreamResource sr = StorageUtil.getStreamResource(msg.getUrlFile(), msg.getFileName(), "bucket-neosales");						
			
			Image image = new Image(sr, msg.getFileName());
			image.setMaxWidth("200px");
			image.setMaxHeight("200px");
			add(image);
			
			if(msg.getContent() != null && !msg.getContent().isEmpty()) {
				//Tem texto junto com a imagem
				createTextContent();
			}
			
			image.addClickListener(event -> {
				anchorDownload.setHref(sr);
				containerImage.clear();
				containerImage.insert(new Image(sr, msg.getFileName()));						
				containerImage.open();
			});						
		}catch(Exception e){
			add(new Span("Não consegui baixar o arquivo " + msg.getFileName()));
		}		
	}
	
	/**
	 * Escaping happens before newlines become line breaks, so the inserted tags are the only
	 * markup; for example "a<b\nc" becomes "a&lt;b<BR>c".
	 */
	private void createTextContent() {		
		if(msg.getContent() == null) return;
		
		Div div = new Div();
		div.setMaxWidth("100%");
		div.getStyle().set("overflow-wrap", "anywhere");			
		div.getElement().setProperty("innerHTML", escapeHtml(msg.getContent()).replace("\n", "<BR>"));
		div.getStyle().set("color", Color.WHITE.getValue());
		
		add(div);
	}
	
	private void createAnotationContent() {		
		if(msg.getContent() == null) return;
		
		setWidth("100%");
		setMaxWidth("100%");
		getStyle().set("align-items", "center");
		getStyle().set("background-color", "#205371");
		setHorizontalAlign(Alignment.CENTER);
		
		// Only the message content is escaped; the fixed prefix with its break tags is added as
		// markup, and newlines are turned into breaks after escaping.
		String content ="Anotacao, o usuario nao vera essa mensagem";
		content += "<BR><BR>" + escapeHtml(msg.getContent());
		content = content.replace("\n", "<BR>");
		
		Div div = new Div();
		div.setMaxWidth("100%");
		div.getStyle().set("overflow-wrap", "anywhere");	
		
		div.getElement().setProperty("innerHTML", content);
		div.getStyle().set("color", Color.WHITE.getValue());
		
		add(div);
	}
	
	/**
	 * The dialog is created before the try so the failure path can close it; on any error only a
	 * notification is shown and no dialog opens.
	 */
	private void showTranscription(TranscricaoAudioService service, String urlFile) {
		
		Dialog dialog = new Dialog();
		
		try {
			TranscricaoAudio ta = service.get(urlFile);
			
			Card card = new Card();
			card.setMaxWidth("350px");
			
			Button btnClose = UIUtils.createSmallButton("Fechar");
			btnClose.addClickListener(event -> dialog.close());
			
			Div div = new Div();
			// The transcription is escaped before being wrapped in markup, so it renders as text.
			div.getElement().setProperty("innerHTML", "<span style='font-size:small'><BR>"+escapeHtml(ta.getTranscricao()) + "<BR></span>");
			
			card.setContent(div);
			card.setHeader("Transcrição do áudio");
			card.setFooter(btnClose);
			dialog.add(card);
			dialog.setMaxWidth("400px");
			
			dialog.open();
		}catch(Exception e) {
			
			UIUtils.showNotification("Não consegui fazer a transcrição deste audio, desculpe");
			dialog.close();
		}		
	}
	
	/**
	 * Emoji aliases are first turned into Unicode characters, then HTML special characters are
	 * escaped; the ampersand is replaced first so the entities added by later steps are not
	 * escaped again, e.g. "Tom & <b>" becomes "Tom &amp; &lt;b&gt;". Null input returns null.
	 */
	private static String escapeHtml(String text) {
		if(text == null) return null;
		return EmojiParser.parseToUnicode(text).replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
