/*
 * Extracts a zip file into a target folder and reports the name of the first entry as the root
 * folder. The constructor creates the target folder. unzip then streams each entry: directory
 * entries become folders, and file entries are copied in 1 KB chunks. File entries whose canonical
 * path falls outside the target are skipped.
 */
package elbelor.pogoenterprise.com.br.elbelor;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    /**
     * Path of the archive to read.
     */
    private String _zipFile;
    /**
     * Joined to entry names by plain concatenation, so it must end with a separator. For example,
     * "/data/apps/" plus "demo/index.html" gives "/data/apps/demo/index.html".
     */
    private String _location;

    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        _dirChecker("");
    }

    /**
     * Returns the first entry's name, taken as the archive's root folder. It returns an empty
     * string if the archive has no entries. Errors are logged and thrown as a RuntimeException.
     */
    public String unzip() {
        String rootFolder = "";
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try  {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            int entriesCount = 0;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // Only the first entry counts. If the archive lists "demo/" first, this returns
                // "demo/"; if it lists a file first, it returns that file's name.
                if(entriesCount == 0) rootFolder = ze.getName();
                entriesCount++;

                if(ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    File outFile = new File(_location + ze.getName());
                    // skip entries that would be written outside the target folder
                    if (!outFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // Creates parent folders for files whose directory entries are absent or come
                    // later in the archive.
                    outFile.getParentFile().mkdirs();
                    fout = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = zin.read(buffer)) > 0) {
                        fout.write(buffer, 0, read);
                    }

                    zin.closeEntry();
                    fout.close();
                }
            }
            zin.close();
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
            // On any failure both streams are closed quietly, and the original exception is
            // rethrown unchecked.
            try {
                if (fout != null) fout.close();
                if (zin != null) zin.close();
            } catch (IOException ignored) {
            }
            throw new RuntimeException(e);
        }
        return rootFolder;
    }

    /**
     * Creates the folder under _location unless it already exists as a directory. An empty dir
     * means _location itself.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
