/*
 * Runs one pass of the host's request order against a single location. A project handler is set
 * up, files are listed since the given checkpoint, and the new checkpoint is saved and printed.
 * The change sets for that checkpoint are then listed, the first file that was not removed is
 * downloaded and its bytes counted, and the handler is disposed. Last, Maven project definitions
 * are listed, apart from the location above. The project uid is the MD5 of the location's UTF-8
 * bytes, so a location keeps the same uid and state across runs.
 */
package net.ralrolin.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.PropertiesConfiguration;
import net.ralrolin.scmi.ScmiCore;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.filesystem.FilesystemApplication;
import net.ralrolin.scmi.filesystem.MavenProjectDefinitionsHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * Plays the host for the filesystem application: a files request for a location, its history, one
 * download, and the Maven projects under MavenProjectDefinitionsHandler's root. The project state
 * is kept in scmi-work below the current directory.
 * <p>
 * Arguments: LOCATION [PARAMS [LAST_CHECKPOINT]]
 */
public class FilesystemExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: FilesystemExample LOCATION [PARAMS [LAST_CHECKPOINT]]");
            return;
        }
        String location = args[0];
        // A missing PARAMS becomes an empty string and a missing checkpoint null, which asks for
        // every file as new.
        String params = args.length > 1 ? args[1] : "";
        String lastCheckpoint = args.length > 2 ? args[2] : null;
        try {
            run(location, params, lastCheckpoint);
        } catch (Exception e) {
            System.out.println("Failed: " + e);
        }
    }

    private static void run(String location, String params, String lastCheckpoint) throws Exception {

        ScmiCore core = new ScmiCore(new PropertiesConfiguration(new Properties()), new File("scmi-work"));
        FilesystemApplication application = new FilesystemApplication();
        IProjectHandler projectHandler = application.createProjectHandler();
        String projectUid = ScmiUtil.createMd5(new ByteArrayInputStream(location.getBytes("UTF-8")));
        projectHandler.init(core, new PropertiesConfiguration(new Properties()), new Project(location, params),
                projectUid);

        AbstractFilesRequestHandler filesRequest = projectHandler.handleFilesRequest(lastCheckpoint);
        IDisposableIterator<ScmiFile> files = filesRequest.createFileIterator();
        ScmiFile listed = null;
        while (files.hasNext()) {
            ScmiFile file = files.next();
            System.out.println(file);
            // A removed file has nothing to download, so the first file listed with any other
            // action is kept.
            if (listed == null && file.getAction() != EventType.REMOVED) {
                listed = file;
            }
        }
        files.dispose();
        // Saving comes after the iterator is disposed, and the checkpoint is read only after
        // saving.
        filesRequest.saveCheckpoint();
        String checkpoint = filesRequest.getCheckpoint();
        filesRequest.dispose();
        System.out.println("Checkpoint: " + checkpoint);

        // Asked with the checkpoint just saved, the history gives the change sets of this files
        // request.
        IDisposableIterator<IScmiChangeSet> changeSets = projectHandler.handleHistoryRequest(checkpoint)
                .createChangeSetIterator();
        while (changeSets.hasNext()) {
            IScmiChangeSet changeSet = changeSets.next();
            System.out.println("Change set " + changeSet.getId() + " by " + changeSet.getAuthor() + ": "
                    + changeSet.getComment() + " " + changeSet.getFiles().size() + " files");
        }

        if (listed != null) {
            IDownloadHandler downloadHandler = application.getDefaultDownloadHandler().newInstance();
            downloadHandler.init(projectHandler);
            InputStream inputStream = downloadHandler.download(listed.getPath(), listed.getRevision());
            int size = 0;
            // Counts the bytes by reading one at a time until the end of the stream.
            while (inputStream.read() != -1) {
                size++;
            }
            inputStream.close();
            System.out.println("Downloaded " + listed.getPath() + ": " + size + " bytes");
        }
        projectHandler.dispose();

        // Called with server and null.
        IProjectIteratorHandler<?> projects = new MavenProjectDefinitionsHandler().handleProjectsRequest("server",
                null);
        while (projects.hasNext()) {
            System.out.println("Maven project: " + projects.next());
        }
    }
}
