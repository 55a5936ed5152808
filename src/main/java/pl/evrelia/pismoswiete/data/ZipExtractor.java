package pl.evrelia.pismoswiete.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder. The source is an asset name when fromAssets is set, otherwise
 * a file path.
 */
public class ZipExtractor {

    private String source;
    private String destDir;
    private boolean fromAssets;

    public ZipExtractor(String source, String destDir, boolean fromAssets) {
        this.source = source;
        this.destDir = destDir;
        this.fromAssets = fromAssets;
    }

    /**
     * Returns true when every entry was written. The open database is closed first, because the
     * archive replaces its file.
     */
    public boolean extract(Context context) {
        DatabaseHelper.close();
        try {
            InputStream is = fromAssets ? context.getAssets().open(source) : new FileInputStream(source);
            ZipInputStream zis = new ZipInputStream(is);
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File file = new File(destDir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(file);
                    try {
                        int count;
                        while ((count = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, count);
                        }
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
