/*
 * Converts a Mailing record into a new, unsaved Cliente. It copies the CPF/CNPJ, the name and the
 * address fields, stamps the update time with the current time, and copies the usable contacts.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingContato;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;
import org.apache.commons.lang3.EnumUtils;

public class ClienteCopyMailing implements Serializable{
    
    private static final long serialVersionUID = 1L;

    /**
     * A null mailing gives null. Otherwise a fresh Cliente is returned, and persisting it is left
     * to the caller.
     */
    public Cliente convertMailingToCliente(Mailing mailing){
    
        if(mailing == null)return null;
        
        Cliente cliente = new Cliente();
        
        cliente.setCpfCnpj(mailing.getCpfCnpj());
        cliente.setNome(mailing.getNome());
        cliente.setDataHoraAtualizacao(LocalDateTime.now());
        cliente.setBairro(mailing.getBairro());
        cliente.setCep(mailing.getCep());
        cliente.setCidade(mailing.getCidade());
        cliente.setComplemento(mailing.getComplemento());
        cliente.setEstado(mailing.getEstado());
        cliente.setLogradouro(mailing.getLogradouro());
        cliente.setNumero(mailing.getNumero());
        
        // mailing.getContatos() must not be null. The contacts are added into the new Cliente's
        // own clienteContato collection.
        copyContatos(cliente,mailing.getContatos());
        
        return cliente;
        
    }
    
    /**
     * Contacts with a null or empty value are dropped. The type is mapped by constant name, and
     * mailing types without a same-named TipoContatoEnum constant are dropped too.
     */
    private void copyContatos(Cliente cliente,Set<MailingContato> mailingContatos){
        mailingContatos.forEach(mailingContato->{
            
            // The enum check uses the mailing type's constant name, so getTipo() must not be null
            // whenever the value is non-empty.
            if(mailingContato.getValor() != null && !mailingContato.getValor().isEmpty() && EnumUtils.isValidEnum(TipoContatoEnum.class, mailingContato.getTipo().name())){
                cliente.getClienteContato().add(new ClienteContato(TipoContatoEnum.valueOf(mailingContato.getTipo().name()), mailingContato.getValor()));
            }
            
        });
    }
    
}
