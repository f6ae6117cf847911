/*
 * Shows a 20-pixel icon for a message's delivery status: hidden for received messages, a clock
 * when there is no status yet, and otherwise delivered, read or sent icons, with matching alt and
 * title text.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;

import com.vaadin.flow.component.html.Image;

public class WhatsStatusImage extends Image {
	
	private static final long serialVersionUID = 1L;	
	
	//Sent
	private final String imgSent = "images/whats_check_simples.png";
	//Delivered
	private final String imgDelivered = "images/whats_double_check_cinza.png";
	//Read
	private final String imgRead = "images/whats_double_check_azul.png";
	//Clock waiting processing
	private final String imgClock = "images/clock-blue.png";
		
	public WhatsStatusImage(WhatsAppStatusEnum statusMsg) {
		setStatus(statusMsg, null);
	}
	
	public WhatsStatusImage(WhatsAppStatusEnum statusMsg, WhatsAppMensagemTipoEnum tipo) {
		setStatus(statusMsg, tipo);
	}
	
	private void setStatus(WhatsAppStatusEnum statusMsg, WhatsAppMensagemTipoEnum tipo) {		
		setWidth("20px");
		setHeight("20px");
		
		// A null kind, as passed by the one-argument constructor, keeps the icon visible.
		if(tipo != null && tipo.equals(WhatsAppMensagemTipoEnum.RECEBIDA)) {
			setVisible(false);
			return;
		}else {
			setVisible(true);
		}
		
		if(statusMsg == null) {
			setSrc(imgClock);
			setAlt("Aguardando");
			setTitle("Aguardando");
			return;
		}
		
		if(statusMsg.equals(WhatsAppStatusEnum.RECEBIDA)) {
			setSrc(imgDelivered);
			setAlt("Entregue");
			setTitle("Entregue");
		}else if(statusMsg.equals(WhatsAppStatusEnum.LIDA)) {			
			setSrc(imgRead);
			setAlt("Lida");
			setTitle("Lida");
		}else {
			setSrc(imgSent);						
			setAlt("Enviada");
			setTitle("Enviada");
		}
	}
	
	
}
