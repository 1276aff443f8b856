/*
 * Maps file-name extensions to MIME types loaded from a properties file whose keys are extensions
 * without the dot, for example a line `pdf=application/pdf`. A lookup takes the text after the
 * last dot and falls back to application/octet-stream.
 */
package jp.co.bravabex.glass.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Mime type
 */
public final class MimeTypeMap {

    /**
     * プロパティオブジェクト
     */
    private Properties properties = new Properties();

    /**
     * Default constructor
     *
     * @param    mimeTypeFile file name
     * @throws IOException IO error
     */
    public MimeTypeMap(File mimeTypeFile) throws IOException {
        FileInputStream in = new FileInputStream(mimeTypeFile);
        // Properties.load reads the file as ISO-8859-1 key=value lines.
        properties.load(in);
        in.close();
    }

    public final String getContentType(File file) {
        return getContentType(file.getName());
    }

    public final String getContentType(String filename) {
        String ext = null;
        // The extension is the case-sensitive text after the last dot: "a.tar.gz" gives "gz", and
        // "README" gives octet-stream. A trailing dot gives the empty key.
        int lastIndex = filename.lastIndexOf(".");
        if (lastIndex != -1) {
            try {
                ext = filename.substring(lastIndex + 1);
            } catch (ArrayIndexOutOfBoundsException e) {
                ;//ignore
            }
        }
        if (ext != null) {
            String contentType = properties.getProperty(ext);
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            return contentType;
        } else {
            return "application/octet-stream";
        }
    }

}
