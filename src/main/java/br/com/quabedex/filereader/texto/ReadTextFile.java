/*
 * Reads a whole text file into one string with the platform default charset and splits it into
 * lines on \n.
 */
package br.com.quabedex.filereader.texto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ReadTextFile {

    /**
     * A missing file fails with a plain Exception before any reading starts.
     */
    public static String getInString(String path) throws Exception {

        File file = new File(path);

        if (file.exists()) {
            return getInString(file);
        }

        throw new Exception("Arquivo Inexistente");

    }

    public static String[] getLines(String path) throws Exception {

        // Every line ends in \n and split drops trailing empty strings, so a 3-line file gives 3
        // elements; an empty file gives one empty string.
        return getInString(path).split("\n");
    }

    public static String[] getLines(File arquivo) throws Exception {

        return getInString(arquivo).split("\n");
    }

    public static String getInString(File arquivo) throws Exception {
        if (!arquivo.exists()) {
            throw new Exception("Arquivo inexistente");
        }
        StringBuilder linhas = new StringBuilder();
        BufferedReader buffRead = null;

        try {
            buffRead = new BufferedReader(new FileReader(arquivo));

            // readLine strips \n, \r\n or \r, so line endings become \n and the last line also
            // gets one.
            while (true) {
                String linha = buffRead.readLine();

                if (linha == null) {
                    break;
                }

                linhas.append(linha).append("\n");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (buffRead != null) {
                buffRead.close();
            }
        }

        return linhas.toString();

    }
}
