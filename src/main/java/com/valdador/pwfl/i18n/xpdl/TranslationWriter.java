/*
 * Writes Property lines into a UTF-8 text file in the list's order, marking commented lines with a
 * leading '#'.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import com.valdador.pwfl.i18n.xpdl.helper.Property;

/** Writes a translation file: one {@code key=value} line per property, {@code #key=value} when commented, UTF-8. */
@Service
public class TranslationWriter {

    private static final Logger log = LoggerFactory.getLogger(TranslationWriter.class);

    public void write(List<Property> properties, File file) throws IOException {
        List<String> lines = new ArrayList<>(properties.size());
        for (Property property : properties) {
            // Key and value are joined as they are; for example, key "a" with value "b" written
            // commented becomes "#a=b".
            lines.add((property.getCommented() ? "#" : "") + property.getKey() + "=" + property.getValue());
        }
        // The absolute path ensures that a bare file name still has a parent directory, and any
        // missing directories are created before writing.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // Replaces any existing content of the file.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        log.debug("Zapisano plik tłumaczeń " + file);
    }
}
