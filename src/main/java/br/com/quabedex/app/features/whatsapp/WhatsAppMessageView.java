/*
 * Builds the Vaadin component for one WhatsApp chat message and checks whether a message row is
 * already on screen. getMessage stores the message and theme in fields, then builds a bubble from
 * getContainer, getMessageContainer and getFoot. It fills the bubble with text, an audio player or
 * a file link depending on the message, and places it beside a spacer according to message type.
 * The status-image container is a field, so each instance renders one message; a second getMessage
 * call would add to that same container.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.AudioPlayer;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.layout.util.WhiteSpace;
import br.com.quabedex.app.features.shared.model.TranscricaoAudio;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.server.StreamResource;
import com.vdurmont.emoji.EmojiParser;

import java.io.Serializable;

public class WhatsAppMessageView implements SecurityContext, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Created once per instance; getMessage adds the status or note image to it and places it at
	 * the end of the content row.
	 */
	private final HorizontalContainer imgContainer = new HorizontalContainer();
	private WhatsAppMensagem message;
	/**
	 * Boxed flag written from inside the forEach lambda in isFound, which cannot assign a local
	 * variable; reset to false at the start of each call.
	 */
	private Boolean found = false;
	/**
	 * Set by getMessage before the helper methods run, because getContainer and
	 * getMessageContainer read it to choose borders or background colors.
	 */
	private boolean isDark = false;

	public WhatsAppMensagem getMessage() {
		return message;
	}

	/**
	 * Scans every child of divMensagem and returns true when a child's id equals the message id as
	 * text, the same id getMessage gives the row it returns. A child that is not a FlexBoxLayout,
	 * or has no id, throws inside the lambda; the error is shown with the message id and the scan
	 * goes on to the next child.
	 */
	public boolean isFound(WhatsAppMensagem m, FlexBoxLayout divMensagem) {
		found = false;
		divMensagem.getChildren().forEach(e -> {
			try {
				FlexBoxLayout v = (FlexBoxLayout) e;
				if (v.getId().get().equals(m.getId().toString())) {
					found = true;
				}
			} catch (Exception ex) {
				UIUtils.showError(m.getMessageId() + " ERRO: " + ex.getMessage());
			}
		});
		return found;
	}

	public HorizontalContainer getMessage(final WhatsAppMensagem m, final TranscricaoAudioService tas,
			final boolean darkTheme) {
		// Both fields must be set before getContainer, getMessageContainer and getFoot are called
		// below.
		isDark = darkTheme;
		message = m;

		// Only the light theme gets the azure background; in dark theme the status container keeps
		// its default.
		if (!darkTheme) {
			imgContainer.setBackgroundColor(Color.AZURE);
		}

		VerticalContainer container = getContainer(m);
		container.setId("container");

		HorizontalContainer whithSpace = getWhiteSpace();
		HorizontalContainer contentContainerH = getMessageContainer(m);

		// One Span serves as either body text or file caption; its alignment is set later
		// according to message type.
		final Span msg = new Span();
		msg.setWidth("100%");
		UIUtils.setWhiteSpace(WhiteSpace.PRE_WRAP, msg);
		msg.getStyle().set("word-wrap", "break-word");
		UIUtils.setFontSize(FontSize.XS, msg);

		// Plain text is shown only when there is no file name. Content that comes with a file
		// becomes a caption in the branches below. Text is escaped before newlines become <br>, so
		// the added <br> stays markup while user text cannot; escapeHtml first turns stored emoji
		// entities back into emoji.
		if (m.getContent() != null && !m.getContent().isEmpty() && m.getFileName() == null) {
			final String mensagem = EmojiParser.parseToUnicode(escapeHtml(m.getContent()).replace("\n", "<br>"));
			msg.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");
			contentContainerH.add(msg);

		} else if (m.getContentTipo().equals(WhatsAppContentTipoEnum.AUDIO)) {
			if (m.getUrlFile() != null && !m.getUrlFile().isEmpty()) {
				Button btnTranscription = UIUtils.createSmallButton("Transcrição", VaadinIcon.ELLIPSIS_CIRCLE,
						"Transcrição do áudio");
				// The listener is cast to an intersection with Serializable so the lambda can be
				// serialized with the component; the transcription is fetched only when the button
				// is clicked.
				btnTranscription.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> showTranscription(
						m.getTipo(), tas, m.getUrlFile()));
				final AudioPlayer player = new AudioPlayer();
				// The player gets a signed storage URL, while the other file types below use a
				// stream resource.
				player.setSource(StorageUtil.getUrlSign(m.getUrlFile(), "bucket-neosales").getUrl());
				// Content may be empty here, which gives an empty caption span under the player.
				if (m.getContent() != null) {
					final String mensagem = EmojiParser.parseToUnicode(escapeHtml(m.getContent()).replace("\n", "<br>"));
					msg.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");
					contentContainerH.add(new VerticalContainer(player, btnTranscription, msg));
				} else {
					contentContainerH.add(new VerticalContainer(player, btnTranscription));
				}
			}
		} else if (m.getUrlFile() != null && !m.getUrlFile().isEmpty()) {
			final VerticalContainer v = new VerticalContainer().setPaddingOn();
			final String text = m.getContent() != null && !m.getContent().isEmpty() ? m.getContent()
					: m.getNomeOriginal() == null ? m.getFileName() : m.getNomeOriginal();
			msg.getElement().setProperty("innerHTML", "<span><BR>" + escapeHtml(text) + "<BR></span>");

			// A null resource means the file could not be read from storage, so only a notice and
			// the caption are shown.
			final StreamResource srFile = StorageUtil.getStreamResource(m.getUrlFile(), m.getFileName());
			if (srFile != null) {
				final Anchor anchor = new Anchor(srFile, m.getFileName());
				anchor.setTarget("_blank");
				v.add(anchor);

				// For images, a second stream resource feeds a thumbnail placed inside the link,
				// so clicking it opens the file in a new tab; the size limits keep it within 250
				// by 150 pixels.
				if (m.getContentTipo().equals(WhatsAppContentTipoEnum.IMAGEM)) {
					final Image image = new Image(StorageUtil.getStreamResource(m.getUrlFile(), m.getFileName()),
							"Imagem");
					image.setMaxWidth("250px");
					image.setMaxHeight("150px");
					anchor.add(image);
					v.add(msg);
				} else {
					v.add(msg);
				}
			} else {
				v.add(new Span("Este arquivo não pode ser recuperado"));
				v.add(msg);
			}

			v.getElement().getStyle().set("background", "transparent");
			contentContainerH.add(v);
		}

		HorizontalContainer main = new HorizontalContainer();
		// Preencher a mensagem na tela
		if (m.getTipo().equals(WhatsAppMensagemTipoEnum.ENVIADA)) {
			main.add(whithSpace, container);
			msg.getElement().getStyle().set("text-align", "right");
		} else if (m.getTipo().equals(WhatsAppMensagemTipoEnum.RECEBIDA)) {
			msg.getElement().getStyle().set("text-align", "left");
			main.add(container, whithSpace);
		} else if (m.getTipo().equals(WhatsAppMensagemTipoEnum.ANOTACAO)) {
			container.setWidthFull();
			UIUtils.setTooltip("Anotações, essa informação NÃO foi enviada para o contato", container);
			msg.getElement().getStyle().set("text-align", "center");
			main.add(container);
			main.setBackgroundColor(Color.CORAL);
		}

		// The row id is the message id, which isFound compares against.
		main.setId(m.getId().toString());
		main.setDataObject(imgContainer);

		// Notes always show a fixed note icon; other types take the icon for their status, which
		// may be null and is then skipped.
		final Image image = m.getTipo().equals(WhatsAppMensagemTipoEnum.ANOTACAO) ? new Image("images/anotacao.png", "")
				: WhatsAppStatusEnum.getImage(m.getStatus());

		if (image != null) {
			imgContainer.add(image);
		}

		contentContainerH.add(imgContainer);

		// Observations appear above the content row because they are added to the container first.
		if (m.getObservacoes() != null && !m.getObservacoes().isEmpty()) {
			final Span labelObs = UIUtils.createBreakWrapSpan(m.getObservacoes());
			UIUtils.setBorder(BorderStyle.DOTTED, "1px", labelObs);
			container.add(labelObs);
		}

		container.add(contentContainerH, getFoot(m));

		main.setWidthFull();
		return main;

	}

	/**
	 * Light theme: a small shadow, azure for sent messages, ghost white for notes, and received
	 * messages keep the default. Dark theme: no background, and a dotted border that is 5px for
	 * notes and 2px for other types.
	 */
	private VerticalContainer getContainer(WhatsAppMensagem m) {
		VerticalContainer main = new VerticalContainer();
		if (!isDark) {
			UIUtils.setShadow(Shadow.XS, main);
			if (m.getTipo().equals(WhatsAppMensagemTipoEnum.ENVIADA)) {
				main.setBackgroundColor(Color.AZURE);
			} else if (m.getTipo().equals(WhatsAppMensagemTipoEnum.ANOTACAO)) {
				main.setBackgroundColor(Color.GHOST_WHITE);
			}
		} else {
			if (m.getTipo().equals(WhatsAppMensagemTipoEnum.ANOTACAO)) {
				UIUtils.setBorder(BorderStyle.DOTTED, "5px", main);
			} else {
				UIUtils.setBorder(BorderStyle.DOTTED, "2px", main);
			}
		}
		main.setWidth("60%");
		main.getElement().getStyle().set("padding-bottom", "5px");

		return main;
	}

	/**
	 * No wrapping, end alignment and space-between keep the text at the start and the status image
	 * at the end, bottom-aligned on one line.
	 */
	private HorizontalContainer getMessageContainer(WhatsAppMensagem m) {
		// Alinhar textos nas mensagens
		HorizontalContainer mensagem = new HorizontalContainer().setSpacingOff();
		mensagem.setNoWrap();
		mensagem.setAlignItems(FlexComponent.Alignment.END);
		mensagem.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		mensagem.setWidth("98%");
		if (!isDark) {
			if (m.getTipo().equals(WhatsAppMensagemTipoEnum.ENVIADA)) {
				mensagem.setBackgroundColor(Color.AZURE);
			}
		}

		return mensagem;

	}

	/**
	 * Received messages name the contact from the attendance's WhatsApp record; all others name
	 * the user who sent or wrote them, shown as Bot for a master user. A missing name or creation
	 * date becomes an empty string, which leaves a leading or trailing space.
	 */
	private Span getFoot(WhatsAppMensagem m) {
		Span foot = new Span();
		if (m.getTipo().equals(WhatsAppMensagemTipoEnum.RECEBIDA)) {
			foot.setText((m.getWhatsappAtendimento().getWhatsapp().getNome() == null ? ""
					: m.getWhatsappAtendimento().getWhatsapp().getNome()) + ' '
					+ (m.getDataHoraCriacao() == null ? ""
							: m.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF())));
			foot.getElement().getStyle().set("text-align", "left");
		} else {
			final String login = m.getEstruturaUsuario().getUsuario().isMaster() ? "Bot"
					: m.getEstruturaUsuario().getUsuario().getLogin();
			foot.setText(login + ' ' + (m.getDataHoraCriacao() == null ? ""
					: m.getDataHoraCriacao().format(FormatDate.DATETIME_BR.toDTF())));
		}

		foot.setWidth("97%");
		UIUtils.setFontSize(FontSize.XS, foot);
		foot.getElement().getStyle().set("text-align", "right");

		return foot;
	}

	/**
	 * Transparent spacer that fills the side of the row opposite the bubble.
	 */
	private HorizontalContainer getWhiteSpace() {
		HorizontalContainer whithSpace = new HorizontalContainer();
		whithSpace.getElement().getStyle().set("background", "transparent");
		whithSpace.setWidth("35%");
		return whithSpace;
	}

	/**
	 * Loads the stored transcription for the file URL and shows it, escaped, in a card inside a
	 * dialog. Any exception from the service or from reading the result shows a notice instead,
	 * and the dialog is closed without ever having been opened.
	 */
	private void showTranscription(final WhatsAppMensagemTipoEnum tipo, final TranscricaoAudioService tas,
			final String urlFile) {
		Dialog d = new Dialog();
		try {
			final TranscricaoAudio ta = tas.get(urlFile);
			Card card = new Card();
			card.setMaxWidth("350px");
			Button btnClose = UIUtils.createSmallButton("Fechar");
			btnClose.addClickListener(event -> d.close());
			Div div = new Div();
			div.getElement().setProperty("innerHTML",
					"<span style='font-size:small'><BR>" + escapeHtml(ta.getTranscricao()) + "<BR></span>");
			card.setContent(div);
			card.setHeader("Transcrição do áudio");
			card.setFooter(btnClose);
			d.add(card);
			d.setMaxWidth("400px");
			d.open();
		} catch (Exception e) {
			UIUtils.showNotification("Não consegui fazer a transcrição deste audio, desculpe");
			d.close();
		}

	}

	// Escapa caracteres especiais antes de inserir o texto como HTML
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities made by later replacements are not escaped again;
		// for example "<b>" becomes "&lt;b&gt;".
		return EmojiParser.parseToUnicode(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

}
