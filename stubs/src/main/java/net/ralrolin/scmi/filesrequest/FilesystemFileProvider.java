/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * The files of a directory tree.
 */
package net.ralrolin.scmi.filesrequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.protocol.EventType;

public class FilesystemFileProvider implements IFileProvider {
    private final File _root;

    /**
     * This stand-in takes the configuration but needs nothing of it.
     */
    public FilesystemFileProvider(IConfiguration configuration, File root) throws FileNotFoundException {
        if (!root.isDirectory()) {
            throw new FileNotFoundException("No directory " + root.getPath());
        }
        _root = root;
    }

    public List<ScmiFile> listFiles() {
        List<ScmiFile> files = new ArrayList<ScmiFile>();
        addFiles(_root, "", files);
        return files;
    }

    private void addFiles(File directory, String prefix, List<ScmiFile> files) {
        File[] children = directory.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                addFiles(child, prefix + child.getName() + "/", files);
            } else {
                files.add(new ScmiFile(EventType.ADDED, prefix + child.getName(), String.valueOf(child.lastModified())));
            }
        }
    }

    public InputStream getInputStream(String filename, String revision) throws FileNotFoundException {
        File file = new File(_root, filename);
        if (!file.isFile() || !String.valueOf(file.lastModified()).equals(revision)) {
            throw new FileNotFoundException("No file " + filename + " in revision " + revision);
        }
        return new FileInputStream(file);
    }

    public void dispose() {
    }
}
