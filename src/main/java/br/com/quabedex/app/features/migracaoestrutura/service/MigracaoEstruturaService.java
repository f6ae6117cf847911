/*
 * Copies one Estrutura's data into another in up to three steps, each chosen by name: tag
 * definitions, clients page by page, and invoice analyses with their items. Every copy is
 * attributed to the destination's master EstruturaUsuario, which is looked up once per run and
 * passed to each step. Clients are handed one at a time to the injected MigracaoEstruturaThread.
 * Tags and faturas are rebuilt here as new entities and saved through their services.
 */
package br.com.quabedex.app.features.migracaoestrutura.service;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaItem;
import br.com.quabedex.app.features.analisefatura.repository.AnaliseFaturaRepository;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class MigracaoEstruturaService implements Serializable {

    private static final long serialVersionUID = 1L;

    private Logger logger = LoggerFactory.getLogger(MigracaoEstruturaService.class);

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private EstruturaUsuarioService eus;

    @Autowired
    private ClienteTagService clienteTagService;

    @Autowired
    private PedidoTagsService pedidoTagsService;

    @Autowired
    private AnaliseFaturaService analiseFaturaService;

    @Autowired
    private AnaliseFaturaRepository analiseFaturaRepository;

    /**
     * Given a source fatura's owner, destino and master, util returns the EstruturaUsuario that
     * becomes the copy's owner.
     */
    @Autowired
    private MigracaoEstruturaUtil util;

    /**
     * Receives each source Cliente together with destino, master and the forcar flag; the client
     * step here only drives paging and hands each client off.
     */
    @Autowired
    private MigracaoEstruturaThread thread;

    /*
     * 1 TAGS
     * 2 CLIENTES
     * 3 FATURAS
     * 
     */

    public void doMigracao(Estrutura origem, Estrutura destino, Integer page, String migracoes, String cpfCnpj, boolean forcar) {
        // migracoes is split on commas and each token is matched exactly, with no trimming, so
        // "TAGS,FATURAS" runs tags and faturas but not clients, and " CLIENTES" with a leading
        // space matches nothing. The steps run in the fixed order tags, clients, faturas, whatever
        // order the list gives.
        try {
            EstruturaUsuario master = eus.getMasterEstrutura(destino);
            List<String> arrM = Arrays.asList(migracoes.split(","));
            /*
             * Criar as TAGS
             */
            if (arrM.contains("TAGS")) {
                doTagCliente(origem, destino, master);
                doTagPedido(origem, destino, master);
            }

            /*
             * Migrar os Clientes
             */
            if (arrM.contains("CLIENTES")) {
                // A null page starts at the first page; a given page resumes from there and skips
                // the clients on earlier pages.
                page = page == null ? 0 : page;
                Integer total = clienteService.countByEstrutura(origem);
                boolean continuar = true;
                while (continuar) {
                    List<Cliente> clientes;
                    if (cpfCnpj == null || cpfCnpj.isBlank()) {
                        // Paging stops once the page just fetched reaches total. With 250 clients
                        // from page 0, pages 0, 1 and 2 are read, and at page 2 the loop ends
                        // because 3 × 100 = 300 ≥ 250. With a total of 0, one empty page is still
                        // fetched.
                        Integer nroReg = 100;
                        clientes = clienteService.getByEstrutura(origem, PageRequest.of(page, nroReg));
                        // ultima pagina alcancada
                        if ((page + 1) * nroReg >= total) {
                            continuar = false;
                        }
                    } else {
                        // A non-blank cpfCnpj migrates only that one client of origem, in a single
                        // pass that ignores page and total.
                        clientes = new ArrayList<>();
                        clientes.add(clienteService.buscarPeloCnpj(cpfCnpj, origem));
                        continuar = false;
                    }
                    for (Cliente o : clientes) {
                        thread.doMigration(o, destino, master, forcar);
                    }
                    // A pause follows each batch before the next page is fetched.
                    SleepUtil.inSeconds(2);
                    page++;
                }
            }
            /*
             * Migrar as faturas
             */
            if (arrM.contains("FATURAS")) {
                List<AnaliseFatura> faturas = analiseFaturaService.getByEstrutura(origem);
                doFaturas(faturas, destino, master);
            }

        } catch (Exception e) {
            // Any exception not caught inside a step, such as the NullPointerException from a null
            // migracoes, skips every step not yet run and leaves only its message in the log.
            logger.error(e.getMessage());
        }
    }

    /**
     * Each fatura has its own try, so a failed copy is logged and the loop moves on to the next
     * one.
     */
    private void doFaturas(List<AnaliseFatura> faturas, Estrutura destino, EstruturaUsuario master) {
        for (AnaliseFatura fo : faturas) {
            try {
                // A fatura is skipped when a destination fatura's observacao already ends in its
                // "Migrado: <source id>" marker, so a rerun does not copy it again.
                AnaliseFatura existe = analiseFaturaRepository.findFirstByEstruturaUsuarioEstruturaAndObservacaoEndsWith(destino, "Migrado: " + fo.getId());
                if (existe != null) {
                    continue;
                }
                AnaliseFatura fd = new AnaliseFatura();
                fd.setCodigoConta(fo.getCodigoConta());
                fd.setCpfCnpj(fo.getCpfCnpj());
                fd.setDataHoraImportacao(fo.getDataHoraImportacao());
                fd.setDataVencimento(fo.getDataVencimento());
                // The owner is not copied from fo. It is resolved through util from fo's owner,
                // destino and master.
                fd.setEstruturaUsuario(util.getEu(fo.getEstruturaUsuario(), destino, master));
                fd.setHashArquivoAnalisado(fo.getHashArquivoAnalisado());
                fd.setHashArquivoAnalisadoDetalhamento(fo.getHashArquivoAnalisadoDetalhamento());
                fd.setHashArquivoOriginal(fo.getHashArquivoOriginal());
                // The items are built before fd is saved and each one points back to fd, so fd and
                // its items go to the same save call.
                fd.setItens(getItensFatura(fo, fd));
                fd.setMesAno(fo.getMesAno());
                fd.setNomeArquivo(fo.getNomeArquivo());
                fd.setNomeCliente(fo.getNomeCliente());
                // Appends the marker that the lookup above checks for. With source id 42,
                // observacao "Conta X" becomes "Conta X Migrado: 42", and a null observacao
                // becomes just "Migrado: 42".
                fd.setObservacao((fo.getObservacao() == null ? "" : fo.getObservacao() + " ") + "Migrado: " + fo.getId());
                fd.setOperadora(fo.getOperadora());
                fd.setStatusAnalise(fo.getStatusAnalise());
                fd.setValorTotal(fo.getValorTotal());
                analiseFaturaService.save(fd);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Builds fresh, unsaved copies of fo's items, each linked to the new fatura fd instead of fo;
     * an empty item list yields an empty set.
     */
    private Set<AnaliseFaturaItem> getItensFatura(AnaliseFatura fo, AnaliseFatura fd) {
        List<AnaliseFaturaItem> itens = analiseFaturaService.getFaturaItens(fo);
        Set<AnaliseFaturaItem> retorno = new HashSet<>();
        for (AnaliseFaturaItem o : itens) {
            AnaliseFaturaItem d = new AnaliseFaturaItem();
            d.setAnaliseFatura(fd);
            d.setAparelhoNome(o.getAparelhoNome());
            d.setAparelhoValor(o.getAparelhoValor());
            d.setDadosInter(o.getDadosInter());
            d.setDadosLocal(o.getDadosLocal());
            d.setNumero(o.getNumero());
            d.setOutrosValor(o.getOutrosValor());
            d.setPlanoNome(o.getPlanoNome());
            d.setPlanoValor(o.getPlanoValor());
            d.setTemConsumo(o.isTemConsumo());
            d.setValorDesconto(o.getValorDesconto());
            d.setValorTotal(o.getValorTotal());
            d.setVozInter(o.getVozInter());
            d.setVozLd(o.getVozLd());
            d.setVozLocal(o.getVozLocal());
            retorno.add(d);
        }
        return retorno;
    }

    /**
     * Recreates each customer tag of origem under destino, owned by the master's usuario. No
     * existing tag is looked up, so every call saves one new tag per source tag; a failed save is
     * logged and the other tags still run.
     */
    private void doTagCliente(Estrutura origem, Estrutura destino, EstruturaUsuario master) {
        List<ClienteTag> tags = clienteTagService.getTags(origem);
        for (ClienteTag o : tags) {
            try {
                ClienteTag d = new ClienteTag();
                d.setEstrutura(destino);
                d.setTag(o.getTag());
                d.setUsuario(master.getUsuario());
                clienteTagService.save(d);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * Works like doTagCliente for order tags and also carries pedidoTipo over to each copy.
     */
    private void doTagPedido(Estrutura origem, Estrutura destino, EstruturaUsuario master) {
        List<PedidoTags> tags = pedidoTagsService.getAllTags(origem);
        for (PedidoTags o : tags) {
            try {
                PedidoTags d = new PedidoTags();
                d.setEstrutura(destino);
                d.setPedidoTipo(o.getPedidoTipo());
                d.setTag(o.getTag());
                d.setUsuario(master.getUsuario());
                pedidoTagsService.save(d);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

}
