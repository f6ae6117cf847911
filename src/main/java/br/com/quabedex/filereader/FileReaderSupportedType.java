/*
 * Lists the file types the readers accept and maps a path or extension to one of them.
 */
package br.com.quabedex.filereader;

import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.ListUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum FileReaderSupportedType {

    PDF;

    public static FileReaderSupportedType parseFromPath(String filePathOrExt) {

        if (FileUtil.isPDF(filePathOrExt)) {
            return PDF;
        }

        // An unsupported type is signalled by null, not by an exception.
        return null;
    }

    public static String getSupportedTypes() {

        // Built from values(), so a new constant shows up here automatically.
        List<String> types = Arrays.asList(FileReaderSupportedType.values())
                .stream().map(t -> t.name())
                .collect(Collectors.toList());

        return ListUtil.toString(types, ",");

    }

}
