/*
 * Exposes the signed-in user to any class that implements this interface, through default methods
 * that read the current Spring Security authentication. Every accessor goes through the private
 * getContext, which returns the principal only when it is a CustomUserDetails, and returns null
 * otherwise. The callers then turn that into null, false, UNKNOW or 0 when no one is signed in.
 * The structure-type checks all compare the value from getTipoEstrutura with one enum constant.
 * getUrl and isMobileDevice read the current Vaadin request or session, so they only work on a
 * thread that is serving one.
 */
package br.com.quabedex.app.security;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.dto.UsuarioTemaEnum;
import br.com.quabedex.app.features.usuario.model.Usuario;

import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WebBrowser;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public interface SecurityContext extends Serializable {

	/**
	 * It reads SecurityContextHolder on every call and caches nothing, so the result follows the
	 * authentication bound to the calling thread. As a side effect, it clears the password on the
	 * principal's user each time it returns one.
	 */
	private CustomUserDetails getContext() {
		if (SecurityContextHolder.getContext() == null || SecurityContextHolder.getContext().getAuthentication() == null) {
			return null;
		}
		
		if (SecurityContextHolder.getContext().getAuthentication().getPrincipal() == null) {
			return null;
		}
		
		Object context = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		if (context instanceof CustomUserDetails cud) {
			cud.getEu().getUsuario().setSenha(null);
			return cud;
		}
		return null;
	}
	
	default String getUrl() {

        final VaadinRequest    vaadinRequest       = VaadinService.getCurrentRequest();
        // The cast assumes the app runs on the servlet deployment, where each Vaadin request wraps
        // an HttpServletRequest.
        final HttpServletRequest httpServletRequest = ((VaadinServletRequest) vaadinRequest).getHttpServletRequest();

        return httpServletRequest.getRequestURL().toString()
                .replace("http:", "https:");
    }
	
	default boolean autenticado() {
		return getEu() != null;
	}

	/**
	 * With no signed-in user the result is UNKNOW, so all the is... checks below return false
	 * instead of failing.
	 */
	default EstruturaTipoEnum getTipoEstrutura() {
		if (getContext() == null || getContext().getEu() == null) {
			return EstruturaTipoEnum.UNKNOW;
		}

		return EstruturaTipoEnum.getById(getContext().getEu().getEstrutura().getEstruturaTipo().getId());
	}

	default boolean isProvedor() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.PROVEDOR);
	}

	default boolean isWhatsapp() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.WHATSAPP);
	}

	default boolean isDarkTheme() {
		return getUsuario().getTema().equals(UsuarioTemaEnum.DARK);
	}

	default boolean isLigthTheme() {
		return getUsuario().getTema().equals(UsuarioTemaEnum.LIGHT);
	}

	default boolean isAlianca() {
		return getEstrutura().getId().equals(1452L);
	}

	default boolean isGeradorLead() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.GERADOR_LEADS);
	}

	/**
	 * True when the structure type is any one of these seven: VIVO, TIM, CLARO, CONSULTORIA,
	 * ALGAR, OI or PROVEDOR.
	 */
	default boolean isTelefonia() {
		return isVivo() || isTim() || isClaro() || isConsultoria() || isAlgar() || isOi() || isProvedor();
	}

	default boolean isOi() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.OI);
	}

	default boolean isConsultoria() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.CONSULTORIA);
	}

	default boolean isVivo() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.VIVO);
	}

	default boolean isFaturaFacil() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.FFW);
	}

	default boolean isClaro() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.CLARO);
	}

	default boolean isTicket() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.TICKET);
	}

	default boolean isTim() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.TIM);
	}

	default boolean isAlgar() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.ALGAR);
	}

	default boolean isGeneric() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.GENERICO);
	}

	default boolean isPolo() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.POLO);
	}

	default boolean isNeoCrm() {
		return getTipoEstrutura().equals(EstruturaTipoEnum.NEOCRM);
	}

	default EstruturaUsuario getEu() {
		if (getContext() == null) {
			return null;
		}
		return getContext().getEu();
	}

	default Usuario getUsuario() {
		CustomUserDetails cud = getContext();
		if (cud == null || cud.getEu() == null || cud.getEu().getUsuario() == null) {
			return null;
		}
		return cud.getEu().getUsuario();
	}

	default boolean isMaster() {
		CustomUserDetails cud = getContext();
		if (cud == null || cud.getEu() == null || cud.getEu().getUsuario() == null) {
			return false;
		}
		return cud.getEu().getUsuario().isMaster();
	}

	default Estrutura getEstrutura() {
		CustomUserDetails cud = getContext();
		if (cud == null || cud.getEu() == null || cud.getEu().getEstrutura() == null) {
			return null;
		}
		return cud.getEu().getEstrutura();
	}

	/**
	 * A master user passes every check. Anyone else needs an authority equal to "ROLE_" plus the
	 * name, so hasPermission("VENDAS") looks for ROLE_VENDAS, matching the prefix added in
	 * UserDetailsServiceImpl.
	 */
	default boolean hasPermission(String permissao) {
		CustomUserDetails cud = getContext();
		if (cud == null) {
			return false;
		}

		if (cud.getEu().getUsuario().isMaster()) {
			return true;
		}
		
		Collection<? extends GrantedAuthority> grantedAuthorityList = cud.getAuthorities();
		for (GrantedAuthority grantedAuthority : grantedAuthorityList) {
			if (grantedAuthority.getAuthority() != null && grantedAuthority.getAuthority().equals("ROLE_" + permissao)) {
				return true;
			}
		}

		return false;
	}

	default boolean isMobileDevice() {
		WebBrowser webBrowser = VaadinSession.getCurrent().getBrowser();
		return webBrowser.isAndroid() || webBrowser.isIPhone() || webBrowser.isWindowsPhone();
	}
	
	/**
	 * A null width is ignored. Otherwise the width is stored on the principal, so it lasts as long
	 * as that authentication.
	 */
	default void setWidthScreen(Integer width) {
		if (width != null && getContext() != null) {
			getContext().setScreenWidth(width);
		}
	}
	
	/**
	 * Returns 0 when nothing has been stored or no one is signed in.
	 */
	default Integer getWidthScreen() {
		if (getContext() != null && getContext().getScreenWidth() != null) {
			return getContext().getScreenWidth();
		}else {
			return 0;
		}
	}

}
