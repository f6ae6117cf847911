/*
 * Adds an estrutura the way its form saves one, calling EstruturaService.add with a new Estrutura,
 * a complement copied in part from the master's, and the master as acting user. The tests then
 * read the stored rows back to check the CNPJ, the new master user and its link to the estrutura,
 * the complement with its token, and the normalised name. One more test looks up an estrutura tipo
 * by name.
 */
package br.com.quabedex.app.features.estrutura;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.repository.EstruturaTipoRepository;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.Usuario;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Estruturas (job 16): the master adds an estrutura as the estrutura form saves it; it gets its
 * complement, an integration token and the user master@&lt;nome&gt;.
 */
class EstruturaTest extends UsuarioTestBase {

	@Autowired
	private EstruturaService estruturaService;

	@Autowired
	private EstruturaComplementoService complementoService;

	@Autowired
	private EstruturaTipoRepository estruturaTipoRepository;

	@Test
	void adicionarEstruturaCriaMasterEComplemento() {
		String nome = "acme" + System.nanoTime();
		Estrutura e = adicionar(nome, nome);

		// The CNPJ is given with dots, slash and dash, and is expected to be stored as digits
		// only.
		assertEquals("11222333000181", jdbc.queryForObject("select cpf_cnpj from estrutura where nome=?", String.class, nome));
		Usuario masterNovo = usuarioService.getByLogin("master@" + nome);
		assertNotNull(masterNovo);
		assertTrue(masterNovo.isMaster());
		// The new master user's first estrutura link must point at the estrutura just added.
		assertEquals(e.getId(), eus.getFirstByUsuario(masterNovo).getEstrutura().getId());
		EstruturaComplemento ec = complementoService.getComplementos(e);
		assertEquals(masterNovo.getId(), ec.getUsuarioMaster().getId());
		assertNotNull(ec.getTokenIntegration());
	}

	@Test
	void adicionarEstruturaGravaODominioNormalizado() {
		String nome = "acme" + System.nanoTime();
		// The name is typed padded and in upper case, and the stored one must be the trimmed
		// lower-case form; nome is already lower case.
		Estrutura e = adicionar(" " + nome.toUpperCase() + " ", nome);

		assertEquals(nome, jdbc.queryForObject("select nome from estrutura where id=?", String.class, e.getId()));
	}

	@Test
	void tipoAchadoPeloNome() {
		// Relies on the seeded tipo named "TIM" having id 2.
		assertEquals(2L, estruturaTipoRepository.findByNome("TIM").getId());
	}

	/**
	 * Builds the estrutura like the form does: nomeDigitado is the raw name, while nome only feeds
	 * the razão social; the tipo and cobrança de assinatura are copied from the master's
	 * estrutura.
	 */
	private Estrutura adicionar(String nomeDigitado, String nome) {
		Estrutura acme = master().getEstrutura();
		Estrutura e = new Estrutura();
		e.setNome(nomeDigitado);
		e.setCpfCnpj("11.222.333/0001-81");
		e.setRazaoSocial("ACME " + nome);
		e.setAtivo(true);
		e.setEstado("SP");
		e.setEstruturaTipo(acme.getEstruturaTipo());
		EstruturaComplemento complemento = new EstruturaComplemento();
		complemento.setCobrancaAssinatura(complementoService.getComplementos(acme).getCobrancaAssinatura());
		complemento.setNomeCampoCategoria("Categoria");
		complemento.setNomeCampoSubCategoria("Subcategoria");
		return estruturaService.add(e, complemento, master());
	}
}
