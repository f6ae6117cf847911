/*
 * Appends an SQL condition restricting mailing rows by whether the user bound to :estruturaUsuario
 * has a mailing_view row for them.
 */
package br.com.quabedex.app.features.mailing.util;

import br.com.quabedex.app.features.mailing.repository.filter.MailingFilterViewEnum;

public class SqlBuilder {

	/**
	 * A null filterView, or any other enum value, leaves sql unchanged. The caller must bind
	 * estruturaUsuario whenever a clause is added.
	 */
	public void GET_FILTER_VIEW(StringBuilder sql, MailingFilterViewEnum filterView) {

		if (filterView == null) {
			return;
		}

		if (filterView == MailingFilterViewEnum.SOMENTE_VISUALIZADOS) {
			sql.append(" AND mailing.id IN (select mailing_id from mailing_view where estrutura_usuario_id = :estruturaUsuario)");
		}

		if (filterView == MailingFilterViewEnum.SOMENTE_NAO_VISUALIZADOS) {
			sql.append(" AND mailing.id NOT IN (select mailing_id from mailing_view where estrutura_usuario_id = :estruturaUsuario)");
		}
	}

}
