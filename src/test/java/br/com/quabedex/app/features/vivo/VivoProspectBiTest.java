/*
 * These tests check the prospect BI flow against the real upload service, the database and the
 * Vaadin views, using Karibu. Uploads run in the background, so each test uploads a
 * semicolon-separated CSV and polls status() until the file row reads FINALIZADO. Only then does
 * it query the tables through JdbcTemplate or open the screen. The tests share the database and
 * estrutura 1, and file names carry sufixo so that name-based queries only match rows made by this
 * run. The last test reads the generated export back from storage and checks that the user's daily
 * limit dropped by one per document.
 */
package br.com.quabedex.app.features.vivo;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.producaopainel.ProducaoFixture;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiDTO;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiFile;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiService;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiUploadService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.vaadin.crudui.crud.impl.GridCrud;

import static br.com.quabedex.app.features.producaopainel.ProducaoFixture.aguardar;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Prospect BI (jobs 16, 27): an uploaded file updates the document's flag, a flag turning 3
 * raises a lead, the file is listed with its items and the master deletes it on the screen, and
 * the CSV for other screens counts against the daily limit.
 */
class VivoProspectBiTest extends KaribuTest {

	@Autowired
	private VivoProspectBiUploadService uploadService;

	@Autowired
	private VivoProspectBiService service;

	@Autowired
	private EstruturaService estruturaService;

	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Built from System.nanoTime(). JUnit creates a new instance for each test method by default,
	 * so every test gets its own suffix. Names such as "a<suffix>.csv" then never collide with
	 * file rows left behind by earlier runs.
	 */
	private final String sufixo = String.valueOf(System.nanoTime());

