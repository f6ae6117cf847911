/*
 * Copies chosen settings from a model structure-user to another one in the same structure:
 * permission rules, team, hierarchy and kanban columns, with TUDO selecting all four. The copy
 * runs in one transaction. The target is saved after its rules and team are set, and then the
 * hierarchy and kanban changes are written through their own services. Team and hierarchy changes
 * each leave an audit text naming the acting user from the context, the target and the model.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.equipe.service.EquipeLogService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.usuario.dto.UsuarioCopyTypeEnum;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UsuarioCopyService implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	
	@Autowired
	private KanbanPedidosService kanbanPedidosService;
	
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;
	
	@Autowired
	private EquipeLogService equipeLogService;
	
	@Autowired
	private HierarquiaLogService hierarquiaLogService;
	
	/**
	 * Wraps a single copy type in a set and delegates, so both overloads apply the same rules.
	 */
	@Transactional
	public void copiar(EstruturaUsuario euContext,
			EstruturaUsuario eu,
			EstruturaUsuario euModelo, UsuarioCopyTypeEnum tipo) {
		
		Set<UsuarioCopyTypeEnum> setType = new HashSet<UsuarioCopyTypeEnum>();
		setType.add(tipo);		
		copiar(euContext, eu, euModelo, setType);
	}

	@Transactional
	public void copiar(EstruturaUsuario euContext,
			EstruturaUsuario eu,
			EstruturaUsuario euModelo, Set<UsuarioCopyTypeEnum> tipo) {

		// A missing target or model, or a model from another structure, ends the call without any
		// change.
		if (eu == null || euModelo == null) {
			return;
		}
		if (!eu.getEstrutura().equals(euModelo.getEstrutura())) {
			return;
		}

		if (tipo.contains(UsuarioCopyTypeEnum.PERMISSOES) || tipo.contains(UsuarioCopyTypeEnum.TUDO)) {
			eu.setRules(euModelo.getRules());
		}

		if (tipo.contains(UsuarioCopyTypeEnum.EQUIPE) || tipo.contains(UsuarioCopyTypeEnum.TUDO)) {
			eu.setEquipe(euModelo.getEquipe());

			// When the model has no team, the target's team becomes null as well, and the log
			// writes the word branco in place of a team name.
			StringBuilder log = new StringBuilder();
			log.append("Usuário ").append(euContext.getUsuario().getNome()).append(" alterou a equipe de ")
					.append(eu.getUsuario().getNome()).append(" <BR>").append("para ")
					.append((euModelo.getEquipe() == null ? " branco " : euModelo.getEquipe().getNome()))
					.append(" copiando do usuário ").append(euModelo.getUsuario().getNome())
					.append(" <BR>via cadastro de usuários");
			equipeLogService.save(euContext, log.toString());
		}

		estruturaUsuarioService.save(eu);

		if (tipo.contains(UsuarioCopyTypeEnum.HIERARQUIA) || tipo.contains(UsuarioCopyTypeEnum.TUDO)) {

			Set<Long> hModelo = hierarquiaService.getHierarquia(euModelo);
			// The model's hierarchy set is reused with the model's own id swapped for the
			// target's. For example, model 7 with {7, 12, 15} and target 9 gives {9, 12, 15}.
			hModelo.remove(euModelo.getId());
			hModelo.add(eu.getId());
			hierarquiaService.setHierarquia(eu, hModelo);
			hierarquiaService.insertHierarquia(eu, euModelo);

			StringBuilder log = new StringBuilder();
			log.append("Usuário ").append(euContext.getUsuario().getNome()).append(" alterou a hierarquia de ")
					.append(eu.getUsuario().getNome()).append(" <BR>").append("copiando do usuário ")
					.append(euModelo.getUsuario().getNome()).append(" <BR>via cadastro de usuários");
			hierarquiaLogService.save(euContext, log.toString());
		}

		if (tipo.contains(UsuarioCopyTypeEnum.KANBAN) || tipo.contains(UsuarioCopyTypeEnum.TUDO)) {
			List<KanbanPedidos> kanbanList = kanbanPedidosService.getAllKanban(euModelo);
			
			// The target's existing columns are removed only when the model has some, so copying
			// from a model with no columns leaves the target's columns in place.
			if (!kanbanList.isEmpty()) {
				kanbanPedidosService.deleteByEstruturaUsuario(eu);
			}
			
			for (KanbanPedidos kp : kanbanList) {
				// Skips any stage for which the target already has a column.
				if (kanbanPedidosService.getKanban(eu, kp.getPedidoEtapa()) == null) {
					KanbanPedidos kpNew = new KanbanPedidos();
					kpNew.setEstruturaUsuario(eu);
					kpNew.setPedidoEtapa(kp.getPedidoEtapa());
					kpNew.setPosition(kp.getPosition());
					kpNew.setNome(kp.getNome());
					kpNew.setBackgroundColor(kp.getBackgroundColor());
					kanbanPedidosService.save(kpNew);
				}
			}
		}
	}
}
