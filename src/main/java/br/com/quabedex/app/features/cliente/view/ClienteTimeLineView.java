/*
 * Shows a client's orders as a timeline of cards in a dialog. Each card has the order number, its
 * last update time, an HTML summary and possibly a button that loads the full order into the
 * activity view. The constructor only stores collaborators and creates the close button.
 * createContent() must be called to fetch the orders, build the cards and open the dialog. The
 * class adds no click listener to the close button, so callers get it through getCloseButton() to
 * attach closing.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.dto.PedidoResumeDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.usuario.dto.UsuarioTemaEnum;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H4;

import jakarta.annotation.security.RolesAllowed;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@RolesAllowed("CLIENTE_TIME_LINE")
public class ClienteTimeLineView extends Dialog implements SecurityContext{
	private static final long serialVersionUID = 1L;
	private final Cliente cliente;
	private final AtividadeView atividadeView;
	private final EstruturaUsuarioService eus;
	private final PedidoService pedidoService;	
	private final Button btnClose;	
	
	@Autowired
	public ClienteTimeLineView(Cliente cliente, PedidoService pedidoService, EstruturaUsuarioService eus, AtividadeView atividadeView){
		this.pedidoService = pedidoService;
		this.atividadeView = atividadeView;		
		this.eus = eus;
		this.cliente = cliente;
		btnClose = UIUtils.createSmallButton("Fechar");
	
	}
	
	/**
	 * Returned so the caller can attach the closing action, since nothing here listens to this
	 * button.
	 */
	public Button getCloseButton(){
		return btnClose;
	}
	
	public void createContent(){
		setWidth("450px");
		VerticalContainer cv = new VerticalContainer();
		// Orders are looked up by the current user's structure and the client's CPF/CNPJ. An empty
		// result shows a notification and returns before anything is added, so the dialog is never
		// opened.
		List<PedidoResumeDTO> pedidos = pedidoService.getForResume(getEu(), cliente.getCpfCnpj());
		if(pedidos.size() <=0){
			UIUtils.showNotification("Não há atividades para este cliente");
			return;
		}
			
		for(PedidoResumeDTO pedido: pedidos){		

			// The card header uses the update timestamp with the date-time pattern, while the
			// summary below uses the creation date with the date-only pattern.
			String dataHora = pedido.getDataHoraAtualizacao().format(FormatDate.DATETIME_BR.toDTF());		
			// Text fields go through escapeHtml because the whole string is later set as
			// innerHTML. Formatted dates are appended as they are.
			String texto = "Atividade <strong>#"+ escapeHtml(pedido.getTipoAtividade())+"</strong>"+
					" criada pelo usuário <strong>"+escapeHtml(pedido.getLogin())+"</strong>"+
					" em <strong>"+pedido.getDataCadastro().format(FormatDate.DATE_BR.toDTF())+
					"</strong> etapa atual <strong>"+ escapeHtml(pedido.getStatus())+"</strong>";
			
			// Tags are appended only when present and non-blank, so a value of only spaces adds
			// nothing.
			if(pedido.getTags() !=null && !pedido.getTags().isBlank()){
			   texto = texto+" tags <strong>"+
					   escapeHtml(pedido.getTags())+"</strong>";
			}
			
			if(pedido.getDataRetornoFuturo() != null)				
				          texto = texto+" retorno futuro em <strong>"+ 
						   pedido.getDataRetornoFuturo().format(FormatDate.DATE_BR.toDTF())+"</strong>";
							
			FooterContainer footer = new FooterContainer(new H4(pedido.getNumero()), new H4(dataHora));			
			footer.setWidth("98%");
			
			// Every card gets a button. It is hidden when no activity view was injected, and only
			// attached to the card when the hierarchy check below passes.
			Button btnOpen = UIUtils.createSmallButton("Abrir Atividade");
			btnOpen.setVisible(atividadeView != null);
			btnOpen.addClickListener(e->{
				// The full Pedido is fetched by id on click, since abrePedido needs its type and
				// owning structure, which the DTO does not carry.
				abrePedido(pedidoService.getById(pedido.getId()));
			});
			
			Div div = new Div();
			div.getElement().setProperty("innerHTML", "<span>"+texto+"</span>");
			div.setWidth("98%");
			
			VerticalContainer c = new VerticalContainer();
			
			// Dark-theme users get a dotted border instead of a shadow.
			if (getUsuario().getTema().equals(UsuarioTemaEnum.DARK)) { 
				UIUtils.setBorder(BorderStyle.DOTTED,"2px",c);
			}  else {c.setShadow(Shadow.S);}
			
			c.setMinHeight("150px");
			c.setWidth("100%");
			
			c.add(footer,div);	

			
			if(eus.naHierarquia(getEu(), pedido.getEstruturaUsuarioId())) {					
				c.add(btnOpen);							
			}
			
			cv.add(c);
		}
		
		// The headers are added to the dialog before cv, so they appear above the cards even
		// though they are created after them.
		cv.add(new FooterContainer(btnClose));		
		add(UIUtils.createHeader("Timeline Cliente"));		
		add(UIUtils.createHeader(cliente.getCpfCnpj()));
		add(UIUtils.createHeader(cliente.getNome()));
		add(cv);
		open();
	}
	
	private void abrePedido(Pedido pedido) {
		atividadeView.create(pedido, getEu(), pedido.getPedidoTipo());	
		// Save and insert are enabled only when the order's structure user id equals the current
		// user's id. Anyone else reached through the hierarchy gets both buttons disabled.
		atividadeView.getBtnSalvar().setEnabled(pedido.getEstruturaUsuario().getId().equals(getEu().getId()));
		atividadeView.getBtnInserir().setEnabled(pedido.getEstruturaUsuario().getId().equals(getEu().getId()));		
	}

	// Values are inserted into innerHTML, so markup characters must be escaped
	private static String escapeHtml(Object value) {
		// String.valueOf renders null as the text "null". Ampersands are replaced first so the
		// entities produced by the later replacements are not escaped again.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

}
