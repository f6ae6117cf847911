/*
 * Classifies an Estrutura by resolving its type id through EstruturaTipoEnum.getById and comparing
 * the result with one constant per method. isTelefonia combines seven of these checks. Each method
 * dereferences the Estrutura's type, so the Estrutura must have a type set.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;

import java.io.Serializable;

import org.springframework.stereotype.Service;

@Service
public class EstruturaTipoService implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean isTelefonia(Estrutura e) {
		// True for TIM, PROVEDOR, CLARO, VIVO, CONSULTORIA, ALGAR or OI, checked left to right and
		// stopping at the first match; TICKET, GENERICO and POLO return false.
		return this.isTim(e) || this.isProvedor(e) || this.isClaro(e) || this.isVivo(e) || this.isConsultoria(e) || this.isAlgar(e) || this.isOi(e);
	}

	public boolean isTim(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.TIM);
	}

	public boolean isOi(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.OI);
	}

	public boolean isClaro(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.CLARO);
	}

	public boolean isVivo(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.VIVO);
	}

	public boolean isAlgar(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.ALGAR);
	}

	public boolean isConsultoria(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.CONSULTORIA);
	}

	public boolean isTicket(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.TICKET);
	}

	public boolean isGenerico(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.GENERICO);
	}

	public boolean isPolo(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.POLO);
	}

	public boolean isProvedor(Estrutura e) {
		return EstruturaTipoEnum.getById(e.getEstruturaTipo().getId()).equals(EstruturaTipoEnum.PROVEDOR);
	}

}
