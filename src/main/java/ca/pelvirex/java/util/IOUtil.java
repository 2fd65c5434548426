/*
 * Copies streams and files in 8192-byte chunks until the input ends, then closes both streams,
 * even when reading or writing fails.
 */
package ca.pelvirex.java.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {

    /**
     * An existing file at to is overwritten.
     */
    public static void copy(File from, File to) throws IOException {
        copy(new FileInputStream(from), new FileOutputStream(to));
    }

    /**
     * Copies everything from in to out, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The nested finally still closes out when closing in throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
