/*
 * Saves, deletes and lists the Pessoa records of a Cliente through PessoaRepository. save and
 * delete first write a log line for the cliente through ClienteLogService and then change the
 * repository. countByCliente and getByCliente choose between the by-cliente and the name-filtered
 * repository queries with the same test, so a page and the total agree.
 */
package br.com.quabedex.app.features.pessoa.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteLogService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pessoa.model.Pessoa;
import br.com.quabedex.app.features.pessoa.repository.PessoaRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PessoaService implements Serializable
{

	private static final long serialVersionUID = 1L;

	@Autowired
	private PessoaRepository pessoaRepository;
    
    @Autowired
    private ClienteLogService clienteLogService;        
	
	@Transactional
	public Pessoa save(Pessoa pessoa, Cliente cliente, EstruturaUsuario eu)
	{
	
		// A Pessoa that already has a cliente keeps it; only one without a cliente is attached to
		// the given one.
		if (pessoa.getCliente() == null)
			pessoa.setCliente(cliente);
		
		// A blank cpf is accepted; a non-blank one must pass ValidationUtil.isValidCPF. Both cpf
		// and nome must be non-null here, since isBlank is called on them.
		if (!pessoa.getCpf().isBlank() && !ValidationUtil.isValidCPF(pessoa.getCpf()))
			throw new BusinessException("Cpf inválido");
		
		if (pessoa.getNome().isBlank())
			throw new BusinessException("Nome é obrigatorio");
		
		String log;
		
		// A null id means the Pessoa has not been stored yet, so for nome "Ana" the line is
		// "Pessoa Ana inserida\n"; otherwise it reads "atualizada".
		if (pessoa.getId() == null)
			log = "Pessoa " + pessoa.getNome() + " inserida\n";
		else
			log = "Pessoa " + pessoa.getNome() + " atualizada\n";
		
		// The checks above throw before anything is written; the log entry is saved before the
		// Pessoa itself.
		clienteLogService.salvar(cliente, eu, log);		
		return pessoaRepository.save(pessoa);
		
	}

	@Transactional
	public void delete(Cliente cliente, Pessoa pessoa, EstruturaUsuario eu)
	{

		clienteLogService.salvar(cliente, eu, "Pessoa " + pessoa.getNome() + " excluída\n");		
		pessoaRepository.delete(pessoa);
		
	}
	
	/**
	 * A null or empty nome counts every Pessoa of the cliente, as getByCliente lists them.
	 */
	public long countByCliente(Cliente cliente, String nome)
	{
		if (nome != null && !nome.isEmpty())
			return pessoaRepository.countByClienteAndNomeContains(cliente, nome);
		return pessoaRepository.countByCliente(cliente);
	}
	
	public List<Pessoa> getByCliente(Cliente cliente, String nome, Pageable pageable)
	{
		// The NomeContains query matches nome anywhere in the name; a null or empty nome lists
		// every Pessoa of the cliente, page by page.
		if (nome != null && !nome.isEmpty())
			return pessoaRepository.findByClienteAndNomeContains(cliente, nome, pageable);
		return pessoaRepository.findByCliente(cliente, pageable);
	}
	
	/**
	 * Unlike getByCliente, this takes the cliente's id, applies no name filter and returns all
	 * matches in one list.
	 */
	public List<Pessoa> getByClienteId(Long clienteId)
	{
		return pessoaRepository.findByClienteId(clienteId);
	}	
			
}
