/*
 * Covers two flows. In the first, the master fills the batch screen with three CNPJs and waits for
 * the background run to finish. It checks the stored row and items, the Download button, a
 * reprocess, and finally the delete, including removal of the file from storage. In the second, a
 * batch one CNPJ over the daily limit is sent straight to the service, and the test expects a
 * record finished with an error. Both flows find their row through a LIKE on the unique suffix in
 * the file name, and each deletes its row at the end.
 */
package br.com.quabedex.app.features.oportunidade;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cobranca.CobrancaTestSupport;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Opportunity batches (route "oportunidade/lote"): a named list of CNPJs is processed in the
 * background into a downloadable file (gaps/cobranca.md jobs 26-27).
 */
class OportunidadeTest extends CobrancaTestSupport {

	@Autowired
	private OportunidadeService oportunidadeService;

	/** Jobs 26-27: three CNPJs give a finished batch with its items and a Download; the master reprocesses it, then deletes it. */
	@Test
	void loteDeCnpjsFinalizaComDownload() throws Exception {
		loginMaster();
		UI.getCurrent().navigate("oportunidade/lote");
		// This suffix goes into the campaign name and into the LIKE filter below. It is built from
		// a long, so the concatenated SQL holds no quotes.
		String numero = String.valueOf(System.nanoTime());
		_setValue(_get(TextField.class, s -> s.withLabel("Nome Campanha")), "Lote" + numero);
		ListField lista = _get(ListField.class, s -> s.withLabel("Lista CPF-CNPJ"));
		// Three separately generated CNPJs, comma-separated, so total_registros should be 3.
		lista.setValue(cnpj() + "," + cnpj() + "," + cnpj());
		// The Processar button is looked up inside the ListField's parent, which scopes the search
		// to that form.
		_click(_get(lista.getParent().get(), Button.class, s -> s.withText("Processar")));

		String where = " from oportunidade_file where nome_arquivo like '%" + numero + "%'";
		// Waits, with a limit of 60, until the single matching row leaves the PROCESSANDO status.
		waitUntil(() -> jdbc.queryForObject("select count(*)" + where + " and status_processo<>'PROCESSANDO'", Integer.class) == 1, 60);
		Map<String, Object> lote = jdbc.queryForMap("select id, url_arquivo, total_registros, observacao" + where);
		assertTrue(lote.get("url_arquivo") != null && !lote.get("url_arquivo").toString().isEmpty(), lote.toString());
		assertEquals(3, ((Number) lote.get("total_registros")).intValue());
		assertEquals(3, jdbc.queryForObject("select count(*) from oportunidade_file_item where oportunidade_file_id=?",
				Integer.class, lote.get("id")));

		@SuppressWarnings("unchecked")
		GridCrud<OportunidadeFile> crud = _get(GridCrud.class);
		// The grid is reloaded so that it includes the row written by the background run.
		crud.refreshGrid();
		// linha stays -1 if the id is not found, and then the GridKt._get calls below fail.
		int linha = -1;
		for (int i = 0; i < GridKt._size(crud.getGrid()) && linha < 0; i++) {
			if (GridKt._get(crud.getGrid(), i).getId().equals(((Number) lote.get("id")).longValue())) {
				linha = i;
			}
		}
		// The Download column's ComponentRenderer is called directly to build the cell button for
		// that row's item. The raw casts are needed because the column's renderer type is generic.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Button download = (Button) ((ComponentRenderer) GridKt._getColumnByHeader(crud.getGrid(), "Download").getRenderer())
				.createComponent(GridKt._get(crud.getGrid(), linha));
		assertTrue(download.isVisible());

		// Setting observacao to 'antes' lets the next wait, which requires an empty observacao,
		// tell the reprocessed result apart from the first run.
		jdbc.update("update oportunidade_file set observacao='antes' where id=?", lote.get("id"));
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Button reprocessar = (Button) ((ComponentRenderer) GridKt._getColumnByHeader(crud.getGrid(), "Rep").getRenderer())
				.createComponent(GridKt._get(crud.getGrid(), linha));
		_click(reprocessar);
		_click(_get(ConfirmationDialog.class).getConfirm());
		// Only a finished reprocess rewrites observacao to the empty string, so this condition
		// cannot pass on the old row.
		waitUntil(() -> jdbc.queryForObject("select count(*)" + where + " and status_processo='FINALIZADO' and observacao=''", Integer.class) == 1, 60);

		// The file URL is read before the delete, because the row is gone afterwards.
		String arquivo = jdbc.queryForObject("select url_arquivo" + where, String.class);
		crud.getGrid().select(GridKt._get(crud.getGrid(), linha));
		_click(crud.getDeleteButton());
		// Excluir confirms the delete that the grid's delete button opened.
		_click(_get(Button.class, s -> s.withText("Excluir")));
		assertEquals(0, jdbc.queryForObject("select count(*)" + where, Integer.class));
		assertFalse(StorageUtil.haveObject(arquivo), "file removed from storage");
	}

	/** A batch past the daily limit is refused with a finished-with-error record carrying the reason. */
	@Test
	void loteAcimaDoLimiteFicaRegistradoComErro() throws Exception {
		String numero = String.valueOf(System.nanoTime());
		Set<String> lista = new HashSet<>();
		// The loop stops at disponivel + 1 distinct CNPJs. For example, with 5 available it adds
		// 6. The HashSet drops duplicates, so the size counts distinct documents.
		int disponivel = oportunidadeService.getLimiteDisponivel(master().getEstrutura());
		while (lista.size() <= disponivel) {
			lista.add(cnpj());
		}
		// Calls the service directly as master, with no screen involved.
		oportunidadeService.exportacao(lista, master(), "Lote" + numero, TipoProcessoEnum.CNPJ, false);

		String where = " from oportunidade_file where nome_arquivo like '%" + numero + "%'";
		// Waits, with a limit of 30, until the refused batch has been recorded.
		waitUntil(() -> jdbc.queryForObject("select count(*)" + where, Integer.class) == 1, 30);
		Map<String, Object> lote = jdbc.queryForMap("select status_processo, observacao" + where);
		assertEquals("FINALIZADO_COM_ERRO", lote.get("status_processo"));
		assertTrue(lote.get("observacao").toString().startsWith("Limite de importação ultrapassado"), lote.toString());
		jdbc.update("delete" + where);
	}
}