	@Test
	@SuppressWarnings("unchecked")
	void uploadAtualizaAFlagEOMasterExcluiOArquivoNaTela() {
		// The uploads run as the master user of estrutura 1, which is why the flag is later read
		// with estrutura_id=1.
		EstruturaUsuario master = eus.getMasterEstrutura(estruturaService.getById(1L));
		String cnpj = ProducaoFixture.cnpj();
		// This first file has no header line and the flag 1 in its last field. The second file
		// adds a "DOCUMENTO;CNPJ" header and flag 3, so both shapes of input go through the same
		// document.
		uploadService.upload(master, csv("x;" + cnpj + ";01001000;10;;;1\n"), "a" + sufixo + ".csv");
		// aguardar keeps calling status() until the predicate passes. status() returns null before
		// the file row exists, and "FINALIZADO"::equals is false for null, so the wait simply
		// continues.
		aguardar(() -> status("a" + sufixo + ".csv"), "FINALIZADO"::equals);
		// The second upload only starts after the first has finished, so the flag goes from 1 to 3
		// in that order. That change is what the lead assertion below relies on.
		uploadService.upload(master, csv("DOCUMENTO;CNPJ\nx;" + cnpj + ";01001000;10;;;3\n"), "b" + sufixo + ".csv");
		aguardar(() -> status("b" + sufixo + ".csv"), "FINALIZADO"::equals);

		// The estrutura table holds one current flag per document, here 3. The items table holds
		// one row per uploaded file, so ordering by file id gives [1, 3].
		assertEquals(3, jdbc.queryForObject("select flag_disp from vivo_prospect_bi_estrutura where cpf_cnpj=? and "
				+ "estrutura_id=1", Integer.class, cnpj));
		assertEquals(List.of(1, 3), jdbc.queryForList("select i.flag_disp from vivo_prospect_bi_itens i join "
				+ "vivo_prospect_bi_file f on f.id=i.vivo_prospect_bi_file_id where i.cpf_cnpj=? order by f.id",
				Integer.class, cnpj));
		// Exactly one order tagged #leadProspectBi is expected for the client, which shows that
		// the change to 3 raised a single lead.
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido p join cliente c on c.id=p.cliente_id where "
				+ "c.cpf_cnpj=? and p.tags='#leadProspectBi' and p.complementos like 'Lead Prospect BI%'", Integer.class, cnpj));

		loginMaster();
		UI.getCurrent().navigate("vivoprospectbi");
		Grid<VivoProspectBiFile> grid = _get(Grid.class);
		// Picks the grid row for the first file by name; orElseThrow fails the test if the screen
		// does not list it.
		VivoProspectBiFile arquivo = GridKt._findAll(grid).stream()
				.filter(a -> a.getFileName().equals("a" + sufixo + ".csv")).findFirst().orElseThrow();
		grid.select(arquivo);
		// The GridCrud delete button acts on the selected item, which is why grid.select has to
		// come first.
		_click(_get(GridCrud.class).getDeleteButton());
		Dialog confirmacao = _get(Dialog.class);
		// The confirm button is taken as the first button whose lower-cased text does not start
		// with "cancel", so the test does not depend on the confirm label.
		_click(_find(confirmacao, Button.class).stream()
				.filter(b -> !b.getText().toLowerCase().startsWith("cancel")).findFirst().orElseThrow());

		// A count of zero means the delete made on the screen removed the file row itself.
		assertEquals(0, jdbc.queryForObject("select count(*) from vivo_prospect_bi_file where file_name=?",
				Integer.class, "a" + sufixo + ".csv"));
	}

	@Test
	void arquivoComFimDeLinhaDoWindowsGravaAFlag() {
		EstruturaUsuario master = eus.getMasterEstrutura(estruturaService.getById(1L));
		String cnpj = ProducaoFixture.cnpj();
		// The file uses CRLF line endings. The expected value 2 shows that the trailing \r must
		// not stay attached to the last field.
		uploadService.upload(master, csv("DOCUMENTO;CNPJ\r\nx;" + cnpj + ";01001000;10;;;2\r\n"), "c" + sufixo + ".csv");
		aguardar(() -> status("c" + sufixo + ".csv"), "FINALIZADO"::equals);

		assertEquals(List.of(2), jdbc.queryForList("select flag_disp from vivo_prospect_bi_itens where cpf_cnpj=?", Integer.class, cnpj));
	}

	@Test
	@SuppressWarnings("unchecked")
	void filtroPorNomeRestringeAGradeDeArquivos() {
		EstruturaUsuario master = eus.getMasterEstrutura(estruturaService.getById(1L));
		// The files are uploaded one at a time, each waited for before the next. Because nome is a
		// fresh variable in each loop pass, the lambda can capture it.
		for (String nome : List.of("d" + sufixo + ".csv", "e" + sufixo + ".csv")) {
			uploadService.upload(master, csv("x;" + ProducaoFixture.cnpj() + ";01001000;10;;;1\n"), nome);
			aguardar(() -> status(nome), "FINALIZADO"::equals);
		}

		loginMaster();
		UI.getCurrent().navigate("vivoprospectbi");
		// Both files share the suffix and differ only in their first letter. Filtering by "d" plus
		// the suffix must therefore leave exactly one row, which proves the filter narrows the
		// grid.
		_setValue(_get(TextField.class, s -> s.withPlaceholder("Filtrar por nome")), "d" + sufixo);

		assertEquals(List.of("d" + sufixo + ".csv"), GridKt._findAll(_get(Grid.class)).stream()
				.map(a -> ((VivoProspectBiFile) a).getFileName()).toList());
	}

	@Test
	void arquivoParaOutrasTelasTemCabecalhoEUmaLinhaPorDocumentoEConsomeOLimite() throws Exception {
		// A fresh estrutura fixture gives this test its own user, so its limit is not shared with
		// other tests.
		ProducaoFixture f = new ProducaoFixture(ctx).estrutura();
		int limite = service.getLimit(f.eu);
		VivoProspectBiDTO a = new VivoProspectBiDTO();
		a.setCnpj("11222333000181");
		a.setCep("01001000");
		a.setNumero("10A");
		VivoProspectBiDTO b = new VivoProspectBiDTO();
		b.setCnpj("11444777000161");
		b.setCep("01310100");
		// The expected lines show how numbers are written: "10A" comes out as "10", and an empty
		// number becomes "SN".
		b.setNumero("");

		String chave = service.gerarArquivo(f.eu, List.of(a, b));

		// The generated object is read from storage by the returned key and split on \n. A header
		// plus one line per DTO gives 3 lines.
		String[] linhas = new String(StorageUtil.getObject(chave).readAllBytes()).split("\n");
		assertEquals("DOCUMENTO;CEP;NUMERO;TELEFONE", linhas[0]);
		assertEquals(3, linhas.length);
		// Only the text up to the last semicolon is compared, which leaves the telephone column
		// out of the check.
		assertEquals("11222333000181;01001000;10;", linhas[1].substring(0, linhas[1].lastIndexOf(';') + 1));
		assertEquals("11444777000161;01310100;SN;", linhas[2].substring(0, linhas[2].lastIndexOf(';') + 1));
		// Two documents cost two units of the daily limit.
		assertEquals(limite - 2, service.getLimit(f.eu));
	}

	private static ByteArrayInputStream csv(String conteudo) {
		// The CSV text is encoded as ISO-8859-1 before being handed to upload.
		return new ByteArrayInputStream(conteudo.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Returns the status of the first row matching the name, or null while the background job has
	 * not created that row yet.
	 */
	private String status(String nome) {
		List<String> s = jdbc.queryForList("select status_processo from vivo_prospect_bi_file where file_name=?",
				String.class, nome);
		return s.isEmpty() ? null : s.get(0);
	}
}
