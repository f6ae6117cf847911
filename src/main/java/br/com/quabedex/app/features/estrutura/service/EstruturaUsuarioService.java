/*
 * Spring service for the records that link a user to a structure (EstruturaUsuario). Most methods
 * pass queries straight to the repositories or to the team, tag and hierarchy services. It adds
 * its own rules in a few places: master users pass hierarchy, permission and first-membership
 * checks; the master membership is found through a login built from the structure name; a saved
 * hierarchy is filtered to members of the requester's structure; and records are checked before
 * saving. Its only state is the injected collaborators, so callers need no particular call order.
 */
package br.com.quabedex.app.features.estrutura.service;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.model.EquipeFilterEnum;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioEquipeDTO;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioPermissaoDTO;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioSimplifyDTO;
import br.com.quabedex.app.features.estrutura.dto.PermissaoFilterEnum;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.repository.UsuarioRepository;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EstruturaUsuarioService implements Serializable {
    private static final long serialVersionUID = 1L;

    @Autowired
    private EstruturaUsuarioRepository repository;

    @Autowired
    private UsuarioRepository usuarioRepository;

    @Autowired
    private EquipeService equipeService;

    @Autowired
    private UsuarioHierarquiaService hierarquiaService;

    @Autowired
    private UsuarioTagService usuarioTagService;

    public List<EstruturaUsuarioSimplifyDTO> getSessaoAtiva(Estrutura e, Equipe equipe, String nome) {
	return repository.findSessaoAtiva(e, equipe, nome);
    }

    public List<EstruturaUsuario> getByWhatsappConta(WhatsAppConta conta) {
	return repository.findByUsuarioWhatsappConta(conta);
    }

    /**
     * True when the target is the logged-in record itself or the user is master; otherwise a
     * linear scan of the hierarchy ids. For example, logged id 5, target 9 and hierarchy [3, 9]
     * gives true, while target 7 gives false.
     */
    public boolean naHierarquia(EstruturaUsuario euLogado, Long estruturaUsuarioId) {
	if (euLogado.getId().equals(estruturaUsuarioId) || euLogado.getUsuario().isMaster())
	    return true;
	Long[] hierarquia = hierarquiaService.getHierarquiaLongArray(euLogado);
	for (Long id : hierarquia)
	    if (id.equals(estruturaUsuarioId))
		return true;
	return false;
    }

    public List<Equipe> getEquipe(Estrutura estrutura) {
	return equipeService.getEquipes(estrutura);
    }

    public List<UsuarioTag> getUsuarioTags(EstruturaUsuario eu) {
	return usuarioTagService.getTags(eu.getEstrutura());
    }

    public EstruturaUsuario getById(Long id) {
	// Optional.get() throws NoSuchElementException, not BusinessException, when no record has this
	// id.
	return repository.findById(id).get();
    }

    public EstruturaUsuario getMasterEstrutura(Estrutura s) {
	if (s == null)
	    return null;
	// A null structure has already returned null. The login is "master@" plus the structure name,
	// so a structure named "acme" looks up "master@acme". A missing user or a missing membership
	// each raise a BusinessException.
	Usuario u = usuarioRepository.findByLogin("master@" + s.getNome());
	if (u == null)
	    throw new BusinessException("Usuario nao encontrado");
	Optional<EstruturaUsuario> optEu = getByUsuarioAndEstrutura(u, s);
	if (optEu.isEmpty())
	    throw new BusinessException("Eu nao encontrado");
	return optEu.get();
    }

    public List<EstruturaUsuario> getByUserTag(Estrutura e, String tagUnica) {
	List<EstruturaUsuario> retorno = new ArrayList<>();
	// The repository returns only ids, and each is loaded with its own getById call, so this costs
	// one extra query per match. An id that no longer exists makes getById throw.
	List<Long> lista = repository.findByTagUsuario(e, tagUnica, true);
	for (Long id : lista) {
	    retorno.add(getById(id));
	}
	return retorno;
    }

    public Set<HierarquiaDTO> convert(Set<EstruturaUsuario> leu) {
	// The result is a HashSet, so DTOs that HierarquiaDTO treats as equal collapse into one, and
	// input order is lost.
	Set<HierarquiaDTO> lr = new HashSet<>();
	for (EstruturaUsuario eu : leu) {
	    lr.add(new HierarquiaDTO(eu));
	}
	return lr;
    }

    public void salvarHierarquia(Long idUsuarioSolicitado, Set<Long> usuariosHierarquiaNova, EstruturaUsuario euContext) {

	// The Usuario is built from the id only, as a lookup key. The lookup includes inactive
	// memberships, and an absent one raises the "not-found-in-estrutura" message key.
	Usuario usuarioSolicitado = new Usuario(idUsuarioSolicitado);
	Estrutura estruturaSolicitada = euContext.getEstrutura();
	EstruturaUsuario euSolicitado = getByUsuarioAndEstrutura(usuarioSolicitado, estruturaSolicitada)
		.orElseThrow(() -> new BusinessException("exceptions.usuario.not-found-in-estrutura"));

	Set<Long> novaHierarquia = new HashSet<>();
	// An empty request skips the query and sets an empty hierarchy. Otherwise the ids are reduced
	// to those found in this structure, inactive ones included, and the requested member's own id
	// is removed so it cannot appear in its own hierarchy.
	if (!usuariosHierarquiaNova.isEmpty()) {
	    novaHierarquia = repository.findUsersInEstruturaWithInatives(usuariosHierarquiaNova, estruturaSolicitada);
	    novaHierarquia.remove(euSolicitado.getId());
	}
	hierarquiaService.setHierarquia(euSolicitado, novaHierarquia);
    }

    public Boolean hasPermission(EstruturaUsuario eu, String permissao) {
	// Masters get every permission without a repository query.
	if (eu.getUsuario().isMaster())
	    return true;
	return repository.hasPermission(eu, permissao);
    }

    public EstruturaUsuario getFirstByUsuario(Usuario u) {
	EstruturaUsuario eu = repository.findFirstByUsuario(u);
	// Masters pass even when no record exists or it is inactive, so a master caller can receive
	// null here. Anyone else gets a BusinessException naming the login.
	if ((eu == null || !eu.isAtivo() || !eu.getEstrutura().isAtivo()) && !u.isMaster())
	    throw new BusinessException("Usuário " + u.getLogin() + " não encontrado ou inativo");
	return eu;
    }

    public Optional<EstruturaUsuario> getByUsuarioAndEstrutura(Usuario usuario, Estrutura estrutura) {
	// Wraps the repository result, which may be null, so callers can test for absence.
	return Optional.ofNullable(repository.findEstruturaUsuarioWithInative(usuario, estrutura));
    }

    public List<EstruturaUsuarioPermissaoDTO> getEstruturaUsuarioPermission(EstruturaUsuario eu, String permissao,
	    PermissaoFilterEnum filter, String filterName, UsuarioPerfilEnum perfil, Boolean justActive) {
	return repository.getPermissao(eu, permissao, filter, filterName, perfil, justActive);
    }

    public List<EstruturaUsuarioEquipeDTO> getEstruturaUsuarioEquipe(Estrutura estrutura, Equipe equipe,
	    EquipeFilterEnum filter, String filterName, Boolean justActive) {
	return repository.getEquipe(estrutura, equipe, filter, filterName, justActive);
    }

    public List<HierarquiaDTO> getAtivosByEstrutura(Estrutura estrutura) {
	return repository.findByEstruturaAndAtivo(estrutura, true);
    }

    public List<HierarquiaDTO> getAtivosByEstruturaAndPerfil(Estrutura e, UsuarioPerfilEnum perfil) {
	return repository.findByEstruturaAndAtivoAndPerfil(e, true, perfil);
    }

    public List<HierarquiaDTO> getByEstrutura(Estrutura estrutura) {
	return repository.findByEstrutura(estrutura);
    }

    public List<HierarquiaDTO> getRamais(Estrutura estrutura) {
	return repository.findRamais(estrutura);
    }

    /**
     * These bulk changes run inside a transaction, so each repository update is applied as one
     * unit.
     */
    @Transactional
    public void updateEquipe(Set<Long> listaIds, Equipe equipe, Boolean incluir) {
	repository.updateEquipe(listaIds, equipe, incluir);
    }

    @Transactional
    public void updatePermission(Set<Long> listaIds, String rule, Boolean ativar) {
	repository.updatePermission(listaIds, rule, ativar);
    }

    @Transactional
    public EstruturaUsuario save(EstruturaUsuario eu) {
	// A record without a user is rejected before the repository is touched. Null rules become an
	// empty string, so the stored value is never null.
	if (eu.getUsuario() == null) {
	    throw new BusinessException("Usuario invalido");
	}
	if (eu.getRules() == null)
	    eu.setRules("");
	return repository.save(eu);
    }

    /**
     * Deletes the hierarchy entries for the whole structure through the repository.
     */
    public void deleteHierarquiaByEstrutura(Estrutura e) {
	repository.deleteHierarquiaByEstrutura(e);

    }
}
