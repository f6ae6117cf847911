package br.com.quabedex.app.features.claro;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Claro renewal variation (job 28), as the Claro production export and the activity item write
 * it: the change of value plus aggregate over the current base, held within the estrutura's
 * limits, and no value without a base.
 */
class CalculoVariacaoRenovacaoTest extends KaribuTest {

	@Test
	void variacaoDentroDosLimitesDaEstrutura() {
		EstruturaComplemento limites = new EstruturaComplemento();
		limites.setLimiteVariacaoClaroAcima(30.0);
		limites.setLimiteVariacaoClaroAbaixo(-20.0);

		assertEquals(10.0, CalculoVariacaoRenovacao.calcular(110.0, 100.0, 0.0, limites), 0.0001);
		assertEquals(15.0, CalculoVariacaoRenovacao.calcular(100.0, 100.0, 15.0, limites), 0.0001);
		assertEquals(30.0, CalculoVariacaoRenovacao.calcular(200.0, 100.0, null, limites), 0.0001);
		assertEquals(-20.0, CalculoVariacaoRenovacao.calcular(10.0, 100.0, 0.0, limites), 0.0001);
		assertNull(CalculoVariacaoRenovacao.calcular(110.0, 0.0, 0.0, limites));
	}
}
