/*
 * Shows a dialog that plays one stored audio file. Each call to create rebuilds the dialog's
 * content around a fresh player and then opens the dialog.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Request scope with a class-based proxy gives each HTTP request its own instance, reached through
 * a proxy of this class.
 */
@Component
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class AudioPlayerView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public void create(String hashArquivo) {
		// Clearing first lets create run again on the same instance without stacking a second
		// header, player and footer.
		removeAll();
		add(UIUtils.createHeader("Player Audio"));
		
		AudioPlayer player = new AudioPlayer();
		// The player's source is a signed URL that StorageUtil builds from the file hash and a
		// fixed bucket name.
		player.setSource(StorageUtil.getUrlSign(hashArquivo, "bucket-neosales").getUrl());
		add(player);

		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.addClickListener(e -> close());
		add(new FooterContainer(btnFechar));
		open();
	}
}
