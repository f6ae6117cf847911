/*
 * Uploads a small file through the material-apoio screen with a description and saves it, then
 * finds its row in the grid by file name. It builds the button the Download column renders for
 * that row and clicks it, which brings up a Download link. It then fetches the link's href with a
 * plain HTTP client. The response must be status 200 with the uploaded bytes, after which the row
 * is deleted by file name.
 */
package br.com.quabedex.app.features.materialapoio;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.quabedex.app.features.marketing.AreaKaribuTest;
import br.com.quabedex.app.features.materialapoio.model.MaterialApoioDTO;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Support material (job 18): a file uploaded through the screen is listed and its signed download
 * link serves the same bytes from the bucket it was stored in.
 */
class MaterialApoioTest extends AreaKaribuTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void uploadPelaTelaEDownloadPeloLinkAssinado() throws Exception {
		// The nanoTime in the name makes the grid lookup and the final delete match only this
		// upload.
		String nome = "manual-" + System.nanoTime() + ".pdf";
		byte[] conteudo = ("%PDF conteudo " + nome).getBytes(StandardCharsets.UTF_8);
		loginMaster();
		UI.getCurrent().navigate("material-apoio");
		UploadKt._upload(_get(Upload.class), nome, "application/pdf", conteudo);
		_setValue(_get(TextArea.class, s -> s.withLabel("Descrição")), "Manual do produto");
		_click(_get(Button.class, s -> s.withText("Salvar")));

		@SuppressWarnings("unchecked")
		Grid<MaterialApoioDTO> grid = _get(Grid.class);
		MaterialApoioDTO linha = GridKt._fetch(grid, 0, GridKt._size(grid)).stream().filter(m -> nome.equals(m.getNomeArquivo()))
				.findFirst().orElseThrow(() -> new AssertionError("uploaded file not listed"));
		assertEquals("Manual do produto", linha.getDescricao());

		@SuppressWarnings("unchecked")
		ComponentRenderer<Button, MaterialApoioDTO> renderer = (ComponentRenderer<Button, MaterialApoioDTO>) grid.getColumns().stream()
				.filter(c -> "Download".equals(c.getHeaderText())).findFirst().orElseThrow().getRenderer();
		renderer.createComponent(linha).click();
		Anchor link = _find(Anchor.class, s -> s.withText("Download")).get(0);
		// The href is fetched outside the Vaadin session, so it must serve the bytes on its own.
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link.getHref())).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// The href is the failure message, so a wrong link can be seen.
		assertEquals(200, r.statusCode(), link.getHref());
		assertArrayEquals(conteudo, r.body());
		jdbc.update("delete from material_apoio where nome_arquivo=?", nome);
	}
}
