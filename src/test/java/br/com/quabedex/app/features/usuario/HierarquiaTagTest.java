/*
 * Tests the user hierarchy lists and the tag edits on usuario.tags, run against the database
 * through the services of UsuarioTestBase. Each test creates fresh users with novoUsuario and
 * gives its tags a nanoTime suffix, so no other row matches them. Tags are read back with a raw
 * select, so the asserts see the stored comma-separated string exactly.
 */
package br.com.quabedex.app.features.usuario;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Hierarquia (job 12: the lists the hierarquia-change screen shows, filtered by several profiles,
 * and Incluir) and user tags (job 13: INCLUIR/REMOVER/LIMPAR on usuario.tags).
 */
class HierarquiaTagTest extends UsuarioTestBase {

	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	@Test
	void hierarquiaComDoisPerfis() {
		EstruturaUsuario chefe = novoUsuario("chefe", "", UsuarioPerfilEnum.ADMINISTRATIVO);
		EstruturaUsuario vendedor = novoUsuario("vendedor", "", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario adm = novoUsuario("adm", "", UsuarioPerfilEnum.ADMINISTRATIVO);
		Set<UsuarioPerfilEnum> perfis = Set.of(UsuarioPerfilEnum.COMERCIAL, UsuarioPerfilEnum.ADMINISTRATIVO);

		// With the last flag true the list holds users outside chefe's hierarchy, and before any
		// link both new users are in it.
		Set<Long> fora = ids(hierarquiaService.getHierarquiaDto(chefe, "", Set.of(), perfis, Set.of(), true, true));
		assertTrue(fora.containsAll(Set.of(vendedor.getId(), adm.getId())), fora.toString());

		// Linking vendedor moves it from the outside list (flag true) to the inside list (flag
		// false), while adm stays outside.
		hierarquiaService.setHierarquia(chefe, Set.of(vendedor.getId()));
		assertEquals(Set.of(vendedor.getId()), ids(hierarquiaService.getHierarquiaDto(chefe, "", Set.of(), perfis, Set.of(), true, false)));
		fora = ids(hierarquiaService.getHierarquiaDto(chefe, "", Set.of(), perfis, Set.of(), true, true));
		assertFalse(fora.contains(vendedor.getId()));
		assertTrue(fora.contains(adm.getId()));
		// getHierarquia also includes chefe itself, so this set has two ids.
		assertEquals(Set.of(chefe.getId(), vendedor.getId()), hierarquiaService.getHierarquia(chefe));
	}

	@Test
	void tagsIncluirRemoverLimpar() {
		EstruturaUsuario eu = novoUsuario("tags", "", UsuarioPerfilEnum.COMERCIAL);
		Long id = eu.getUsuario().getId();
		String vip = "#Vip" + System.nanoTime();
		// The stored tags start as three entries, the first a prefix of the second, to show that
		// removal matches whole tags only.
		jdbc.update("update usuario set tags=? where id=?", vip + "," + vip + "Gold,#Outra", id);
		Set<HierarquiaDTO> usuarios = Set.of(new HierarquiaDTO(eu));

		// Both flags false means remove, so dropping the first entry from the three leaves the
		// Gold entry and #Outra.
		usuarioService.saveTags(usuarios, Set.of(tag(vip)), false, false);
		assertEquals(vip + "Gold,#Outra", tags(id), "the first tag is removed whole, the longer one kept");
		usuarioService.saveTags(usuarios, Set.of(tag("#Outra")), false, false);
		assertEquals(vip + "Gold", tags(id));

		// The third flag true adds the tag after the existing ones, and the second identical add
		// leaves the string unchanged.
		usuarioService.saveTags(usuarios, Set.of(tag(vip)), true, false);
		usuarioService.saveTags(usuarios, Set.of(tag(vip)), true, false);
		assertEquals(vip + "Gold," + vip, tags(id));

		// The fourth flag true clears every tag and leaves an empty string, not null.
		usuarioService.saveTags(usuarios, Set.of(), false, true);
		assertEquals("", tags(id));
	}

	@Test
	void incluirTagEmUsuarioSemTags() {
		EstruturaUsuario eu = novoUsuario("semtags", "", UsuarioPerfilEnum.COMERCIAL);
		String vip = "#Vip" + System.nanoTime();
		// With tags null, an add has to give just the new tag with no leading comma.
		jdbc.update("update usuario set tags=null where id=?", eu.getUsuario().getId());

		usuarioService.saveTags(Set.of(new HierarquiaDTO(eu)), Set.of(tag(vip)), true, false);
		assertEquals(vip, tags(eu.getUsuario().getId()));
	}

	private static UsuarioTag tag(String nome) {
		UsuarioTag t = new UsuarioTag();
		t.setTag(nome);
		return t;
	}

	private String tags(Long usuarioId) {
		return jdbc.queryForObject("select tags from usuario where id=?", String.class, usuarioId);
	}

	/**
	 * Compares by structure-user id, so the order of the list and any duplicates in it don't
	 * matter.
	 */
	private static Set<Long> ids(List<HierarquiaDTO> lista) {
		return lista.stream().map(HierarquiaDTO::getEstruturaUsuarioId).collect(Collectors.toSet());
	}
}
