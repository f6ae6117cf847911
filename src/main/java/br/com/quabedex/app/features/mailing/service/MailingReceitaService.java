/*
 * Refreshes a mailing from the Receita Federal sync service and mirrors the result into the user's
 * client record. The synchronous forcarReceita(cnpj, eu) does the work in a fixed order: it loads
 * the mailing or creates one, applies the seven-day rule, fetches fresh data and replaces the
 * child collections. It then links the children and saves the mailing, and only after that updates
 * the client. Two @Async overloads wrap it: one reports a single outcome to a callback, the other
 * runs a list and sends one notification summary.
 */
package br.com.quabedex.app.features.mailing.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteCopyMailing;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingContato;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.MailingRepository;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.receitafederal.model.ReceitaSincroniaDTO;
import br.com.quabedex.app.features.receitafederal.service.ReceitawsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.apache.commons.lang3.EnumUtils;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MailingReceitaService implements Serializable {
    
    private static final long serialVersionUID = 1L;

    @Autowired
	private MailingRepository mailingRepository;
    
    @Autowired
    private ClienteService clienteService;
    
    @Autowired 
    private ReceitawsService receitawsService;
    
    @Autowired
    private NotificacoesService notificacoesService;

    /**
     * Runs on the "asyncDefault" executor and returns at once; the caller learns the outcome only
     * through the listener.
     */
    @Async("asyncDefault")
    public void forcarReceita(String cnpj, EstruturaUsuario eu, Consumer<ReceitaSincroniaDTO> listener){
        Thread.currentThread().setName("asyncDefault-mailing-receita");
        try {
            ReceitaSincroniaDTO d = new ReceitaSincroniaDTO();
            d.setCpfCnpj(cnpj);
            // On success the DTO carries the saved mailing and no erro.
            d.setMailing(forcarReceita(cnpj, eu));
            listener.accept(d);
        } catch (Exception e) {
            ReceitaSincroniaDTO d = new ReceitaSincroniaDTO();
            d.setCpfCnpj(cnpj);
            d.setErro(e.getMessage());
            listener.accept(d);
        }
			
    }

    /**
     * Items run one after another; a failing CNPJ is logged and the loop continues. Example: A
     * succeeds and B is rejected, giving "Processando A processado com sucesso\nProcessando B erro
     * Erro ao sincronizar receita Sincronizado menos de 7 dias\n".
     */
    @Async("asyncDefault")
    public void forcarReceita(List<MailingLimited> lista, EstruturaUsuario eu){
        StringBuilder sb = new StringBuilder();
        for (MailingLimited selectedItem : lista) {
            try {
                sb.append("Processando ").append(selectedItem.getCnpj());
                forcarReceita(selectedItem.getCnpj(), eu);
                sb.append(" processado com sucesso\n");
            } catch (Exception e) {
                sb.append(" erro ").append(e.getMessage()).append("\n");
            }
        }
        // Sent once after the loop, even when the list is empty, in which case the body is empty.
        notificacoesService.notify(eu, "Sincronizar Receita Federal", sb.toString());
    }

    /**
     * Every failure, including the seven-day rule, is rethrown as a BusinessException with a
     * prefixed message. A new or never updated mailing skips the seven-day check. An existing one updated within
     * the last seven days is rejected unless the user is master.
     */
    public Mailing forcarReceita(String cnpj, EstruturaUsuario eu) {
        try {
            Mailing mailing = mailingRepository.findByDocument(cnpj);
            if(mailing == null) {
                // A new Mailing has no cpfCnpj yet, so the sync call below receives false.
                mailing = new Mailing();
            } else if(!eu.getUsuario().isMaster() && mailing.getDataHoraAtualizacao() != null && mailing.getDataHoraAtualizacao().toLocalDate().isAfter(LocalDate.now().minusDays(7))) {
                // Example: an update three days ago gives a date after today minus 7 and is
                // rejected. One exactly seven days ago is not after that date and passes.
                throw new Exception("Sincronizado menos de 7 dias");
            }
			
			Mailing mailingReceita = receitawsService.sincronizar(cnpj, mailing.getCpfCnpj() != null);
			if(mailingReceita == null) {
				 // Thrown inside the try, so the catch below prefixes this message again.
				 throw new BusinessException("Sistema de sincronia da receita fora do ar, tente mais tarde");
			}

            // The collections are emptied in place rather than replaced, and copyProperties below
            // skips them, so the same collection instances are kept and refilled by childrens().
            mailing.getAtividades().clear();
            mailing.getContatos().clear();
            mailing.getSocios().clear();

			// Skipping "id" keeps the loaded identity. "pessoas" is left as it was on the target.
			BeanUtils.copyProperties(mailingReceita, mailing,
                "id",
                "atividades","contatos","socios","pessoas");
                
            childrens(mailingReceita, mailing);
            mailing = persist(mailing);
            // Runs only after the mailing has been saved; a failure here is still wrapped as a
            // BusinessException for the caller.
            saveClient(mailing, eu);
			
			return mailing;
		} catch (Exception e) {
			// Every exception, including BusinessException, is rewrapped, e.g. "Erro ao
			// sincronizar receita Sincronizado menos de 7 dias".
			throw new BusinessException("Erro ao sincronizar receita "+e.getMessage());
		}
    }

    /**
     * The target lists were just cleared, so afterwards they hold exactly the fetched children,
     * which still point to mr until persist() relinks them.
     */
    private void childrens(Mailing mr, Mailing m)
	{
		m.getAtividades().addAll(mr.getAtividades());
        m.getContatos().addAll(mr.getContatos());
        m.getSocios().addAll(mr.getSocios());
	}

	@Transactional
    private Mailing persist(Mailing mailing)
	{
		// Each child came from the fetched mailing, so its owner is reset to the mailing being
		// saved.
		mailing.getAtividades().forEach(item->item.setMailing(mailing));
        mailing.getContatos().forEach(item->item.setMailing(mailing));
        mailing.getSocios().forEach(item->item.setMailing(mailing));
   
		return mailingRepository.save(mailing);
	}

    private Cliente saveClient(Mailing mailing, EstruturaUsuario eu) {
        // When no client comes back, nothing is written and null is returned.
        Cliente cliente = clienteService.getAndCreateCliente(eu, mailing.getCpfCnpj());

        if(cliente != null) {
            Cliente clienteMailing = new ClienteCopyMailing().convertMailingToCliente(mailing);
            cliente.setDataHoraAtualizacao(LocalDateTime.now());
            // The client keeps its id, structure, people, contacts, responsible, and tags; the
            // contacts are rebuilt below instead.
            BeanUtils.copyProperties(clienteMailing, cliente, 
            "id", "estrutura", "pessoas", "clienteContato", "clienteResponsavel", "tags");
        
            Set<ClienteContato> novosContatos = new HashSet<>();
            for(MailingContato mc : mailing.getContatos()) {
                // Contact types are mapped by enum name; types TipoContatoEnum lacks are skipped.
                if (EnumUtils.isValidEnum(TipoContatoEnum.class, mc.getTipo().name())) {
                    novosContatos.add(new ClienteContato(TipoContatoEnum.valueOf(mc.getTipo().name()), mc.getValor()));
                }
            } 
    
            // The new contacts go to salvar separately because clienteContato was excluded from
            // the copy.
            clienteService.salvar(cliente, eu, novosContatos);
        }

        return cliente;
    }
    
}
