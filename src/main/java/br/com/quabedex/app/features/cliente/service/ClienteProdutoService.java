/*
 * Manages the products attached to a client: catalog product, supplier, quantity, value, and
 * activation and loyalty dates. Each save and delete is audited through ClienteLogService before
 * the repository call. salvar checks the required references, describes an update by comparing it
 * with the stored row, writes the log and then saves. The class also looks up suppliers and
 * catalog products by EstruturaTipo.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteFornecedor;
import br.com.quabedex.app.features.cliente.model.ClienteProduto;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoCadastro;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoDTO;
import br.com.quabedex.app.features.cliente.repository.ClienteFornecedorRepository;
import br.com.quabedex.app.features.cliente.repository.ClienteProdutoCadastroRepository;
import br.com.quabedex.app.features.cliente.repository.ClienteProdutoRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClienteProdutoService implements Serializable {
	
	private static final long serialVersionUID = 1L;
	@Autowired
	private ClienteProdutoRepository clienteProdutoRepository;
	@Autowired
	private ClienteFornecedorRepository clienteFornecedorRepository;
	@Autowired
	private ClienteProdutoCadastroRepository clienteProdutoCadastroRepository;
	@Autowired
	private ClienteLogService clienteLogService;
	
	/**
	 * The order is fixed: validate, build the text, write the log through ClienteLogService, then
	 * save. eu must be non-null whenever the text is non-empty, or the log service throws.
	 */
	public ClienteProduto salvar(ClienteProduto cp, EstruturaUsuario eu) {
		
		if (cp.getCliente() == null) {
			throw new BusinessException("Cliente é obrigatorio.");
		}
		
		if (cp.getClienteFornecedor() == null) {
			throw new BusinessException("Fornecedor é obrigatorio.");
		}
		
		if (cp.getClienteProdutoCadastro() == null) {
			throw new BusinessException("Produto é obrigatorio.");
		}
		
		String log = "";
		// A product without an id is new and gets a single line naming the product and the
		// supplier.
		if (cp.getId() == null) {
			log="Inserido produto " + cp.getClienteProdutoCadastro().getNome() + " Fornecedor " + cp.getClienteFornecedor().getNome() + " no cliente\n";
		}
		else {
			// An id that is not stored makes Optional.get throw NoSuchElementException before
			// anything is logged or saved.
			ClienteProduto gravado = clienteProdutoRepository.findById(cp.getId()).get();
			// Product and supplier are compared by id, and only when both the stored and the
			// incoming side are set.
			if (gravado.getClienteProdutoCadastro() != null 
					&& cp.getClienteProdutoCadastro() != null 
						&& !gravado.getClienteProdutoCadastro().getId().equals(cp.getClienteProdutoCadastro().getId())) {
				log += "Produto de " + gravado.getClienteProdutoCadastro().getNome() + " para " + cp.getClienteProdutoCadastro().getNome() + "\n";
			}
			
			if (gravado.getClienteFornecedor() != null 
					&& cp.getClienteFornecedor() != null && !gravado.getClienteFornecedor().getId().equals(cp.getClienteFornecedor().getId())) {
				log += "Fornecedor de " + gravado.getClienteFornecedor().getNome() + " para " + cp.getClienteFornecedor().getNome() + "\n";
			}
			
			// Quantity and value are logged when the incoming value is set and differs from the
			// stored one, including a stored null. For example, 2 becoming 3 logs "Quantidade de 2
			// para 3".
			if (gravado.getQuantidade() == null && cp.getQuantidade() != null || cp.getQuantidade() != null && !gravado.getQuantidade().equals(cp.getQuantidade())) {
				log += "Quantidade de " + gravado.getQuantidade() + " para " + cp.getQuantidade() +  "\n";
			}
			
			if (gravado.getValor() == null && cp.getValor() != null || cp.getValor() != null && !gravado.getValor().equals(cp.getValor())) {
				log += "Valor de " + gravado.getValor() + " para " + cp.getValor() +  "\n";
			}
			
			// Dates are compared in all three null combinations and printed with
			// FormatDate.DATE_BR, with an empty string for null.
			if (gravado.getDataAtivacao() == null && cp.getDataAtivacao() != null || 
												(gravado.getDataAtivacao() != null && cp.getDataAtivacao() == null) || 
													(gravado.getDataAtivacao() != null && cp.getDataAtivacao() != null && !gravado.getDataAtivacao().equals(cp.getDataAtivacao()))) {
				log += "Ativacao de " + (gravado.getDataAtivacao() == null?"":gravado.getDataAtivacao().format(FormatDate.DATE_BR.toDTF()));
				log += " para " + (cp.getDataAtivacao() == null?"":cp.getDataAtivacao().format(FormatDate.DATE_BR.toDTF())) + "\n";
			}
			
			if (gravado.getDataFidelidade() == null && cp.getDataFidelidade() != null || 
												(gravado.getDataFidelidade() != null && cp.getDataFidelidade() == null) ||
														(gravado.getDataFidelidade() != null && cp.getDataFidelidade() != null && !gravado.getDataFidelidade().equals(cp.getDataFidelidade()))) {
				log += "Fideliade de " + (gravado.getDataFidelidade() == null?"":gravado.getDataFidelidade().format(FormatDate.DATE_BR.toDTF()));
				log += " para " + (cp.getDataFidelidade() == null?"":cp.getDataFidelidade().format(FormatDate.DATE_BR.toDTF())) + "\n";
			}
		}
		
		// When nothing changed, the text is still "", so no log row is stored, but the product is
		// still saved.
		clienteLogService.salvar(cp.getCliente(), eu, log);

		return clienteProdutoRepository.save(cp);
	}
	
	public ClienteProduto getByClienteAndFornecedorAndProduto(Cliente cliente, ClienteFornecedor fornecedor, ClienteProdutoCadastro cpc) {
		return clienteProdutoRepository.findFirstByClienteAndClienteFornecedorAndClienteProdutoCadastro(cliente, fornecedor, cpc);
	}
	
	public List<ClienteProduto> getByCliente(Cliente cliente) {
		return clienteProdutoRepository.findByCliente(cliente);
	}
	
	/**
	 * The message reads the product's catalog entry and supplier names, so both must be set. The
	 * log is written before the row is deleted.
	 */
	public void delete(ClienteProduto cp, EstruturaUsuario eu) {
		clienteLogService.salvar(cp.getCliente(), eu, "Produto " + cp.getClienteProdutoCadastro().getNome() + " operadora " + cp.getClienteFornecedor().getNome() + " excluido");
		
		clienteProdutoRepository.delete(cp);
	}

	/**
	 * Unlike delete, this bulk removal writes no log entry.
	 */
	public void deleteByCliente(Cliente cliente) {
		clienteProdutoRepository.deleteByCliente(cliente);
		
	}
	
	public List<ClienteFornecedor> getFornecedores(EstruturaTipo et) {
		return clienteFornecedorRepository.findByEstruturaTipo(et);
	}
	
	public ClienteFornecedor getFornecedorByNome(EstruturaTipo et, String nome) {
		return clienteFornecedorRepository.findByEstruturaTipoAndNome(et, nome);
	}
	
	public List<ClienteProdutoCadastro> getProdutos(EstruturaTipo et) {
		return clienteProdutoCadastroRepository.findByEstruturaTipo(et);
	}
	
	public ClienteProdutoCadastro getProdutoByNome(EstruturaTipo et, String nome) {
		return clienteProdutoCadastroRepository.findFirstByEstruturaTipoAndNome(et, nome);
	}

	/**
	 * Any exception from the query is swallowed and null is returned, so callers must handle null
	 * as well as an empty list.
	 */
	public List<ClienteProdutoDTO> getProdutos(EstruturaUsuario eu, Set<Long> clientesId) {
		try {
			return clienteProdutoRepository.findProdutos(eu, clientesId);	
		}catch(Exception e) {
			return null;
		}
	}
	
}
