/*
 * Spring Data repository for a pedido's attachments. Its derived queries find attachments by the
 * pedido's number or id, by pedido plus file name, by the structure of the user that owns them, or
 * by file hash, and it deletes every attachment of one pedido.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAnexo;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoAnexoRepository extends JpaRepository<PedidoAnexo, Long>, Serializable{
	
	public List<PedidoAnexo> findByPedidoNumero(String numero);
	public List<PedidoAnexo> findByPedidoId(Long id);
	public List<PedidoAnexo> findByPedidoAndNomeArquivo(Pedido pedido, String arquivo);
	public List<PedidoAnexo> findByEstruturaUsuarioEstrutura(Estrutura estrutura);
	/**
	 * Has no pedido filter, so it returns every attachment with this hash across all pedidos; one
	 * stored file can therefore match several records.
	 */
	public List<PedidoAnexo> findByHashArquivo(String hash);
	
	@Modifying
	@Transactional
	public void deleteByPedido(Pedido pedido);
}
