/*
 * Builds a summary for one structure. It gathers four lists from three services: active users,
 * active saved logins, extensions and active WhatsApp accounts. It stores only their sizes,
 * together with the structure's name, active flag and type name.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.estrutura.dto.EstruturaDadosDTO;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EstruturaDadosService {

	@Autowired
	private WhatsAppContaService whatsappContaService;
	
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	
	@Autowired
	private EstruturaSenhasService estruturaSenhasService;
	
	public EstruturaDadosDTO getDados(Estrutura e) {
		
		List<HierarquiaDTO> usuarios = estruturaUsuarioService.getAtivosByEstrutura(e);
		List<EstruturaSenhas> senhas = estruturaSenhasService.getAtivosByEstrutura(e);
		List<HierarquiaDTO> ramais = estruturaUsuarioService.getRamais(e);
		List<WhatsAppConta> contas = whatsappContaService.getAtivos(e);
		
		EstruturaDadosDTO dto = new EstruturaDadosDTO();
		dto.setAtivo(e.isAtivo());
		dto.setNome(e.getNome());
		// A null list counts as 0, the same as an empty one. For example, three active
		// EstruturaSenhas entries give qtLogins 3.
		dto.setQtLogins(senhas == null ? 0 : senhas.size());
		dto.setQtRamais(ramais == null ? 0 : ramais.size());
		dto.setQtUsuarioAtivos(usuarios == null ? 0 : usuarios.size());
		dto.setQtWhats(contas == null ? 0 : contas.size());
		// Reads through getEstruturaTipo(), so a structure without a type throws
		// NullPointerException here.
		dto.setTipo(e.getEstruturaTipo().getNome());
		
		return dto;
		
	}
	
}
