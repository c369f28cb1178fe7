/*
 * Reads text files line by line through a BufferedReader over FileReader, which uses the platform
 * default charset. It can return the whole file, the first line, or the first line holding a
 * substring, and each method closes its reader through try-with-resources.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FileUtil {
    public static String getStringFromFile(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops each line ending, so every ending comes back as a single newline,
                // including one after the last line: a file holding "a\r\nb" yields "a\nb\n".
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    public static String readFirstLineFromFile(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // Null when the file is empty.
            return reader.readLine();
        }
    }

    /**
     * The first line that contains filter, or null.
     */
    public static String getFilterStringFromFile(String path, String filter) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(filter)) {
                    return line;
                }
            }
        }
        return null;
    }
}
