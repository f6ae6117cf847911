/*
 * Creates or updates SacChamado records and loads them by id. salvar resolves the user, client and
 * type by id through their services, sets the initial stage and saves. buscarPeloId throws
 * ResourceNotFoundException when nothing is stored.
 */
package br.com.quabedex.app.features.sac.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.sac.model.SacChamado;
import br.com.quabedex.app.features.sac.model.SacTipo;
import br.com.quabedex.app.features.sac.repository.SacRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.shared.exception.ResourceNotFoundException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import java.io.Serializable;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SacService implements Serializable {

  private static final long serialVersionUID = 1L;

  @Autowired
  private SacRepository sacRepository;

  @Autowired
  private ClienteService clienteService;

  @Autowired
  private UsuarioService usuarioService;

  @Autowired
  private SacTipoService sacTipoService;

  public SacChamado salvar(SacChamado sac) {
    SacChamado sacSalvo = sac.getId() == null ? null : sacRepository.findById(sac.getId()).orElse(null);
    if (sacSalvo != null) {
      BeanUtils.copyProperties(sac, sacSalvo, "id");
    } else {
      // An id with no stored match is cleared, so the chamado is inserted as new rather than under
      // the supplied id.
      sac.setId(null);
    }

    // A missing user raises a BusinessException carrying a message key. The client and type
    // services are then called for their own lookups, using only the ids from the request.
    Usuario usuario = usuarioService.getById(sac.getUsuario().getId())
      .orElseThrow(() -> new BusinessException("exceptions.usuario.not-found"));
    Cliente cliente = clienteService.buscarPeloId(sac.getCliente().getId());
    SacTipo sacTipo = sacTipoService.buscarPeloId(sac.getSacTipo().getId());

    sac.setUsuario(usuario);
    sac.setCliente(cliente);
    sac.setSacTipo(sacTipo);
    // Every save resets the stage to the type's initial stage, including when it updates an
    // existing chamado.
    sac.setEtapa(sacTipo.getEtapaInicial());
    return sacRepository.save(sac);
  }

  public SacChamado buscarPeloId(Long idSac) {
    SacChamado sac = sacRepository.findById(idSac).orElse(null);
    if (sac == null) {
      throw new ResourceNotFoundException();
    }
    return sac;
  }

}
