/*
 * Stores and queries marketing campaigns, their recipient items and each item's field values
 * through three repositories, and imports new campaigns from an uploaded image and spreadsheet. An
 * import saves the campaign first, then turns each spreadsheet row with a valid phone into an item
 * in AGUARDANDO status, with one field record per other header column. Campaign status changes are
 * written by saving the campaign: starting sets PROCESSANDO, pausing sets PAUSADA, and checkFinish
 * sets FINALIZADA once no item is waiting. Deletion removes fields, then items, then the campaign.
 * getMensagem fills a campaign's text with an item's field values.
 */
package br.com.quabedex.app.features.marketing.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemCampos;
import br.com.quabedex.app.features.marketing.model.MarketingItemStatus;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.marketing.repository.MarketingItemCamposRepository;
import br.com.quabedex.app.features.marketing.repository.MarketingItemRepository;
import br.com.quabedex.app.features.marketing.repository.MarketingRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.util.ExcellUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplateCampos;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class MarketingService implements Serializable {
    private static final long serialVersionUID = 1L;

    @Autowired
    private MarketingRepository marketingRepository;
    @Autowired
    private MarketingItemRepository marketingItemRepository;
    @Autowired
    private MarketingItemCamposRepository marketingItemCamposRepository;
    @Autowired
    private UsuarioHierarquiaService hierarquiaService;

    /**
     * Optional.get throws NoSuchElementException when no campaign has this id, so callers never
     * receive null here.
     */
    public Marketing getById(Long id) {
        return marketingRepository.findById(id).get();
    }

    public List<Marketing> getByAtendente(WhatsAppAtendente waa) {
        return marketingRepository.findByAtendente(waa);
    }

    /**
     * Null or empty ids return null without a query. Otherwise this returns the first item stored
     * with that message id.
     */
    public MarketingItem getItemByMessageId(String messageId) {
        if (messageId == null || messageId.isEmpty()) {
            return null;
        }
        return marketingItemRepository.findFirstByMessageId(messageId);
    }

    public List<MarketingItem> getByNumero(Estrutura estrutura, String numero) {
        return marketingItemRepository.findByMarketingEstruturaUsuarioEstruturaAndNumero(estrutura, numero);
    }

    /**
     * Among the structure's items with this WhatsApp number, the one with the highest id is
     * returned.
     */
    public MarketingItem getByNumeroWhats(Estrutura estrutura, String numero) {
        return marketingItemRepository.findFirstByMarketingEstruturaUsuarioEstruturaAndNumeroWhatsOrderByIdDesc(estrutura, numero);
    }

    public List<MarketingItem> getByMarketingAndStatus(Marketing m, MarketingItemStatus status) {
        return marketingItemRepository.findByMarketingAndStatus(m, status);
    }

    public List<MarketingItem> getByMarketing(Marketing m) {
        return marketingItemRepository.findByMarketing(m);
    }

    /**
     * Returns one item whose campaign has mStatus and whose own status is miStatus, searched
     * within the structure.
     */
    public MarketingItem getByStatus(Estrutura estrutura, MarketingStatus mStatus, MarketingItemStatus miStatus) {
        return marketingItemRepository.findFirstByMarketingEstruturaUsuarioEstruturaAndMarketingStatusAndStatus(estrutura, mStatus, miStatus);
    }

    /**
     * Only the campaign status is changed and persisted. No item is touched here.
     */
    public void iniciarCampanhaNormal(Marketing m) {
        m.setStatus(MarketingStatus.PROCESSANDO);
        save(m);
    }

    public void pausarCampanha(Marketing m) {
        m.setStatus(MarketingStatus.PAUSADA);
        save(m);
    }

    /**
     * Visibility comes from the set of ids that getHierarquia returns. countByHierarquia uses the
     * same set, so its total matches the pages returned here.
     */
    public List<Marketing> getByHierarquia(EstruturaUsuario eu, Pageable pageable) {
        Set<Long> hierarquia = hierarquiaService.getHierarquia(eu);
        return marketingRepository.findByHierarquia(hierarquia, pageable);
    }

    public long countByHierarquia(EstruturaUsuario eu) {
        Set<Long> hierarquia = hierarquiaService.getHierarquia(eu);
        return marketingRepository.countByHierarquia(hierarquia);
    }

    /**
     * Every item of the campaign, whatever its status, is handed to the exporter.
     */
    public String exportar(Marketing m) {
        return new MarketingExportacao().exportar(getByMarketing(m));
    }

    /**
     * Children are deleted before their parents, so no field record is left pointing at a removed
     * item and no item at a removed campaign.
     */
    public void delete(Marketing marketing) {
        marketingItemCamposRepository.deleteByMarketingItemMarketing(marketing);
        marketingItemRepository.deleteByMarketing(marketing);
        marketingRepository.delete(marketing);
    }

    /**
     * Clears a campaign's items and fields in the same child-first order, but keeps the campaign
     * row.
     */
    public void deleteItens(Marketing m) {
        marketingItemCamposRepository.deleteByMarketingItemMarketing(m);
        marketingItemRepository.deleteByMarketing(m);
    }

    /**
     * Same as save, except that the instance returned by the repository is discarded.
     */
    public void criarCampanha(Marketing m) {
        marketingRepository.save(m);
    }

    public Marketing save(Marketing m) {
        return marketingRepository.save(m);
    }

    public MarketingItem saveItem(MarketingItem item) {
        return marketingItemRepository.save(item);
    }

    /**
     * Fields come back ordered by posicao. getMensagem and the webhook's ticket creation rely on
     * this order.
     */
    public List<MarketingItemCampos> getCampos(MarketingItem item) {
        return marketingItemCamposRepository.findByMarketingItemOrderByPosicao(item);
    }

    /**
     * Builds the campaign and, if a spreadsheet is given, one item per row with a valid phone. A
     * failing row marks the campaign ERRO with its line and message. Any failure outside a row is
     * rethrown as BusinessException carrying only the message.
     */
    public Marketing salvarCampanha(EstruturaUsuario eu, Marketing m, InputStream isImage, InputStream isFile) {
        Workbook xls = null;
        try {

            // available() > 0 serves as the emptiness test. The stored name is a fresh UUID plus
            // the extension of filenameImg, and the content type is always image/jpeg.
            if (isImage != null && isImage.available() > 0) {
                //Enviar para ser armazenado o arquivo na nuvem
                String hashImg = HashUtil.getUUI() + FileUtil.getExtension(m.getFilenameImg());
                StorageUtil.uploadObjectInputStream("files-neosales", hashImg, "image/jpeg", isImage);
                m.setHashImagem(hashImg);
            }
            // The campaign is persisted before any item, so items can reference it. m now refers
            // to the saved instance.
            m = save(m);
            if (isFile != null && isFile.available() > 0) {
                // Maps each template field to whether a header column with the same name has been
                // seen, starting at false. With no template the map stays empty, so no
                // missing-field check can fail.
                HashMap<WhatsAppTemplateCampos, Boolean> template = new HashMap<WhatsAppTemplateCampos, Boolean>();
                if (m.getWhatsappTemplate() != null) {
                    for (WhatsAppTemplateCampos wc : m.getWhatsappTemplate().getCampos()) {
                        template.put(wc, false);
                    }
                }
                // Only the first sheet is read, and its row 0 is the header.
                xls = new XSSFWorkbook(isFile);
                Sheet aba = xls.getSheetAt(0);
                Row rowCab = aba.getRow(0);
                // With a template, every #numero header updates posNumber, so the last one wins.
                // Without a template, the first one ends the scan. For headers
                // #nome,#numero,#numero this gives 2 with a template and 1 without.
                Integer posNumber = -1;
                for (int c = 0; c <= rowCab.getLastCellNum(); c++) {
                    if (rowCab.getCell(c) == null) {
                        continue;
                    }
                    // A header cell that does not hold text fails here, and the outer catch turns
                    // that into a BusinessException.
                    String campo = rowCab.getCell(c).getStringCellValue().trim();
                    if (campo.toLowerCase().equals("#numero")) {
                        posNumber = c;
                        if (m.getWhatsappTemplate() != null) {
                            campo = null;
                            continue;
                        }
                    } else {
                        campo = null;
                        continue;
                    }
                    // Sem template, a primeira coluna #numero encerra a busca
                    break;
                }

                // The campaign saved above stays stored. The outer catch rethrows this as a new
                // BusinessException with the same message.
                if (posNumber < 0) {
                    throw new BusinessException("N\u00e3o encontrei coluna #numero");
                }

                // Starts at 1 to skip the header. getLastRowNum is the last index, so the bound is
                // inclusive.
                for (int i = 1; i <= aba.getLastRowNum(); i++) {
                    // A failing row marks the campaign ERRO with its sheet line and message, which
                    // ends the import. Whatever item and fields it had already saved stay in place.
                    try {

                        Row row = aba.getRow(i);
                        if (row == null) {
                            continue;
                        }
                        Cell cellN = row.getCell(posNumber);
                        String numero = StringUtil.numbersOnly(ExcellUtil.getValueString(cellN));

                        // Rows whose number fails TelefoneUtil.isValid are skipped silently and
                        // create no item.
                        if (TelefoneUtil.isValid(numero)) {
                            MarketingItem mi = new MarketingItem();
                            mi.setMarketing(m);
                            mi.setNumero(numero);
                            mi.setStatus(MarketingItemStatus.AGUARDANDO);
                            // The item is saved first so that each field record below can
                            // reference it.
                            mi = marketingItemRepository.save(mi);
                            // Every header column other than #numero yields a field record for
                            // this row, including columns that match no template field.
                            for (int c1 = 0; c1 <= rowCab.getLastCellNum(); c1++) {
                                if (rowCab.getCell(c1) == null) {
                                    continue;
                                }
                                String campo = rowCab.getCell(c1).getStringCellValue().trim();
                                if (campo.toLowerCase().equals("#numero")) {
                                    continue;
                                }
                                WhatsAppTemplateCampos cab = null;
                                Iterator it = template.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<WhatsAppTemplateCampos, Boolean> pair = (Map.Entry<WhatsAppTemplateCampos, Boolean>) it
                                            .next();
                                    if (!pair.getKey().getCampo().equals(campo)) {
                                        continue;
                                    }
                                    cab = pair.getKey();
                                    // put on a key that already exists only replaces the value, so
                                    // the iterator stays valid. The loop breaks right after
                                    // anyway.
                                    template.put(cab, true);
                                    break;
                                }
                                // The position comes from the first template field, in the
                                // template's own order, whose campo equals the header. This
                                // overrides the match found in the map.
                                if (m.getWhatsappTemplate() != null) {
                                    for (WhatsAppTemplateCampos wc : m.getWhatsappTemplate().getCampos()) {
                                        if (!wc.getCampo().equals(campo)) {
                                            continue;
                                        }
                                        cab = wc;
                                        break;
                                    }
                                }
                                Cell cell = row.getCell(c1);
                                String valor = ExcellUtil.getValueString(cell);
                                MarketingItemCampos mic = new MarketingItemCampos();
                                mic.setCampo(campo);
                                mic.setMarketingItem(mi);
                                mic.setValor(valor);
                                // Columns that match no template field are saved without a
                                // position.
                                if (cab != null) {
                                    mic.setPosicao(cab.getPosicao());
                                }
                                marketingItemCamposRepository.save(mic);
                                mic = null;
                                campo = null;
                                cell = null;
                                valor = null;
                            }
                            row = null;
                            numero = null;
                            mi = null;

                            // Fazer validação dos campos
                            String erro = "";
                            for (Map.Entry<WhatsAppTemplateCampos, Boolean> pair : template.entrySet()) {
                                if (pair.getValue()) {
                                    continue;
                                }
                                erro += "Campo " + pair.getKey().getCampo() + " n\u00e3o localizado no arquivo";
                            }

                            if (!erro.isEmpty()) {
                                m.setStatus(MarketingStatus.ERRO);
                                m.setObservacao(erro);
                                return save(m);
                            }
                        }
                    } catch (Exception e) {
                        m.setStatus(MarketingStatus.ERRO);
                        // i is the zero-based row index, so the first data row (index 1) is
                        // reported as "Linha 2".
                        m.setObservacao("Linha " + (i + 1) + ": " + e.getMessage());
                        return save(m);
                    }
                }
            }
            // When every row passes, the campaign is returned with the status it had when first
            // saved.
            return m;
        } catch (Exception ex) {
            // Only the message is kept. The original exception type and cause are not carried
            // over.
            throw new BusinessException(ex.getMessage());
        } finally {
            // Closing is best effort. Any exception here is swallowed; xls is null when no
            // spreadsheet was read.
            try {
                if (xls != null) {
                    xls.close();
                }
                isFile.close();
                xls = null;
                isFile = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Also finishes a campaign that has no items at all, since an empty waiting list counts as
     * done. The end time is the server's current time.
     */
    public void checkFinish(Marketing m) {
        // Campanha acabou já?
        List<MarketingItem> aguardando = getByMarketingAndStatus(m, MarketingItemStatus.AGUARDANDO);
        if (aguardando == null || aguardando.size() <= 0) {
            m.setDataHoraFim(LocalDateTime.now());
            m.setStatus(MarketingStatus.FINALIZADA);
            save(m);
        }
    }

    /**
     * Each field name is replaced literally, everywhere it occurs, in posicao order. For "Olá
     * #nome" with #nome = Ana the result is "Olá Ana". With no fields or no message, the text is
     * returned unchanged.
     */
    public String getMensagem(MarketingItem item) {
        String mensagem = item.getMarketing().getMensagem();
        List<MarketingItemCampos> campos = getCampos(item);
        if (campos.isEmpty() || mensagem == null) {
            return mensagem;
        }
        for (MarketingItemCampos mic : campos) {
            mensagem = mensagem.replace(mic.getCampo(), mic.getValor());
        }
        return mensagem;
    }

    /**
     * Each campaign goes through delete, so fields, items and the campaign are removed one
     * campaign at a time.
     */
    public void deleteByEstrutura(Estrutura estrutura) {
        List<Marketing> marketings = marketingRepository.findByEstruturaUsuarioEstrutura(estrutura);
        for (Marketing marketing : marketings) {
            delete(marketing);
        }
    }
}
