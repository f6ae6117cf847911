package br.com.quabedex.filereader.texto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class WriteTextFile {

    public static boolean write(String path, StringBuilder conteudo) {
        return write(new File(path), conteudo);
    }

    public static boolean write(File arquivo, StringBuilder conteudo) {
        return write(arquivo, conteudo.toString());
    }

    /**
     * An existing file is overwritten with the default charset. The method returns false when
     * opening, appending or closing throws IOException.
     */
    public static boolean write(File arquivo, String conteudo) {
        BufferedWriter buffWrite = null;

        boolean sucesso;
        try {
            buffWrite = new BufferedWriter(new FileWriter(arquivo));
            buffWrite.append(conteudo);

            sucesso = true;
        } catch (IOException e) {
            sucesso = false;
        } finally {
            // Any exception from close makes the result false, including the case where the writer
            // was never created.
            try {
                buffWrite.close();
            } catch (Exception e) {
                sucesso = false;
            }

        }

        return sucesso;
    }
}
