/*
 * Manages clientes within one estrutura: permission checks, lookup by id, cpf/cnpj or telefone,
 * creation from mailing data, saving with contact cleanup, assignment of responsáveis, bulk tag
 * changes, batch creation of pedidos, and deletion. Saving goes through salvar, which normalizes
 * and filters contatos, enforces the estrutura match and logs the change, then calls persistir.
 * The bulk operations work on sets of ClienteDTO, reload each entity through getById and report
 * their outcome through notificacoesService. The exportar methods read an .xlsx template from
 * storage, fill its "Exportacao" sheet from row 1 onward, upload the result under a random name
 * and return the value StorageUtil gives back.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteAnexo;
import br.com.quabedex.app.features.cliente.model.ClienteClassificacao;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoDTO;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteFilter;
import br.com.quabedex.app.features.cliente.model.ClienteLastOrderDTO;
import br.com.quabedex.app.features.cliente.model.ClienteProdutoDTO;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavelDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.model.ClienteTagsActionEnum;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.cliente.model.ClienteVencimento;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.repository.ClienteClassificacaoRepository;
import br.com.quabedex.app.features.cliente.repository.ClienteContatoRepository;
import br.com.quabedex.app.features.cliente.repository.ClienteRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaTipoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.naoperturbe.service.NaoPerturbeService;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.pessoa.model.PessoaDTO;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClienteService implements Serializable{
	private static final long serialVersionUID = 1L;

	@Autowired
	private ClienteRepository clienteRepository;
	@Autowired
	private MailingService mailingService;
	@Autowired
	private EstruturaService estruturaService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private EstruturaTipoService estruturaTipoService;
	@Autowired
	private ClienteTagService clienteTagService;
	@Autowired
	private ClienteContatoRepository clienteContatoRepository;
	@Autowired
	private ClienteLogService clienteLogService;
	@Autowired
	private ClienteClassificacaoRepository clienteClassificacaoRepository;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private ClienteProdutoService clienteProdutoService;
	
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;
	
	@Autowired
	private NaoPerturbeService naoPerturbeService;
	
	
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoTagsService pedidoTagsService;
	
	@Autowired
	private ClienteAnexoService clienteAnexoService;
	
	
	
	@Autowired
	private ClienteVencimentoService clienteVencimentoService;
	
	/**
	 * Returns true for users without the CLIENTE_CARTEIRA_APENAS_ENCARTEIRADO role, and for
	 * clientes that are null or have no responsáveis. Otherwise access is granted only when some
	 * responsável is eu itself or has an id in eu's hierarchy. The check against eu runs only
	 * inside the loop over the hierarchy, so an empty hierarchy returns false even when eu is a
	 * responsável.
	 */
	public boolean possoAlterar(Cliente cliente, EstruturaUsuario eu) {
		boolean ok = true;
		//SE NÃO FOR ENCARTEIRADO - LIBEROU
		if(!eu.haveRole("CLIENTE_CARTEIRA_APENAS_ENCARTEIRADO"))
			return true;
		
		//TODOS PODEM ALTERAR CLIENTES SEM RESPONSAVEL
		if(cliente != null && cliente.getClienteResponsavel() != null  && cliente.getClienteResponsavel().size() > 0) {
			ok = false;
		}else {
			return true;
		}
		Set<Long> hierarquia = hierarquiaService.getHierarquia(eu);
		for (Long h : hierarquia) {
			for (ClienteResponsavel cr : cliente.getClienteResponsavel()) {
				// The break only leaves the inner loop. The outer loop goes on, but ok stays true
				// once set, so the result is the same.
				if(cr.getEstruturaUsuario().equals(eu) || cr.getEstruturaUsuario().getId().equals(h)) {
					ok = true;
					break;
				}
			}
		}
		return ok;
	}
	
	/**
	 * Checks run in a fixed order: a cliente with no responsáveis, the criarMesmoEncarteirado
	 * flag, the PROPRIETARIO profile, then ADMINISTRATIVO with a POS_VENDA tipo. Only after all of
	 * these fail is eu searched among the responsáveis with equals. criarMesmoEncarteirado is
	 * unboxed, so it must not be null once the cliente has responsáveis.
	 */
	public boolean souResponsavel(Cliente cliente, EstruturaUsuario eu, PedidoTipoEnum tipo,Boolean criarMesmoEncarteirado) {
		boolean estou = false;
		//SE o cliente nao tem responsaveis tudo ok
		if(cliente.getClienteResponsavel().size() <= 0) {
			return true;
		}
		
		if(criarMesmoEncarteirado)
			return true;
		
		if(eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO))
			return true;
		
		if(eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.ADMINISTRATIVO) && tipo.equals(PedidoTipoEnum.POS_VENDA))
			return true;
		
		for (ClienteResponsavel cr : cliente.getClienteResponsavel()) {
			if(cr.getEstruturaUsuario().equals(eu)) {
				estou = true;
				break;
			}
		}
		return estou;
	}
	
	/**
	 * Writes one row per valid, distinct contact of each cliente, with columns cpf/cnpj, nome,
	 * tags, tipo, valor, verificado and nivelRelevancia. All contacts are fetched in a single
	 * query through prepara before the workbook is opened, so the loop only does map lookups.
	 */
	public String exportarContatos(EstruturaUsuario eu, Set<ClienteDTO> clientes) {
		InputStream isModelo = null;
		Workbook appXls = null;
		Set<String> cnpjs = new HashSet();
		for (ClienteDTO d : clientes) {
			cnpjs.add(d.getCpfCnpj());
		}
		HashMap<String, Set<ClienteContatoDTO>> lista = prepara(eu.getEstrutura(),cnpjs);
		
		try {
			isModelo = StorageUtil.getObjectModelo("ExportacaoContatos-v3.xlsx");
			appXls = new XSSFWorkbook(isModelo);
			Sheet aba = appXls.getSheet("Exportacao");
			int l = 1;
			for (ClienteDTO c : clientes) {
				try {
					// A cpf/cnpj with no contatos in the map makes getContatos iterate a null set.
					// The outer catch absorbs this, so that cliente simply gets no rows.
					HashMap<String,ClienteContatoDTO> contatos = getContatos(c.getCpfCnpj(), lista);
					
					for (Map.Entry<String, ClienteContatoDTO> hmContatos: contatos.entrySet()) {
						
						

						
						try {
							// Blank contact values are skipped without consuming a row index, so
							// the sheet has no gaps.
							if(hmContatos.getKey() == null || hmContatos.getKey().isEmpty())
								continue;
							
							Row row = aba.createRow(l);
							row.createCell(0).setCellValue(c.getCpfCnpj());
							row.createCell(1).setCellValue(c.getNome());
							row.createCell(2).setCellValue(c.getTags());
							row.createCell(3).setCellValue(hmContatos.getValue().getTipo());
							row.createCell(4).setCellValue(hmContatos.getKey());
							
							row.createCell(5).setCellValue( hmContatos.getValue().getVerificado());
							row.createCell(6).setCellValue( hmContatos.getValue().getNivelRelevancia());
					
							// l advances only after a row is fully written. If a cell write
							// throws, the next contact is written at the same index.
							l++;
							row = null;				
						} catch (Exception e) {
							continue;
						}
					}
					contatos.clear();
					contatos = null;
				} catch (Exception e) {
					continue;
				}
			}//FIM DA TABELA
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		}catch ( Exception e) {
			// Any template, workbook or upload failure is rethrown as a BusinessException that
			// carries only the message.
			throw new BusinessException(e.getMessage());
		}finally {
			try {
				lista = null;
				cnpjs = null;
				isModelo.close();
				appXls.close();
				isModelo = null;
				appXls = null;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Runs one repository query for all cnpjs in the estrutura and groups the results in memory by
	 * cpfCnpj. Example: three contacts for cnpj A and one for B give {A: 3 items, B: 1 item}.
	 */
	private HashMap<String, Set<ClienteContatoDTO>> prepara(Estrutura estrutura, Set<String> cnpjs) {
		List<ClienteContatoDTO> lista = clienteContatoRepository.findCnpjs(estrutura, cnpjs);
		HashMap<String, Set<ClienteContatoDTO>> retorno = new HashMap<>();
		for (ClienteContatoDTO d : lista) {
			if(retorno.containsKey(d.getCpfCnpj())) {
				Set<ClienteContatoDTO> s = retorno.get(d.getCpfCnpj());
				s.add(d);
				retorno.put(d.getCpfCnpj(), s);
			}else {
				Set<ClienteContatoDTO> s = new HashSet<>();
				s.add(d);
				retorno.put(d.getCpfCnpj(), s);
			}
		}
		return retorno;
	}
	/**
	 * Keeps only contacts whose tipo string equals EMAIL or TELEFONE and whose valor passes the
	 * matching validator, keyed by valor. When two contacts share a valor, the first one met wins,
	 * and HashSet iteration order decides which that is. A contact that throws during validation
	 * is skipped.
	 */
	private HashMap<String,ClienteContatoDTO> getContatos(String cnpj, HashMap<String, Set<ClienteContatoDTO>> map){
		HashMap<String,ClienteContatoDTO> retorno = new HashMap<>();
		Set<ClienteContatoDTO> contatos = map.get(cnpj);
		for (ClienteContatoDTO d : contatos) {
			try {
				boolean valido =   (d.getTipo().equals(TipoContatoEnum.EMAIL.name()) && ValidationUtil.isValidEmail(d.getValor())) || 
						(d.getTipo().equals(TipoContatoEnum.TELEFONE.name()) && TelefoneUtil.isValid(d.getValor()));;
				if(valido && !retorno.containsKey(d.getValor())) {
					retorno.put(d.getValor(), d);
				}
			}catch (Exception e) {
				continue;
			}
		}
		return retorno;
	}	
	
	/**
	 * Grants access to PROPRIETARIO users, to holders of CLIENTE_CARTEIRA_VER_TUDO, and to any
	 * responsável. Responsáveis are matched by id here, while souResponsavel matches by equals.
	 */
	public boolean permiteAbrirDadosExtras(EstruturaUsuario eu, Cliente cliente) {
		if(eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO))
			return true;
		if(eu.haveRole("CLIENTE_CARTEIRA_VER_TUDO"))
			return true;
		for (ClienteResponsavel cr : cliente.getClienteResponsavel()) {
			if(cr.getEstruturaUsuario().getId().equals(eu.getId())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike buscarPeloId, an id with no row makes Optional.get throw NoSuchElementException
	 * instead of returning null. Only a null id yields null.
	 */
	public Cliente getById(Long id) {
		if(id == null)
			return null;
		return clienteRepository.findById(id).get();
	}
	public Set<ClienteDTO> filter(ClienteFilter filter, EstruturaUsuario euContext, Pageable pageable){
		return clienteRepository.filterCliente(filter,euContext,pageable);
		
	}
	
	
	public int count(ClienteFilter filter, EstruturaUsuario euContext){
		// The repository count is narrowed to int, so counts above Integer.MAX_VALUE would wrap.
		return (int) clienteRepository.countCliente(filter,euContext);
	}
	
	/**
	 * Runs on the asyncDefault executor and reports through exactly one of the three callbacks,
	 * except that listenerNotFound is called first as a progress notice before the external
	 * lookup. Any cpf/cnpj that is not 14 characters long, such as an 11-digit CPF, goes straight
	 * to listenerNotExist, because only CNPJs are looked up.
	 */
	@Async("asyncDefault")
	public void getFromMailing(Estrutura estrutura, String cnpj, Consumer <Cliente> listenerFound, Consumer<String> listenerNotFound, Consumer<String> listenerNotExist) {
		if(cnpj.length() != 14) {
			listenerNotExist.accept("CPF não encontrado, criando...");
			return;
		}
		Mailing mailing = mailingService.justGet(cnpj);
		if(mailing != null) {
			listenerFound.accept(converMailingToCliente(mailing, estrutura));
			return;
		}
		listenerNotFound.accept("Este cnpj ainda não está na nossa base, vamos sincroniza-lo com a receita agora.<BR>Lamentamos, isso pode demorar um pouquinho...");
		// getInReceitaws is reached only when the local mailing is absent, so it always receives
		// null as its first argument here.
		mailing = mailingService.getInReceitaws(mailing, cnpj);
		if(mailing == null) {
 			listenerNotExist.accept("Não achamos esse CNPJ, pode ser que a receita federal esteja com instabilidade. Que tal tentar mais tarde?");
			return ;
		}
		listenerFound.accept(converMailingToCliente(mailing, estrutura));
	}
	
	/**
	 * The same three-step lookup as the async overload (length check, local mailing, external
	 * query), but a plain null return takes the place of the failure callbacks.
	 */
	public Cliente getFromMailing(Estrutura estrutura, String cnpj) {
		if(cnpj.length() != 14) {
			return null ;
		}
		Mailing mailing = mailingService.justGet(cnpj);
		if(mailing != null) {
			return converMailingToCliente(mailing, estrutura);
		}
		mailing = mailingService.getInReceitaws(mailing, cnpj);
		if(mailing == null) {
			return null;
		}
		return converMailingToCliente(mailing, estrutura);
		
	}
	
	/**
	 * Builds an unsaved Cliente from the mailing record and binds it to the given estrutura.
	 * Nothing is persisted here; callers such as getAndCreateCliente save it later.
	 */
	@Transactional
	public Cliente converMailingToCliente(Mailing mailing, Estrutura estrutura) {
		Cliente clienteMailing = new ClienteCopyMailing().convertMailingToCliente(mailing);
		clienteMailing.setEstrutura(estrutura);
		return    clienteMailing;
	}
	

	@Transactional
	public Cliente salvar(Cliente cliente, EstruturaUsuario eu) {
		return salvar(cliente, eu,null);
	}
	
	/**
	 * Cleans the incoming contatos, then cleans the cliente's own contatos and drops any incoming
	 * one with the same tipo and valor. The remaining incoming contatos are added, invalid or
	 * blank entries are purged, and the estrutura and tags are checked before persistir. contatos
	 * may be null, in which case only the cliente's existing contacts are processed.
	 */
	@Transactional
	public Cliente salvar(Cliente cliente, EstruturaUsuario eu, Set<ClienteContato> contatos) {
		
		if(contatos != null) {
			contatos.forEach(e->{
				// An email is stored lowercased and trimmed only when that form is valid. A
				// telefone is rewritten with TelefoneUtil.normalize only when it is valid. Other
				// values are left as they are and are dealt with by the purge below.
				if(e.getTipo() != null && e.getTipo().equals(TipoContatoEnum.EMAIL) && e.getValor() != null && ValidationUtil.isValidEmail(e.getValor().toLowerCase().trim())) {
					e.setValor(e.getValor().toLowerCase().trim());
				}else if(e.getTipo() != null && e.getTipo().equals(TipoContatoEnum.TELEFONE) && e.getValor() != null && TelefoneUtil.isValid(e.getValor())) {
					e.setValor(TelefoneUtil.normalize(e.getValor()));
				}
				if(e.getNivelRelevancia() == null) {
					e.setNivelRelevancia(0);
				}
				if(e.getVerificado() == null) {
					e.setVerificado(ClienteContatoVerficadoEnum.NAO_VERIFICADO);
				}
			});
		}
		
		cliente.getClienteContato().forEach(e->{
			if(e.getTipo() != null && e.getTipo().equals(TipoContatoEnum.EMAIL) && e.getValor() != null && ValidationUtil.isValidEmail(e.getValor().toLowerCase().trim())) {
				e.setValor(e.getValor().toLowerCase().trim());
			}else if(e.getTipo() != null && e.getTipo().equals(TipoContatoEnum.TELEFONE) && e.getValor() != null && TelefoneUtil.isValid(e.getValor())) {
				// The cliente's existing telefones are reduced with numbersOnly, while incoming
				// telefones go through TelefoneUtil.normalize.
				e.setValor(StringUtil.numbersOnly(e.getValor()));
			}
			// A non-empty telefone found in the não-perturbe list is marked NAO_PERTURBE before
			// the null default is applied, so that mark is never replaced by NAO_VERIFICADO.
			if(e.getValor() != null && !e.getValor().isEmpty() && e.getTipo().equals(TipoContatoEnum.TELEFONE) 
					&& naoPerturbeService.isNaoPerturbe(e.getValor())){
				e.setVerificado(ClienteContatoVerficadoEnum.NAO_PERTURBE);
			}
			if(e.getNivelRelevancia() == null) {
				e.setNivelRelevancia(0);
			}
			if(e.getVerificado() == null) {
				e.setVerificado(ClienteContatoVerficadoEnum.NAO_VERIFICADO);
			}
			// Removes from the incoming set any contact that equals an existing one on tipo and
			// valor, so the same number or email is not added twice. Example: an existing TELEFONE
			// "11999990000" and an incoming TELEFONE "11999990000" leave only the existing entry.
			if(contatos != null) {
				Iterator<ClienteContato> iterator = contatos.iterator();
				while (iterator.hasNext()) {
					ClienteContato contato = iterator.next();
					if(contato.getTipo().equals(e.getTipo()) && contato.getValor().equals(e.getValor())) {
						iterator.remove();
					}
				}
			}
		});
		if(contatos != null) {
			for(ClienteContato cc : contatos) {
				// Incoming contacts with a blank valor are not added. Telefones among them are
				// checked against the não-perturbe list here, because they skipped the check in
				// the loop above.
				if(cc.getValor() != null && !cc.getValor().isEmpty()) {
					if(cc.getTipo().equals(TipoContatoEnum.TELEFONE) && naoPerturbeService.isNaoPerturbe(cc.getValor())){
						cc.setVerificado(ClienteContatoVerficadoEnum.NAO_PERTURBE);
					}
					cliente.getClienteContato().add(cc);
				}
			}
		}
		
		
		//If necessario para arrumar opcoes fininda com vazio "" ou lixo
		Iterator<ClienteContato> iterator = cliente.getClienteContato().iterator();
		// Runs after the merge, so it also covers incoming contacts. Values that failed
		// normalization above are removed here if they are still invalid.
		while (iterator.hasNext()) {
			ClienteContato contato = iterator.next();
			if(contato.getValor() == null || contato.getValor().isEmpty()) {
				iterator.remove();
			}else if(contato.getTipo().equals(TipoContatoEnum.EMAIL) && !ValidationUtil.isValidEmail(contato.getValor())) {
				iterator.remove();
			}else if(contato.getTipo().equals(TipoContatoEnum.TELEFONE) && !TelefoneUtil.isValid(contato.getValor())) {
				iterator.remove();
			}
		}
		if(cliente.getCadastroWhatsapp() == null) {
			cliente.setCadastroWhatsapp(false);
		}
		
		
		// Only a new cliente (null id) with no estrutura inherits eu's estrutura. Every other
		// cliente must already belong to eu's estrutura, or a BusinessException stops the save.
		if(cliente.getEstrutura() == null && cliente.getId() == null) {
			cliente.setEstrutura(eu.getEstrutura());
		}
		if(!cliente.getEstrutura().equals(eu.getEstrutura())) {
			throw new BusinessException("Cliente não pertence a esta estrutura.");
		}
		// The tag string is replaced by whatever clienteTagService.saveTags returns for it.
		cliente.setTags(clienteTagService.saveTags(cliente.getTags(), eu));
		boolean inserindo = cliente.getId() == null;
		try {
			// The change log compares the incoming object with the copy getById loads, and it runs
			// before persisting. A logging failure is only written to the error log and does not
			// block the save.
			if(!inserindo) {
				clienteLogService.log(cliente, getById(cliente.getId()), eu);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(ClienteService.class).error(e.getMessage());
		}
		cliente = persistir(cliente, eu);
		
		// An insertion is logged after persistir, so the log receives the saved instance.
		if(inserindo) {
			clienteLogService.salvar(cliente, eu, "Inserindo Cliente");
		}
		return cliente;
	}

	
	public Cliente getAndCreateCliente(EstruturaUsuario eu , String cpfCnpj, ClienteContato ... contatos) {
		return getAndCreateCliente(eu, cpfCnpj,"", contatos);
	}
	/**
	 * Copies the varargs contacts into a set. An empty array gives an empty set, which lets an
	 * existing cliente be returned without saving.
	 */
	public Cliente getAndCreateCliente(EstruturaUsuario eu , String cpfCnpj, String nome, ClienteContato ... contatos) {
		Set<ClienteContato> cc = new HashSet<>();
		for(ClienteContato contato : contatos) {
			cc.add(contato);
		}
		return getAndCreateCliente(eu, cpfCnpj, nome  ,cc);
		
	}
	public Cliente getAndCreateCliente(EstruturaUsuario eu , String cpfCnpj , String nome, Set<ClienteContato> contatos) {
		return getAndCreateCliente(eu, cpfCnpj, nome, contatos, "");
	}
	
	/**
	 * Normalizes cpfCnpj to digits, rejects empty or invalid values, and returns null when eu or
	 * its estrutura is missing. It then returns the existing cliente, or builds one from mailing
	 * data or from scratch, and saves it through salvar with the given contatos. Example: a
	 * formatted CNPJ is reduced to its 14 digits and can be filled from mailing, while an 11-digit
	 * CPF always falls through to a new Cliente with the given nome.
	 */
	public Cliente getAndCreateCliente(EstruturaUsuario eu , String cpfCnpj , String nome, Set<ClienteContato> contatos, String inscricaoEstadual) {
		cpfCnpj = StringUtil.numbersOnly(cpfCnpj);
		if(cpfCnpj.isEmpty()) {
			throw new BusinessException("Cnpj não informado");
		}
		if(!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
			throw new BusinessException("Cpf/cnpj inválido");
		}
		
		
		if(eu == null || eu.getEstrutura() == null) {
			return null;
		}
		Cliente cliente = buscarPeloCnpj(cpfCnpj, eu.getEstrutura());
		
		// An existing cliente with no new contatos is returned untouched, without saving and
		// without changing inscricaoEstadual. contatos must not be null here.
		if(cliente!=null && contatos.size() <= 0) {
			return cliente;
		}
		if(cliente == null) {
			cliente = getFromMailing(eu.getEstrutura(), cpfCnpj);
			
		}
		if(cliente == null) {
			cliente = new Cliente();
			cliente.setCpfCnpj(cpfCnpj);
			cliente.setNome(nome);
		}
		// When contatos are supplied, this overwrites the inscricaoEstadual of an existing cliente
		// as well. A null value becomes an empty string.
		cliente.setInscricaoEstadual(inscricaoEstadual == null ? "" : inscricaoEstadual);
		return salvar(cliente, eu, contatos);
	}

	/**
	 * Checks cpf/cnpj and estrutura, then sets the back-references from pessoas and contatos to
	 * the cliente before saving. Any exception, these BusinessExceptions included, is logged and
	 * rethrown, so callers receive the failure as an exception.
	 */
	@Transactional
	private Cliente persistir(Cliente cliente, EstruturaUsuario eu) {
		try {
			if(!ValidationUtil.isValidCnpjAndCpf(cliente.getCpfCnpj())) {
				throw new BusinessException("Cpf/cnpj inválido");
			}

			if(cliente.getEstrutura() == null) {
				throw new BusinessException("Estrutura obrigatoria");
			}
			// Sets the back-reference from each pessoa and contato to this cliente, so each child
			// is linked to the owner before the save.
			cliente.getPessoas().forEach(pessoa -> pessoa.setCliente(cliente));
			cliente.getClienteContato().forEach(contato -> contato.setCliente(cliente));
			if(cliente.getTags() == null) {
				cliente.setTags("");
			}
			return clienteRepository.save(cliente);
		} catch (Exception e) {
			LoggerFactory.getLogger(ClienteService.class).error(e.getMessage());
			throw e;
		}

	}
	
	/**
	 * Null-tolerant lookup: a null id or a missing row both give null.
	 */
	public Cliente buscarPeloId(Long id) {
		if(id == null) {
			return null;
		}
		return clienteRepository.findById(id).orElse(null);
	}
	public Cliente buscarPeloCnpj(String cnpj, Estrutura estrutura) {
		return clienteRepository.findByCpfCnpjAndEstrutura(cnpj, estrutura);
	}
	/**
	 * Resolves the estrutura by id first, then runs the same cpf/cnpj lookup as the other
	 * overload.
	 */
	public Cliente buscarPeloCnpj(String cnpj, Long idEstrutura) {
		Estrutura estrutura = estruturaService.getById(idEstrutura);
		return buscarPeloCnpj(cnpj, estrutura);
	}
	
	/**
	 * Removes the responsável identified by hierarquia's estruturaUsuarioId from every listed
	 * cliente. Each cliente is saved separately through salvar.
	 */
	public void excluirResponsaveis(EstruturaUsuario eu, Set<ClienteDTO> clientes, HierarquiaDTO hierarquia) {
		for(ClienteDTO dto : clientes) {
			excluirResponsaveis(eu, dto.getId(), hierarquia.getEstruturaUsuarioId());
		}
	}
	/**
	 * Checks that the cliente belongs to eu's estrutura, then removes every responsável whose
	 * estruturaUsuario id equals euId. It saves through salvar, which also re-runs contact cleanup
	 * and writes the change log.
	 */
	public void excluirResponsaveis(EstruturaUsuario eu, Long clienteId, Long euId) {
		Cliente cliente =  getById(clienteId);
		verificarEstrutura(cliente, eu);
		cliente.getClienteResponsavel().removeIf(item -> item.getEstruturaUsuario().getId().equals(euId));
		salvar(cliente, eu);
	}
	
	/**
	 * Adds the given user as a responsável only when it is not one already, and saves only in that
	 * case.
	 */
	public void insereResponsaveis(EstruturaUsuario eu, Long clienteId, Long estruturaUsuarioId) {
		Cliente cliente =  getById(clienteId);
		verificarEstrutura(cliente, eu);
		EstruturaUsuario euH = estruturaUsuarioService.getById(estruturaUsuarioId);
		if(inserirResponsavel(cliente.getClienteResponsavel(), euH)) {
			cliente.getClienteResponsavel().add(new ClienteResponsavel(cliente, euH));
			salvar(cliente, eu);
		}
	}
	
	
	/**
	 * Runs on the asyncDefault executor. Each cliente gets every user from hierarquia that is not
	 * yet a responsável, and it is saved even when nothing was added. A cliente outside eu's
	 * estrutura throws out of the loop, so later clientes are not processed and no notification is
	 * sent. The message lists every cliente reached, whether or not a responsável was added.
	 */
	@Async("asyncDefault")
	public void insereResponsaveis(EstruturaUsuario eu, Set<ClienteDTO> clientes, Set<HierarquiaDTO> hierarquia) {
		Cliente cliente;
		String mensagem = "";
		for(ClienteDTO dto : clientes) {
			cliente = getById(dto.getId());
			verificarEstrutura(cliente, eu);
			mensagem += "Cliente " + cliente.getNome() + " atribuido<BR>";
			for (HierarquiaDTO h : hierarquia) {
				EstruturaUsuario euH = estruturaUsuarioService.getById(h.getEstruturaUsuarioId());
				if(inserirResponsavel(cliente.getClienteResponsavel(),euH)) {
					cliente.getClienteResponsavel().add(new ClienteResponsavel(cliente, euH));
				}
			};
			salvar(cliente, eu);
		}
		notificacoesService.notify(eu, "Atribuição responsáveis", mensagem);
	}
	
	/**
	 * Throws when either argument is null, when the cliente has no estrutura, or when its
	 * estrutura differs from eu's.
	 */
	private void verificarEstrutura(Cliente cliente, EstruturaUsuario eu) {
		if(cliente == null || eu == null || cliente.getEstrutura() == null || !cliente.getEstrutura().equals(eu.getEstrutura())) {
			throw new BusinessException("Cliente não pertence a esta estrutura.");
		}
	}
	
	/**
	 * Returns true when euH, compared with equals, is not yet in responsaveis. An empty set gives
	 * true.
	 */
	private boolean inserirResponsavel(Set<ClienteResponsavel> responsaveis, EstruturaUsuario euH) {
		boolean inserir = true;
		for (ClienteResponsavel cr : responsaveis) {
			if(cr.getEstruturaUsuario().equals(euH)) {
				inserir = false;
				break;
			}
		}
		return inserir;
	}

	/**
	 * Non-empty tags are first registered through saveTags, and the returned string is the one
	 * applied. Empty tags are passed through unchanged. The update runs as one repository call
	 * over the collected ids, scoped to eu's estrutura, and is then logged per cliente.
	 */
	@Transactional
	public void alterarTags(ClienteTagsActionEnum action, EstruturaUsuario eu,
			 Set<ClienteDTO> clientes, String tags) {
		if(!tags.isEmpty()) {
			tags = clienteTagService.saveTags(tags, eu);
		}
		Set<Long> l = new HashSet<>();
		for (ClienteDTO dto : clientes) {
			l.add(dto.getId());
		}
		clienteRepository.updateListaClienteTags(eu.getEstrutura(), action, tags, l);
		clienteLogService.logTag(clientes, action, eu, tags);
	}

	/**
	 * Keeps the candidates whose latest pedido was last updated at least trigger.getDias() days
	 * ago. Candidates with no pedido are skipped. Example: with 30 days configured, a gap of 29 is
	 * excluded and a gap of 30 is included.
	 */
	public List<ClienteLastOrderDTO> getByTrigger(Estrutura estrutura, ClienteTrigger trigger) {
		List<ClienteLastOrderDTO> retorno = new ArrayList<>();
		List<ClienteLastOrderDTO> clientes = clienteRepository.getByTriggers(estrutura, trigger);
		for(ClienteLastOrderDTO c : clientes) {
			Pedido last = pedidoService.getLast(estrutura, c.getId());
			if(last == null)
				continue;
			long dif = DateTimeUtil.diferencaEmDias(last.getDataHoraAtualizacao().toLocalDate(), LocalDate.now());
			if(dif >= trigger.getDias().intValue()) {
				retorno.add(c);
			}
		}
		return retorno;
	}

	/**
	 * Matches the stored valor exactly and takes no estrutura, so the first matching contact in
	 * any estrutura decides the cliente. The caller must pass the telefone in the form salvar
	 * stores.
	 */
	public Cliente getByTelefone(String telefone) {
		ClienteContato cc = clienteContatoRepository.findFirstByTipoAndValor(TipoContatoEnum.TELEFONE, telefone);
		if(cc == null)
			return null;
		return cc.getCliente();
	}
	
	public List<ClienteClassificacao> getClassificacao(EstruturaTipo et){
		return clienteClassificacaoRepository.findByEstruturaTipo(et);
	}

	public ClienteClassificacao getByNome(EstruturaTipo et, String nome) {
		return clienteClassificacaoRepository.findFirstByEstruturaTipoAndNome(et, nome);
	}
	/**
	 * Writes one row per responsável DTO returned for the listed clientes, with cliente cpf/cnpj,
	 * name and tags followed by the responsável's name, login, equipe and tags. A row that throws
	 * is skipped without advancing the index.
	 */
	public String exportarResponsaveis(EstruturaUsuario eu, Set<ClienteDTO> listaCli) {
		List<ClienteResponsavelDTO> responsaveis = clienteRepository.getResponsaveis(eu.getEstrutura(), listaCli);
		InputStream isModelo = null;
		Workbook appXls = null;
		try {
			isModelo = StorageUtil.getObjectModelo("ExportacaoResponsaveis-v3.xlsx");
			appXls = new XSSFWorkbook(isModelo);
			Sheet aba = appXls.getSheet("Exportacao");
			int l = 1;
			for (ClienteResponsavelDTO r : responsaveis) {
				try {
					Row row = aba.createRow(l);

					row.createCell(0).setCellValue(r.getCpfCnpj());
					row.createCell(1).setCellValue(r.getNomeCliente());
					row.createCell(2).setCellValue(r.getTagCliente());
					row.createCell(3).setCellValue(r.getNomeResponsavel());
					row.createCell(4).setCellValue(r.getLoginResponsavel());
					row.createCell(5).setCellValue(r.getNomeEquipe());
					row.createCell(6).setCellValue(r.getTagUsuario());
					l++;
				} catch (Exception e) {
					continue;
				}
		
			}// FIM DA TABELA
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		}catch ( Exception e) {
			throw new BusinessException(e.getMessage());
		}finally {
			try {
				responsaveis = null;
				isModelo.close();
				appXls.close();
				isModelo = null;
				appXls = null;
			} catch (Exception e) {}
		}
	}
	
	
	
	/**
	 * Writes one row per pessoa, with null text fields written as empty strings and nascimento in
	 * the DATE_BR format. There is no per-row catch, so one failing row aborts the whole export
	 * with a BusinessException.
	 */
	public String exportarPessoas(EstruturaUsuario eu, Set<ClienteDTO> listaCli) {
		List<PessoaDTO> pessoas = clienteRepository.getPessoas(eu.getEstrutura(), listaCli);
		InputStream is = null;
		Workbook xls = null;
		try {
			is = StorageUtil.getObjectModelo("ExportacaoPessoas-v1.xlsx");
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");
			int linha = 1;
			int col = 0;
			for (PessoaDTO p : pessoas) {
				
				col = 0;
				Row row = aba.createRow(linha);
				row.createCell(col).setCellValue(p.getCpfCnpj()); col++;
				row.createCell(col).setCellValue(p.getNomeCliente()); col++;
				row.createCell(col).setCellValue(p.getNomePessoa() == null ? "" : p.getNomePessoa());col++;
				row.createCell(col).setCellValue(p.getCelular() == null ? "" : p.getCelular());col++;
				row.createCell(col).setCellValue(p.getTelefone() == null ? "" : p.getTelefone());col++;
				row.createCell(col).setCellValue(p.getCpf() == null  ? "" : p.getCpf());col++;
				row.createCell(col).setCellValue(p.getRg() == null ? "" :p.getRg());col++;
				row.createCell(col).setCellValue(p.getEmail() == null ? "" :p.getEmail());col++;
				row.createCell(col).setCellValue(p.getNascimento() == null ? "" : p.getNascimento().format(FormatDate.DATE_BR.toDTF()));col++;
				row.createCell(col).setCellValue(p.getPapel() == null ? "" : p.getPapel());
				linha++;
				row = null;				
			}
			
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		}catch ( Exception e) {
			throw new BusinessException(e.getMessage());
		}finally {
			try {
				xls.close();
				is.close();
				xls = null; is = null;
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds rows straight from the given DTOs without further queries. getField turns null fields
	 * into empty strings, but cpf/cnpj is written as it is.
	 */
	public String exportarDadosBasicos(EstruturaUsuario eu, Set<ClienteDTO> listaCli) {
		InputStream is = null;
		Workbook xls = null;
		try {
			is = StorageUtil.getObjectModelo("ExportacaoClientes-v1.xlsx");
			xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheet("Exportacao");
			int linha = 1;
			int col = 0;
			for (ClienteDTO p : listaCli) {
				col = 0;
				Row row = aba.createRow(linha);
				row.createCell(col).setCellValue(p.getCpfCnpj()); col++;
				row.createCell(col).setCellValue(getField(p.getNome()));col++;
				row.createCell(col).setCellValue(getField(p.getCep()));col++;
				row.createCell(col).setCellValue(getField( p.getLogradouro()));col++;
				row.createCell(col).setCellValue(getField(p.getNumero()));col++;
				row.createCell(col).setCellValue(getField(p.getComplemento()));col++;
				row.createCell(col).setCellValue(getField(p.getBairro()));col++;
				row.createCell(col).setCellValue(getField(p.getCidade()));col++;
				row.createCell(col).setCellValue(getField(p.getEstado()));col++;
				row.createCell(col).setCellValue(getField(p.getTags())); 
				linha++;
			}
			
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		}catch ( Exception e) {
			throw new BusinessException(e.getMessage());
		}finally {
			try {
				xls.close();
				is.close();
				xls = null; is = null;
			} catch (Exception e) {}
		}
	}

	public List<Cliente> getByEstrutura(Estrutura estrutura) {
		return  clienteRepository.findByEstrutura(estrutura);
	}
	public List<Cliente> getByEstrutura(Estrutura estrutura, Pageable pageable) {
		return  clienteRepository.findByEstrutura(estrutura, pageable);
	}
	public Integer countByEstrutura(Estrutura estrutura) {
		return  clienteRepository.countByEstrutura(estrutura).intValue();
	}
	
	
	/**
	 * Loads the produtos of all listed clientes in one call, then writes one row per produto. A
	 * cliente without produtos still gets a single row holding only cpf/cnpj, nome and tags.
	 */
	public String exportarProdutos(EstruturaUsuario eu, Set<ClienteDTO> clientes) {
		InputStream isModelo = null;
		Workbook appXls = null;
		Set<Long> ids = new HashSet<Long>();
		for (ClienteDTO d : clientes) {
			ids.add(d.getId());
		}
		
		List<ClienteProdutoDTO> produtos = clienteProdutoService.getProdutos(eu, ids);
		try {
			isModelo = StorageUtil.getObjectModelo("ExportacaoClienteProdutos-v1.xlsx");
			appXls = new XSSFWorkbook(isModelo);
			Sheet aba = appXls.getSheet("Exportacao");
			int l = 1;
			
			
			
			
			
			// Column 9 holds dataAtivacao in the row layout below. It is hidden for estruturas
			// that are not of the telefonia type.
			if(!estruturaTipoService.isTelefonia(eu.getEstrutura())) {
				aba.setColumnHidden(9, true);
				
			}
			// Column 6 holds quantidadeDias. It is hidden for estruturas that are not of the
			// ticket type.
			if(!estruturaTipoService.isTicket(eu.getEstrutura())) {
				aba.setColumnHidden(6, true);
			}
			
			
			
			
			
			
			for (ClienteDTO c : clientes) {
				try {
					Set<ClienteProdutoDTO> prods = getProdutos(c, produtos);
					if(prods.size() <= 0) {
						Row row = aba.createRow(l);
						row.createCell(0).setCellValue(c.getCpfCnpj());
						row.createCell(1).setCellValue(c.getNome());
						row.createCell(2).setCellValue(c.getTags());
						l++;
						row = null;
					}
					for(ClienteProdutoDTO prod : prods) {
						Row row = aba.createRow(l);
						int i = 0;
						row.createCell(i).setCellValue(c.getCpfCnpj()); i++;
						row.createCell(i).setCellValue(c.getNome()); i++;
						row.createCell(i).setCellValue(c.getTags()); i++;
						row.createCell(i).setCellValue(prod.getFornecedor());i++;
						row.createCell(i).setCellValue(prod.getProdutoCadastro()); i++;
						// Quantities are written as numeric cells, and a null becomes 0. Valor and
						// desconto are written as text through toString.
						row.createCell(i).setCellValue(prod.getQuantidade() == null ? 0.0 : prod.getQuantidade().intValue());i++;
						row.createCell(i).setCellValue(prod.getQuantidadeDias() == null ? 0.0 : prod.getQuantidadeDias().intValue()); i++;
						row.createCell(i).setCellValue(prod.getValor() == null ? "" : prod.getValor().toString()); i++;
						row.createCell(i).setCellValue(prod.getDesconto() == null ? "" : prod.getDesconto().toString()); i++;
						row.createCell(i).setCellValue(prod.getDataAtivacao() == null ? "" : prod.getDataAtivacao().format(FormatDate.DATE_BR.toDTF()) ); i++;
						row.createCell(i).setCellValue(prod.getDataFidelidade() == null ? "" :  prod.getDataFidelidade().format(FormatDate.DATE_BR.toDTF())); i++;
						l++;
						row = null;
					}
					prods.clear();
					prods = null;
				} catch (Exception e) {
					continue;
				}
			}//FIM DA TABELA
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		}catch ( Exception e) {
			throw new BusinessException(e.getMessage());
		}finally {
			try {
				ids = null;
				isModelo.close();
				appXls.close();
				isModelo = null;
				appXls = null;
			} catch (Exception e) {}
		}
	}
	
	
	
	/**
	 * Writes one row per vencimento with cliente cpf/cnpj and name, vencimento name, day, and the
	 * apartir and ate dates in DATE_BR. A vencimento with a null field throws inside the row and
	 * is skipped without advancing the index.
	 */
	public String exportarVencimentos(EstruturaUsuario eu, Set<ClienteDTO> listaCli) {
		Set<ClienteVencimento> vencimentos = clienteVencimentoService.getByClienteList(listaCli);
		InputStream isModelo = null;
		Workbook appXls = null;
		try {
			isModelo = StorageUtil.getObjectModelo("ExportacaoVencimento-v1.xlsx");
			appXls = new XSSFWorkbook(isModelo);
			Sheet sheet = appXls.getSheet("Exportacao");
			int l = 1;
			for(ClienteVencimento clienteVencimento: vencimentos) {
				try {
					Row row = sheet.createRow(l);
					row.createCell(0).setCellValue(clienteVencimento.getCliente().getCpfCnpj());
					row.createCell(1).setCellValue(clienteVencimento.getCliente().getNome());
					row.createCell(2).setCellValue(clienteVencimento.getNome());
					row.createCell(3).setCellValue(clienteVencimento.getDia().intValue());
					row.createCell(4).setCellValue(clienteVencimento.getApartir().format(FormatDate.DATE_BR.toDTF()));
					row.createCell(5).setCellValue(clienteVencimento.getAte().format(FormatDate.DATE_BR.toDTF()));
					l++;
					
				
				} catch (Exception e) {
					continue;
				}
			}// FIM DA TABELA
			
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
		}catch ( Exception e) {
			throw new BusinessException(e.getMessage());
		}finally {
			try {
				vencimentos = null;
				isModelo.close();
				appXls.close();
				isModelo = null;
				appXls = null;
			} catch (Exception e) {}
		}
	}
	
	
	
	
	
	
	
	/**
	 * Linear scan of the full produto list for each cliente. The export therefore costs clientes ×
	 * produtos comparisons.
	 */
	private Set<ClienteProdutoDTO> getProdutos(ClienteDTO c , List<ClienteProdutoDTO> produtos) {
		Set<ClienteProdutoDTO> ret = new HashSet<>();
		for (ClienteProdutoDTO cp : produtos) {
			if(cp.getClienteId().equals(c.getId())) {
				ret.add(cp);
			}
		}
		return ret;
	}	
	
	/**
	 * Renames the calling thread, then removes each tag on its own. A failure is recorded in the
	 * message and does not stop the other tags. One notification with the per-tag outcome is sent
	 * at the end.
	 */
	@Transactional
	public void removerTag(List<ClienteTag> tags, EstruturaUsuario eu) {
		Thread.currentThread().setName("asyncDefault-excluir-tag");
		StringBuilder msg = new StringBuilder();
		for(ClienteTag tag : tags) {
			try {
				removerTag(tag,eu);
				msg.append("Tag ").append(tag.getTag()).append(" excluida com sucesso\n");
			} catch (Exception e) {
				msg.append("Tag ").append(tag.getTag()).append(" Erro: ").append(e.getMessage()).append("\n");
			}
		}
		notificacoesService.notify(eu, "Exclusão de tags Cliente", msg.toString());
	}
	
	/**
	 * Builds a filter that selects only by this tag: the other filters are empty sets or strings,
	 * and temWhats is "Ignorar". It fetches the matching clientes unpaged and removes the tag from
	 * them with the EXCLUIR action. Nothing is updated when no cliente carries the tag.
	 */
	@Transactional
	public void removerTag(ClienteTag tag , EstruturaUsuario eu) throws Exception  {
		Set<ClienteTag> htag = new HashSet<>();
		htag.add(tag);
		ClienteFilter filter = new ClienteFilter();
		filter.setTags(htag);
		filter.setBairroFilters(new HashSet<String>());
		filter.setCepFilters(new HashSet<String>());
		filter.setCidadeFilters( new HashSet<>());
		filter.setDocsFilters(new HashSet<String>());
		filter.setEstado("");
		filter.setNome("");
		filter.setTemWhats("Ignorar");
		filter.setResponsaveis(new HashSet<>());
		Set<ClienteDTO> lCliente = new HashSet<>(filter(filter, eu, null));
		if(!lCliente.isEmpty()) {
			alterarTags(ClienteTagsActionEnum.EXCLUIR, eu,lCliente, tag.getTag());
		}
	}
	
	private String getField(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	
	/**
	 * Creates one pedido per cliente and hands the clientes to the users in listaEu in turn.
	 * Example: 3 users and 5 clientes give users 0, 1, 2, 0, 1. ind advances only after a
	 * successful save, so a failed cliente does not use up a user's turn. The order of the turns
	 * follows the iteration order of the set. An empty listaEu makes every cliente fail with an
	 * index error, which is reported in the notification.
	 */
	public void distribuir(EstruturaUsuario eu, Set<ClienteDTO> cl,Set<Long> listaEu, String informacoes, PedidoTipoEnum tipo, Set<PedidoTags> tags) {
		StringBuilder s = new StringBuilder();
		int ind = 0;
		List<Long> u = new ArrayList<Long>(listaEu);
		for(ClienteDTO c : cl) {
			try {
				// Wraps ind back to 0 once it passes the last user, before the user is looked up.
				ind = ind >= u.size() ? 0 : ind;
				EstruturaUsuario euDistribuicao = estruturaUsuarioService.getById(u.get(ind));
				
				
				Cliente cliente = getById(c.getId());
				verificarEstrutura(cliente, eu);
				Pedido p = new Pedido();
				p.setCliente(cliente);
				p.setComplementos("Criado em lote via tela de clientes<BR>" + informacoes);
				p.setDataCadastro(LocalDate.now());
				p.setEstruturaUsuario(euDistribuicao);
				p.setPedidoTipo(tipo);
				// Every pedido gets the same tag string built from tags, along with today's date
				// and the informacoes text.
				p.setTags(pedidoTagsService.getStringtags(tags));
				pedidoService.salvar(p);
				s.append("Cliente ").append(c.getNome()).append(" atividade criada com sucesso\n");
				ind++;
			}catch (Exception ex) {
				s.append("Cliente ").append(c.getNome()).append(" erro: ").append(ex.getMessage()).append("\n");
			}
		}
		notificacoesService.notify(eu, "Criação Atividades", s.toString());
	}
	
	/**
	 * Deletes the cliente's anexos, passing excluirAnexoBucket to each, then its logs and
	 * produtos, then the cliente.
	 */
	public void delete(Cliente cliente, Boolean excluirAnexoBucket) throws Exception {
		List<ClienteAnexo> anexos = clienteAnexoService.getAnexo(cliente);
		for (ClienteAnexo clienteAnexo : anexos) {
			clienteAnexoService.delete(clienteAnexo, excluirAnexoBucket);
		}
		clienteLogService.deleteByCliente(cliente);
		clienteProdutoService.deleteByCliente(cliente);
		clienteRepository.delete(cliente);
	}
}
