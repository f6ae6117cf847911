/*
 * Fills a caller-supplied Mailing from a Cliente and returns that same Mailing. It copies the
 * document and the name, stamps the current time as the update time, and adds one MailingContato
 * for each client contact. Contact types are matched by enum constant name.
 */
package br.com.quabedex.app.features.mailing.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingContato;
import br.com.quabedex.app.features.mailing.model.MailingTipoContatoEnum;
import br.com.quabedex.app.features.pessoa.model.Pessoa;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class MailingCopyService implements Serializable {
   
    private static final long serialVersionUID = 1L;

    public Mailing convertClienteToMailing(Cliente cliente, Mailing mailing){
        mailing.setCpfCnpj(cliente.getCpfCnpj());
        mailing.setNome(cliente.getNome());
        // The timestamp is taken at conversion time, not from the client.
        mailing.setDataHoraAtualizacao(LocalDateTime.now());
        // Contacts are appended to the mailing's existing set rather than replacing it, and each
        // new contact points back to this mailing.
        copyContatos(mailing, cliente.getClienteContato());
        copyPessoas(mailing, cliente.getPessoas());
        
        return mailing;
    }

    private void copyContatos(Mailing mailing, Set<ClienteContato> contatosCliente) {
        contatosCliente.forEach(clienteContato -> {
            mailing.getContatos().add(new MailingContato(mailing, getTipoMailing(clienteContato.getTipo()), clienteContato.getValor()));
        });
    }

    private MailingTipoContatoEnum getTipoMailing(TipoContatoEnum tipo) {
        // valueOf throws IllegalArgumentException when MailingTipoContatoEnum has no constant with
        // the same name. That stops the conversion partway, and contacts added before it stay on
        // the mailing.
        return MailingTipoContatoEnum.valueOf(tipo.name());
    }

    private void copyPessoas(Mailing mailing, Set<Pessoa> pessoas) {
    }
}
