package br.com.quabedex.app.components.grid;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.grid.model.GridNameEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * The column order is kept per user and activity type: one user has a row per type, so a link
 * mapped with @OneToOne must not become a unique key (two children of one parent).
 */
class GridOrderServiceTest extends KaribuTest {

	@Autowired
	private GridOrderService gridOrderService;

	@Autowired
	private EstruturaUsuarioRepository estruturaUsuarioRepository;

	@Test
	void keepsOneColumnOrderPerActivityTypeOfTheSameUser() {
		EstruturaUsuario eu = estruturaUsuarioRepository.findById(1L).orElseThrow();
		String sufixo = String.valueOf(System.nanoTime());
		gridOrderService.save(eu, GridNameEnum.PAINEL_ATIVIDADE, List.of("Cliente", "Etapa" + sufixo), PedidoTipoEnum.COMERCIAL);
		gridOrderService.save(eu, GridNameEnum.PAINEL_ATIVIDADE, List.of("Etapa", "Cliente" + sufixo), PedidoTipoEnum.POS_VENDA);

		assertArrayEquals(new String[] { "Cliente", "Etapa" + sufixo },
				gridOrderService.getColuns(eu, null, GridNameEnum.PAINEL_ATIVIDADE, PedidoTipoEnum.COMERCIAL));
		assertArrayEquals(new String[] { "Etapa", "Cliente" + sufixo },
				gridOrderService.getColuns(eu, null, GridNameEnum.PAINEL_ATIVIDADE, PedidoTipoEnum.POS_VENDA));
	}
}
