/*
 * Writes one cliente_log row per client in a single multi-row native INSERT, recording the tag
 * action and the acting EstruturaUsuario. The method runs in a jakarta transaction, which
 * executeUpdate requires.
 */
package br.com.quabedex.app.features.cliente.repository;

import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.commons.StringUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import jakarta.transaction.Transactional;

import java.io.Serializable;
import java.util.Set;

public class ClienteLogRepositoryImpl implements ClienteLogRepositoryQuery, Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager manager;

	@Override
	@Transactional
	public void tagLog(Set<ClienteDTO> clientes, ClienteTagsActionEnum action, EstruturaUsuario eu, String tags) {
		StringBuilder sql = new StringBuilder();
		// The action name, then " tag(s) ", then the tags string; this one text goes into every
		// row.
		String log = action.name() + " tag(s) " + tags;
		// Returning early avoids an INSERT with no VALUES tuples.
		if (clientes.isEmpty()) {
			return;
		}
		sql.append("insert into cliente_log (cliente_id,data_hora,estrutura_usuario_id,log) values");
		for (ClienteDTO cliente : clientes) {
			// Ids go in as literals and each tuple ends with a comma; client ids 5 and 7 with user
			// id 3 give " (5,now(),3,:log), (7,now(),3,:log),".
			sql.append(" (").append(cliente.getId()).append(",now(),").append(eu.getId()).append(",:log),");

		}

		Query query = manager.createNativeQuery(StringUtil.removeLastChar(sql.toString()));
		// :log appears in every tuple, but one binding fills all occurrences.
		query.setParameter("log", log);
		query.executeUpdate();

	}

}
