/*
 * Looks up single numbers in the do-not-disturb base and runs the bulk import of storage files
 * into it. processar empties the transit table and loads each named file into it with the gcloud
 * CLI. It then merges the transit table into the main table through the repository and reports
 * each file's result to the user. Because the CLI writes straight to the database, the merge must
 * come after every import has ended.
 */
package br.com.quabedex.app.features.naoperturbe.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.naoperturbe.repository.NaoPerturbeRepository;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class NaoPerturbeService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    private NaoPerturbeRepository naoPerturbeRepository;
    @Autowired
    private NotificacoesService notificacoesService;

    public NaoPerturbeService() {
    }

    public boolean isNaoPerturbe(String numero) {
        // The number is passed through StringUtil.numbersOnly before the lookup, so formatting
        // differences in the input do not matter as long as the stored value has the same form.
        return naoPerturbeRepository.findByNumero(StringUtil.numbersOnly(numero)) != null;
    }

    @Async("asyncDefault")
    public void processar(EstruturaUsuario eu, Set<String> arquivos) {
        Thread.currentThread().setName("asyncDefault-nao-perturbe-processar");
        StringBuilder log = new StringBuilder();

        naoPerturbeRepository.truncate();
        // A failing file adds an ERRO line with its message to the log and does not stop the loop,
        // so the remaining files are still imported.
        for (String arquivo : arquivos) {
            try {
                importar(arquivo);
                log.append(arquivo).append(" processado com sucesso\n");
            } catch (Exception e) {
                log.append(arquivo).append(" ERRO ").append(e.getMessage()).append("\n");
            }
        }

        // The merge runs even when some or all files failed, and it then applies whatever rows
        // reached the transit table.
        naoPerturbeRepository.atualizar();

        notificacoesService.notify(eu, "Nao Perturbe", log.toString());

    }

    public static void main(String[] args) {
        // Runs a single import by hand. The repositories are not injected, so only importar can be
        // called this way.
        new NaoPerturbeService().importar("BLACKLIST_COLAB_RCN1.csv");
    }

    // Imports a CSV file from the storage bucket into the transit table via gcloud
    private void importar(String nomeArquivo) {
        try {
            Runtime runtime = Runtime.getRuntime();
            String gcloud = EnvironmentVariables.getValue("GCLOUD_COMMAND");
            // GCLOUD_COMMAND overrides the binary path, and a null or blank value falls back to
            // /usr/bin/gcloud. The file is read from the storage bucket into the transit table
            // with the given field separator.
            String[] command = {gcloud == null || gcloud.isBlank() ? "/usr/bin/gcloud" : gcloud, "sql", "import", "csv", "mysql-neocrm",
                    "gs://" + StorageUtil.BUCKET + "/" + nomeArquivo, "--database=neo_producao", "--table=nao_perturbe_transit",
                    "--fields-terminated-by=3B", "--quiet"};
            Process process = runtime.exec(command);
            // Only stderr is collected, and it is read to the end before waitFor, so its text can
            // be put into the error message.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String saida = reader.lines().collect(Collectors.joining("\n"));
            // The import must finish before processar merges and empties the transit table.
            if (process.waitFor() != 0) {
                throw new BusinessException("gcloud " + process.exitValue() + ": " + saida);
            }
        } catch (Exception e) {
            // Every failure, including the BusinessException thrown for a nonzero exit, is
            // re-thrown as a new BusinessException that carries only the message.
            throw new BusinessException(e.getMessage());
        }
    }

}
