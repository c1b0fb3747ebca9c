/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The files of a zip archive.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

public class ZipFileProvider implements IFileProvider {
    private static final String[] EXTENSIONS = { ".zip", ".jar", ".war" };
    private final ZipFile _zipFile;

    public ZipFileProvider(File file) throws FileNotFoundException {
        try {
            _zipFile = new ZipFile(file);
        } catch (IOException e) {
            FileNotFoundException notFound = new FileNotFoundException("Could not open " + file.getPath());
            notFound.initCause(e);
            throw notFound;
        }
    }

    /**
     * @param pathOrExtension
     *            a path, or an extension such as ".zip"
     */
    public static boolean canHandle(String pathOrExtension) {
        for (String extension : EXTENSIONS) {
            if (pathOrExtension.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public List<ScmiFile> listFiles() {
        List<ScmiFile> files = new ArrayList<ScmiFile>();
        for (Enumeration<? extends ZipEntry> entries = _zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                files.add(new ScmiFile(EventType.ADDED, entry.getName(), String.valueOf(entry.getTime())));
            }
        }
        return files;
    }

    public InputStream getInputStream(String filename, String revision) throws IOException {
        ZipEntry entry = _zipFile.getEntry(filename);
        if (entry == null || entry.isDirectory() || !String.valueOf(entry.getTime()).equals(revision)) {
            throw new FileNotFoundException("No file " + filename + " in revision " + revision);
        }
        return _zipFile.getInputStream(entry);
    }

    public void dispose() {
        ScmiUtil.safeClose(_zipFile);
    }
}
