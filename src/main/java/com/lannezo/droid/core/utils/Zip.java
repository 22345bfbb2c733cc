/*
 * Gzips a string to bytes and inflates gzip bytes or a stream back into a string, both using the
 * platform default charset.
 */
package com.lannezo.droid.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Zip {

    public static byte[] compress(String input) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(input.length());
        try {
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(input.getBytes());
            // Closing the gzip stream finishes compression and writes the trailer; reading os
            // before this would give incomplete data.
            gos.close();
            return os.toByteArray();
        } finally {
            os.close();
        }
    }

    /**
     * Reads the whole inflated stream in 32-byte chunks and closes both streams, even on error; a
     * stream without a valid gzip header fails in the GZIPInputStream constructor with an
     * IOException.
     */
    public static String decompress(InputStream is) throws IOException {
        GZIPInputStream gis = null;
        try {
            gis = new GZIPInputStream(is, 32);
            // collect all bytes first so multi-byte characters are not split across reads
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int bufferSize = 32;
            byte[] data = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                bytes.write(data, 0, bytesRead);
            }
            return new String(bytes.toByteArray());
        } finally {
            if(gis!=null)
                gis.close();
            if(is!=null)
                is.close();
        }
    }

    public static String decompress(byte[] compressed) throws IOException {
        return decompress(new ByteArrayInputStream(compressed));
    }

}
