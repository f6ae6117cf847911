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

        boolean z;
        try {
            buffWrite = new BufferedWriter(new FileWriter(arquivo));
            buffWrite.append(conteudo);

            z = true;
        } catch (IOException e) {
            z = false;
        } finally {
            // Any exception from close makes the result false, including the case where the writer
            // was never created.
            try {
                buffWrite.close();
            } catch (Exception e) {
                z = false;
            }

        }

        return z;
    }
}
