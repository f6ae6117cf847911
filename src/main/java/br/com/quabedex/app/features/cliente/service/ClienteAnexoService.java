/*
 * Stores client attachments. Each uploaded file goes to object storage under a random UUID key
 * plus the original extension, and a ClienteAnexo row records that key, the original name, the
 * uploader and the time. Inserts and deletes also write a client log entry through
 * ClienteLogService. getZip pulls the stored objects back, packs them into a temporary zip and
 * uploads that zip as a new object. save and delete build the storage key the same way, from
 * hashArquivo plus the extension of nomeArquivo, so changing one means changing the other.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteAnexo;
import br.com.quabedex.app.features.cliente.repository.ClienteAnexoRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClienteAnexoService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private ClienteAnexoRepository anexoRepository;

    @Autowired
    private ClienteLogService clienteLogService;

    /**
     * Files are handled one at a time: upload first, then the record is saved through
     * save(ClienteAnexo), which validates and logs. Any failure is rethrown as a BusinessException
     * and stops the loop, so files handled earlier stay uploaded and saved.
     */
    public void save(Cliente cliente, EstruturaUsuario euContext, TempFileMultiBuffer buffer) {
        for (String file : buffer.getFiles()) {
            String hash = "";
            InputStream is = null;
            try {
                is = buffer.getInputStream(file);
                // The extension comes from the original file name. It is appended to the UUID to
                // form the storage key, and delete rebuilds the same key from hashArquivo and
                // nomeArquivo.
                String extensao = FileUtil.getExtension(buffer.getFileData(file).getFileName());

                hash = HashUtil.getUUI();
                StorageUtil.uploadObjectInputStream(hash + extensao, is);

                ClienteAnexo ca = new ClienteAnexo();
                ca.setHashArquivo(hash);
                ca.setEstruturaUsuario(euContext);
                ca.setDataHora(LocalDateTime.now());
                ca.setNomeArquivo(buffer.getFileData(file).getFileName());
                ca.setCliente(cliente);
                this.save(ca);

                extensao = null;
            } catch (Exception e) {
                throw new BusinessException("Erro ao gravar arquivo: " + e.getMessage());

            } finally {
                // If getInputStream threw, is is still null and close throws a
                // NullPointerException, which the empty catch swallows.
                try {
                    is.close();
                    is = null;
                } catch (Exception e) {
                }
            }
        }

        buffer = null;
    }

    /**
     * The checks run in order and the first failure stops the save. getHashArquivo must not be
     * null, and isBlank also rejects empty or whitespace-only hashes.
     */
    public ClienteAnexo save(ClienteAnexo clienteAnexo) {
        if (clienteAnexo.getEstruturaUsuario() == null) {
            throw new BusinessException("Estrutura Usuario obrigatorio");
        }
        if (clienteAnexo.getHashArquivo().isBlank()) {
            throw new BusinessException("Hash obrigatorio");
        }
        if (clienteAnexo.getCliente() == null) {
            throw new BusinessException("Cliente obrigatorio");
        }

        // The log entry is written before the repository save, so a failing save still leaves the
        // "Inserido" log message behind.
        clienteLogService.salvar(clienteAnexo.getCliente(), clienteAnexo.getEstruturaUsuario(), "Anexo " + clienteAnexo.getNomeArquivo() + " Inserido");
        return anexoRepository.save(clienteAnexo);
    }

    public void delete(ClienteAnexo pa) throws Exception {
        delete(pa, Boolean.TRUE);
    }

    /**
     * With excluirAnexoBucket false, only the record is removed and the stored object is kept. A
     * null Boolean would fail when it is unboxed.
     */
    public void delete(ClienteAnexo pa, Boolean excluirAnexoBucket) throws Exception {
        if (excluirAnexoBucket) {
            StorageUtil.deleteObject(pa.getHashArquivo() + FileUtil.getExtension(pa.getNomeArquivo()));
        }
        clienteLogService.salvar(pa.getCliente(), pa.getEstruturaUsuario(), "Anexo " + pa.getNomeArquivo() + " Excluido");
        anexoRepository.delete(pa);
    }

    public List<ClienteAnexo> getAnexo(Long clienteId) {
        return anexoRepository.findByClienteId(clienteId);
    }

    public List<ClienteAnexo> getAnexo(Cliente cliente) {
        return anexoRepository.findByCliente(cliente);
    }

    public List<ClienteAnexo> getByName(Cliente cliente, String nomeArquivo) {
        return anexoRepository.findByClienteAndNomeArquivo(cliente, nomeArquivo);
    }

    /**
     * Builds the zip in /tmp under a UUID name, with one entry for each attachment whose object
     * can be found. The finished file is read into memory, deleted and uploaded, and the method
     * returns whatever uploadObjectByteArray returns. Any failure closes the streams, deletes the
     * temp file and is rethrown as a BusinessException.
     */
    public String getZip(List<ClienteAnexo> lista) {
        File zipFile = null;
        ZipOutputStream zos = null;
        InputStream is = null;
        try {
            zipFile = new File("/tmp/" + HashUtil.getUUI() + ".zip");
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            int ind = 0;
            for (ClienteAnexo pa : lista) {
                // The index is incremented before the lookup, so a skipped attachment leaves a gap
                // in the numbering. If the second of three is missing, the entries start with 1-
                // and 3-.
                ind++;

                String ext = FileUtil.getExtension(pa.getNomeArquivo(), false);
                String fn = pa.getHashArquivo() + ext;

                // tenta a extensao original, depois minuscula e maiuscula; sem arquivo, pula o anexo
                try {
                    is = StorageUtil.getObject(fn);
                } catch (Exception ex) {
                    try {
                        fn = pa.getHashArquivo() + ext.toLowerCase();
                        is = StorageUtil.getObject(fn);
                    } catch (Exception exx) {
                        try {
                            fn = pa.getHashArquivo() + ext.toUpperCase();
                            is = StorageUtil.getObject(fn);
                        } catch (Exception exx3) {
                            continue;
                        }
                    }
                }
                // The index prefix keeps entry names unique even when two attachments share a file
                // name. ZipOutputStream would reject a duplicate entry name.
                zos.putNextEntry(new ZipEntry(ind + "-" + StringUtil.normalize(pa.getNomeArquivo())));
                byte[] bytes = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1.
                int count = is.read(bytes);
                while (count > -1) {
                    zos.write(bytes, 0, count);
                    count = is.read(bytes);
                }
                is.close();
                zos.closeEntry();
            }
            // The stream must be closed before the file is read, so buffered bytes and the zip
            // central directory are written to disk.
            zos.close();
            byte[] fileContent = Files.readAllBytes(zipFile.toPath());
            // The temp file is removed before the upload, because the bytes are already held in
            // fileContent.
            zipFile.delete();

            return StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".zip", fileContent);
        } catch (Exception e) {
            closeQuietly(is);
            closeQuietly(zos);
            if (zipFile != null) {
                zipFile.delete();
            }
            throw new BusinessException(e.getMessage());
        }
    }

    /**
     * Closes c, ignoring null and swallowing any close error, so cleanup in getZip's catch does
     * not hide the exception that caused it.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    public List<ClienteAnexo> getByEstrutura(Estrutura estrutura) {
        return anexoRepository.findByEstruturaUsuarioEstrutura(estrutura);
    }

    public List<ClienteAnexo> getByHash(String hashArquivo) {
        return anexoRepository.findByHashArquivo(hashArquivo);
    }

}
