/*
 * Spring service that manages Estrutura records: paged search and count, status toggle, lookups,
 * creation and renaming. Every write passes through save, which refuses a type change on an
 * existing record, requires a type with a positive id and rejects an invalid CPF/CNPJ. add
 * normalizes and checks the name, saves, creates the master user and complement, then
 * setDefaultParameters copies setup from a template Estrutura named "modelo" plus the lowercased
 * type name. changeName rewrites the user domains before storing the new name.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.estrutura.dto.EstruturaBIDTO;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaRepository;
import br.com.quabedex.app.features.estrutura.repository.EstruturaTipoRepository;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EstruturaService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private EstruturaRepository							estruturaRepository;

	@Autowired
	private UsuarioService								usuarioService;

	@Autowired
	private EstruturaTipoRepository						estruturaTipoRepository;

	@Autowired
	private PedidoEtapaService							pedidoEtapaService;

	@Autowired
	private PedidoItemEtapaService						pedidoItemEtapaService;

	@Autowired
	private UsuarioTagService							usuarioTagService;

	@Autowired
	private PedidoTagsService							pedidoTagsService;

	@Autowired
	private ClienteTagService							clienteTagService;

	@Autowired
	private KanbanPedidosService						kanbanPedidosService;

	@Autowired
	private EstruturaUsuarioService						estruturaUsuarioService;
	@Autowired
	private ModeloPropostaRepository					modeloPropostaRepository;
	@Autowired
	private EstruturaComplementoService					complementoService;

	/**
	 * Applies only one filter: a non-blank nome wins over cnpj, and with neither, all records are
	 * paged; count below follows the same order so its total matches the page source.
	 */
	public List<Estrutura> get(String nome, String cnpj, Pageable p) {
		if (nome != null && !nome.isBlank()) {
			return this.estruturaRepository.findByNomeContains(nome, p);
		}
		if (cnpj != null && !cnpj.isBlank()) {
			return this.estruturaRepository.findByCpfCnpj(cnpj, p);
		}
		return this.estruturaRepository.findAll(p).getContent();
	}

	public long count(String nome, String cnpj) {
		if (nome != null && !nome.isBlank()) {
			return this.estruturaRepository.countByNomeContains(nome);
		}
		if (cnpj != null && !cnpj.isBlank()) {
			return this.estruturaRepository.countByCpfCnpj(cnpj);
		}
		return this.estruturaRepository.count();
	}

	/**
	 * Persists through save, so the toggle fails if the stored CPF/CNPJ no longer validates or the
	 * type is missing.
	 */
	public void changeStatus(Estrutura selected) {
		selected.setAtivo(!selected.isAtivo());
		this.save(selected);
	}

	public List<Long> getAtivas() {
		return this.estruturaRepository.findAtivas();
	}

	public List<Estrutura> getByStatus(Boolean status) {
		return this.estruturaRepository.findByAtivo(status);
	}

	public List<Estrutura> getAtivas(Long estruturaTipoid) {
		return this.estruturaRepository.findByEstruturaTipoIdAndAtivo(estruturaTipoid, true);
	}

	public List<Estrutura> getAtivas(EstruturaTipo et) {
		return this.estruturaRepository.findByEstruturaTipoIdAndAtivo(et.getId(), true);
	}

	/**
	 * Runs in one transaction, so a failure in the master user, complement or template copy rolls
	 * back the inserted Estrutura as well.
	 */
	@Transactional
	public Estrutura add(Estrutura e, EstruturaComplemento complemento, EstruturaUsuario euContext) {
		try {
			// Reduced to digits before save validates it, so formatted input such as punctuation
			// around the digits is accepted.
			e.setCpfCnpj(StringUtil.numbersOnly(e.getCpfCnpj()));

			if (e.getId() != null) {
				throw new BusinessException("Incluindo estrutura com id setado???");
			}
			if (e.getNome().isEmpty()) {
				throw new BusinessException("Dominio obrigatorio");
			}
			// The trimmed, lowercased and processed name is stored and also used for the
			// uniqueness check, so "Loja" and " loja" count as the same domain.
			var nome = StringUtil.removeWhitelines(e.getNome().trim().toLowerCase());
			e.setNome(nome);
			if (this.estruturaRepository.findByNome(nome) != null) {
				throw new BusinessException("Dominio em uso");
			}

			// A missing type is taken from the creating user's own Estrutura, which keeps the type
			// check in save from failing.
			if (e.getEstruturaTipo() == null) {
				e.setEstruturaTipo(euContext.getEstrutura().getEstruturaTipo());
			}

			// Saved before the complement and defaults because the master user, complement and
			// copied rows all point to the persisted Estrutura.
			e = this.save(e);

			complemento.setUsuarioMaster(this.usuarioService.insertMaster(e).toUsuario());
			complemento.setTokenIntegration(HashUtil.getUUI());
			complemento.setEstrutura(e);

			this.complementoService.save(complemento);

			this.setDefaultParameters(e);

			return e;
		} catch (Exception ex) {
			// Clearing the id on failure lets the caller resubmit the same object, which would
			// otherwise hit the "id setado" check above.
			e.setId(null);
			throw ex;
		}
	}

	public Estrutura getByNome(String nome) {
		return this.estruturaRepository.findByNome(nome);
	}

	/**
	 * Copies setup from the template: for type name "Tim" the template is "modelotim". Without a
	 * template nothing is copied. Stages are copied before users because each user's kanban
	 * columns are matched to the new stages by name and pedido type.
	 */
	private void setDefaultParameters(Estrutura estrutura) {
		EstruturaUsuario euMaster = this.estruturaUsuarioService.getMasterEstrutura(estrutura);
		Estrutura modelo = this.estruturaRepository.findByNome("modelo" + estrutura.getEstruturaTipo().getNome().toLowerCase());
		if (modelo == null) {
			return;
		}

		// Inclui etapas padrao
		List<PedidoEtapa> modeloEtapa = this.pedidoEtapaService.getAllAtivos(modelo);
		for (PedidoEtapa pe : modeloEtapa) {
			PedidoEtapa newPe = new PedidoEtapa();
			// The id is excluded so that saving the copy inserts a new row instead of overwriting
			// the template's stage.
			BeanUtils.copyProperties(pe, newPe, new String[] { "id" });
			newPe.setAtivo(true);
			newPe.setEstrutura(estrutura);
			this.pedidoEtapaService.salvar(newPe, estrutura);
		}

		// Inclui etapas de itens padrao
		List<PedidoItemEtapa> modeloEtapaItem = this.pedidoItemEtapaService.getAllAtivos(modelo);
		for (PedidoItemEtapa pie : modeloEtapaItem) {
			PedidoItemEtapa newPie = new PedidoItemEtapa();
			BeanUtils.copyProperties(pie, newPie, new String[] { "id" });
			newPie.setAtivo(true);
			newPie.setEstrutura(estrutura);
			this.pedidoItemEtapaService.salvar(newPie);
		}

		// Inclui tags
		List<UsuarioTag> modeloUsuarioTag = this.usuarioTagService.getTags(modelo);
		for (UsuarioTag ut : modeloUsuarioTag) {
			try {
				// Blank tags and the template master's tags are skipped, and the rest go to the
				// new master user; a failure on one tag is ignored so the remaining tags are still
				// copied.
				if (ut.getTag().isBlank() || ut.getUsuario().isMaster()) {
					continue;
				}
				UsuarioTag newUt = new UsuarioTag();
				newUt.setTag(ut.getTag());
				newUt.setEstrutura(estrutura);
				newUt.setUsuario(euMaster.getUsuario());
				this.usuarioTagService.save(newUt);
			} catch (Exception e) {

			}
		}

		// Inclui tags pedido
		List<PedidoTags> modeloPedidoTag = this.pedidoTagsService.getAllTags(modelo);
		for (PedidoTags pt : modeloPedidoTag) {
			PedidoTags newPt = new PedidoTags();
			BeanUtils.copyProperties(pt, newPt, new String[] { "id" });
			newPt.setEstrutura(estrutura);
			newPt.setUsuario(euMaster.getUsuario());
			this.pedidoTagsService.save(newPt);

		}

		// Inclui tags cliente
		List<ClienteTag> modeloClienteTag = this.clienteTagService.getTags(modelo);
		for (ClienteTag ct : modeloClienteTag) {
			ClienteTag newCt = new ClienteTag();
			BeanUtils.copyProperties(ct, newCt, new String[] { "id" });
			newCt.setEstrutura(estrutura);
			newCt.setUsuario(euMaster.getUsuario());
			this.clienteTagService.save(newCt);
		}

		// Inclui usuarios
		for (HierarquiaDTO h : this.estruturaUsuarioService.getAtivosByEstrutura(modelo)) {

			// The template master is skipped because add already created the new Estrutura's
			// master user.
			if (h.isMaster()) {
				continue;
			}

			UsuarioDTO dto = new UsuarioDTO();
			dto.setAtivo(Boolean.TRUE);
			dto.setCelular("");
			dto.setDataCadastro(LocalDate.now());
			dto.setEmail(h.getEmail());
			// The template name in the login is replaced by the new domain, e.g. "joao@modelotim"
			// for new name "lojax" becomes "joao@lojax".
			dto.setLogin(h.getLogin().replace("modelo" + estrutura.getEstruturaTipo().getNome().toLowerCase(), estrutura.getNome()));
			dto.setMaster(false);
			dto.setNome(h.getUsuarioNome());
			// valueOf throws if the stored perfil text matches no constant, which aborts the whole
			// add.
			dto.setPerfil(UsuarioPerfilEnum.valueOf(h.getPerfil()));
			dto.setRules(h.getRules());
			dto.setSaldo(BigDecimal.ZERO);
			dto.setTags(h.getTags());
			dto = this.usuarioService.saveAndCreate(dto, estrutura, this.estruturaUsuarioService.getById(h.getEstruturaUsuarioId()));

			// The new user's EstruturaUsuario is reloaded by the id returned in the saved DTO so
			// the kanban copies attach to it.
			EstruturaUsuario eu = this.estruturaUsuarioService.getById(dto.getEstruturaUsuarioId());

			// Each template kanban column is pointed at the first active stage of the new
			// Estrutura with the same name and pedido type; columns with no matching stage are not
			// copied.
			for (KanbanPedidos kp : this.kanbanPedidosService.getAllKanban(h.getEstruturaUsuarioId())) {
				var lpe = this.pedidoEtapaService.getAtivos(estrutura, kp.getPedidoEtapa().getNome(), kp.getPedidoEtapa().getPedidoTipo());
				if (lpe != null && lpe.size() > 0) {
					KanbanPedidos kpNew = new KanbanPedidos();
					kpNew.setEstruturaUsuario(eu);
					kpNew.setPedidoEtapa(lpe.get(0));
					kpNew.setPosition(kp.getPosition());
					kpNew.setNome(kp.getNome());
					kpNew.setBackgroundColor(kp.getBackgroundColor());
					this.kanbanPedidosService.save(kpNew);
				}
			}

		}

		List<ModeloProposta> modeloProposta = this.modeloPropostaRepository.findByEstruturaAndAtivo(modelo, Boolean.TRUE);

		for (ModeloProposta mp : modeloProposta) {
			ModeloProposta mpNew = new ModeloProposta();
			mpNew.setAtivo(Boolean.TRUE);
			mpNew.setConteudoHtml(mp.getConteudoHtml());
			mpNew.setEstrutura(estrutura);
			// Each image is copied to a new storage key made of a fresh UUID plus the original
			// extension. Images that fail are left out, and the HashSet does not keep the original
			// order. If every image fails, the joined list is an empty string.
			if (!mp.getHashImages().isBlank()) {
				String[] arr = mp.getHashImages().split(",");
				var imgs = new HashSet<String>();
				for (String img : arr) {
					InputStream is = null;
					try {
						var newHash = HashUtil.getUUI() + FileUtil.getExtension(img);
						is = StorageUtil.getObject(img);
						StorageUtil.uploadObjectInputStream(newHash, FileUtil.getContentType(img), is);
						imgs.add(newHash);
					} catch (Exception e) {

					} finally {
						// The close has its own try so that a null stream, left when getObject
						// throws, does not propagate.
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
				mpNew.setHashImages(StringUtils.join(imgs, ","));
			}
			mpNew.setNome(mp.getNome());
			this.modeloPropostaRepository.save(mpNew);
		}
	}

	/**
	 * Shared write path for add and changeStatus. The type comparison runs only for a record that
	 * already exists, and getById returns null for a new record with no id.
	 */
	@Transactional
	public Estrutura save(Estrutura e) {
		Estrutura estruturaSalva = this.getById(e.getId());
		if (estruturaSalva != null) {
			if (!e.getEstruturaTipo().getId().equals(estruturaSalva.getEstruturaTipo().getId())) {
				throw new BusinessException("Impossível alterar o tipo da estrutura.");
			}
		}

		if (e.getEstruturaTipo() == null || e.getEstruturaTipo() == null || e.getEstruturaTipo().getId() <= 0) {
			throw new BusinessException("Tipo da estrutura é obrigatorio.");
		}

		if (!ValidationUtil.isValidCnpjAndCpf(e.getCpfCnpj())) {
			throw new BusinessException("Cpf/Cnpj está inválido");
		}
		// The update timestamp is refreshed on every save, including status toggles.
		e.setDataHoraAtualizacao(LocalDateTime.now());
		return this.estruturaRepository.save(e);
	}

	public Estrutura getById(Long id) {
		// A null id returns null without a query, so save treats an unsaved entity as new.
		if (id == null) {
			return null;
		}
		return this.estruturaRepository.findById(id).orElse(null);
	}

	public List<EstruturaTipo> getEstruturaTipo() {
		return this.estruturaTipoRepository.findAll();
	}

	public List<Estrutura> getByCnpjCobranca(String cnpjCobranca) {
		return this.estruturaRepository.findByCpfCnpjAndAtivo(cnpjCobranca, Boolean.TRUE);
	}

	public List<EstruturaBIDTO> getForBI() {
		return this.estruturaRepository.findForBi();
	}

	/**
	 * Spaces are removed, then the name is trimmed and lowercased, e.g. " Loja X " becomes
	 * "lojax"; an empty result or a name already in use is rejected.
	 */
	@Transactional
	public Estrutura changeName(Estrutura estrutura, String newName) {

		newName = newName.replaceAll(" ", "").trim().toLowerCase();

		if (newName.isEmpty()) {
			throw new BusinessException("Dominio inválido");
		}

		if (this.getByNome(newName) != null) {
			throw new BusinessException("Este dominio já está em uso");
		}

		// Users are moved from "@old" to "@new" before the name changes, because the old suffix is
		// built from the current name. The transaction keeps the user update and the domain update
		// together.
		this.usuarioService.changeDomain(estrutura, "@" + estrutura.getNome(), "@" + newName);

		estrutura.setNome(newName);

		this.estruturaRepository.changeDomain(estrutura.getId(), newName);

		return estrutura;

	}

}
