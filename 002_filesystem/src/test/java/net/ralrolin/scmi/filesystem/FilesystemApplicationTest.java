/*
 * Drives FilesystemApplication the way a host would. Each test builds a project handler over a
 * temporary source tree, an archive or an HTTP URL, then runs files, history and download requests
 * and checks the listed actions and paths. Before each test a two-file source (a.txt and
 * sub/b.txt) is created. Helpers build zip and tar archives with the same content and run one
 * files request to completion, handing its checkpoint back through a one-element array. Within a
 * test the checkpoint of one files request feeds the next, so the order of calls matters.
 */
package net.ralrolin.scmi.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.IProjectHandler;
import net.ralrolin.scmi.PropertiesConfiguration;
import net.ralrolin.scmi.ScmiCore;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.downloadrequest.IDownloadHandler;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.AbstractFilesRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.sun.net.httpserver.HttpServer;

public class FilesystemApplicationTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    private FilesystemApplication _application = new FilesystemApplication();
    private File _source;
    /**
     * Set by every init call to the configuration given to the handler, so a test can read which
     * properties the params string produced.
     */
    private PropertiesConfiguration _configuration;

    @Before
    public void createSource() throws Exception {
        _source = _folder.newFolder("source");
        write(new File(_source, "a.txt"), "alpha");
        write(new File(_source, "sub/b.txt"), "bravo");
    }

    private static void write(File file, String text) throws Exception {
        // Parent directories are made first so that nested paths such as sub/b.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private IProjectHandler init(String location, String params) throws Exception {
        // Each call makes a fresh core whose work directory is work under the temporary root; the
        // tar test looks for extracted files below it.
        ScmiCore core = new ScmiCore(new PropertiesConfiguration(new Properties()), new File(_folder.getRoot(), "work"));
        IProjectHandler projectHandler = _application.createProjectHandler();
        _configuration = new PropertiesConfiguration(new Properties());
        // Every project here uses the fixed uid project.
        projectHandler.init(core, _configuration, new Project(location, params), "project");
        return projectHandler;
    }

    /**
     * Runs a files request as the host does and returns its files as "ACTION path".
     */
    private static List<String> files(IProjectHandler projectHandler, String lastCheckpoint, String[] checkpoint)
            throws Exception {
        AbstractFilesRequestHandler request = projectHandler.handleFilesRequest(lastCheckpoint);
        IDisposableIterator<ScmiFile> iterator = request.createFileIterator();
        List<String> files = new ArrayList<String>();
        while (iterator.hasNext()) {
            ScmiFile file = iterator.next();
            files.add(file.getAction() + " " + file.getPath());
        }
        // Follows the host's order: dispose the iterator, save the checkpoint, read it, then
        // dispose the request.
        iterator.dispose();
        request.saveCheckpoint();
        // The checkpoint goes out through the array because the return value is already the file
        // list; callers pass checkpoint[0] as the next lastCheckpoint.
        checkpoint[0] = request.getCheckpoint();
        request.dispose();
        return files;
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list, so listings can be compared whatever order the
        // handler yields.
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Same two entries and contents as the source directory, so setup from the zip must list the
     * same files.
     */
    private File zip() throws Exception {
        File zip = new File(_folder.getRoot(), "source.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("a.txt"));
        out.write("alpha".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("sub/b.txt"));
        out.write("bravo".getBytes("UTF-8"));
        out.close();
        return zip;
    }

    /**
     * Each entry's content is its own name in UTF-8. With gzip set, the tar stream is written
     * through a GZIPOutputStream.
     */
    private File tar(String name, boolean gzip, String... entries) throws Exception {
        File tar = new File(_folder.getRoot(), name);
        OutputStream out = new FileOutputStream(tar);
        if (gzip) {
            out = new GZIPOutputStream(out);
        }
        TarOutputStream tarOut = new TarOutputStream(out);
        for (String entryName : entries) {
            byte[] bytes = entryName.getBytes("UTF-8");
            TarEntry entry = new TarEntry(entryName);
            // The size goes into the entry before putNextEntry writes the entry header.
            entry.setSize(bytes.length);
            tarOut.putNextEntry(entry);
            tarOut.write(bytes);
            tarOut.closeEntry();
        }
        tarOut.close();
        return tar;
    }

    @Test
    public void setupServesADirectoryZipTarTarGzAndHttpUrl() throws Exception {
        List<String> expected = sorted(java.util.Arrays.asList("ADDED a.txt", "ADDED sub/b.txt"));
        String[] checkpoint = new String[1];
        // A null lastCheckpoint makes every file come back as ADDED, for each kind of location.
        assertEquals(expected, sorted(files(init(_source.getPath(), null), null, checkpoint)));
        assertEquals(expected, sorted(files(init(zip().getPath(), null), null, checkpoint)));
        // params is given as an empty string here and as null elsewhere; both are accepted.
        assertEquals(expected, sorted(files(init(tar("s.tar", false, "a.txt", "sub/b.txt").getPath(), ""), null,
                checkpoint)));
        File tarGz = tar("s.tar.gz", true, "a.txt", "sub/b.txt");
        assertEquals(expected, sorted(files(init(tarGz.getPath(), null), null, checkpoint)));

        final byte[] body = Files.readAllBytes(tarGz.toPath());
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", exchange -> {
            // The path /get carries no file extension, so only this Content-Type header tells the
            // handler what kind of archive the body is.
            exchange.getResponseHeaders().add("Content-Type", "application/x-compressed");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get";
            assertEquals(expected, sorted(files(init(url, "downloadHttpResourcesToStateDir=true"), null, checkpoint)));
        } finally {
            // Stopping in finally with no delay frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void paramsBecomePropertiesAndBadParamsOrEmptyLocationFail() throws Exception {
        // Pairs are split on && with surrounding spaces dropped, and keys and values are
        // URL-decoded: a%20b=c%3Dd gives key "a b" with value "c=d".
        init(_source.getPath(), " a%20b=c%3Dd && x=y");
        assertEquals("c=d", _configuration.getProperty("a b"));
        assertEquals("y", _configuration.getProperty("x"));
        // A second = in a pair and an empty value are each rejected with INVALID_CONFIGURATION and
        // a message that quotes the params.
        for (String params : new String[] { "a=b=c", "a=" }) {
            try {
                init(_source.getPath(), params);
                fail(params);
            } catch (ScmiException e) {
                assertEquals(ErrorType.INVALID_CONFIGURATION, e.getErrorType());
                assertEquals("Invalid parameter specified: " + params, e.getMessage());
            }
        }
        try {
            // An empty location is rejected with the same error type.
            init("", null);
            fail();
        } catch (ScmiException e) {
            assertEquals(ErrorType.INVALID_CONFIGURATION, e.getErrorType());
        }
    }

    @Test
    public void filesRequestGivesAllFilesThenOnlyTheChangesSinceTheCheckpoint() throws Exception {
        IProjectHandler projectHandler = init(_source.getPath(), null);
        String[] checkpoint = new String[1];
        assertEquals(2, files(projectHandler, null, checkpoint).size());

        write(new File(_source, "c.txt"), "charlie");
        File b = new File(_source, "sub/b.txt");
        // Only the modification time of sub/b.txt is moved 5000 ms ahead, and that alone is enough
        // for it to be reported as UPDATED.
        b.setLastModified(b.lastModified() + 5000);
        new File(_source, "a.txt").delete();
        // Compared unsorted: added files come first, then updated, then removed.
        assertEquals(java.util.Arrays.asList("ADDED c.txt", "UPDATED sub/b.txt", "REMOVED a.txt"),
                files(projectHandler, checkpoint[0], checkpoint));
        // Passing the new checkpoint again with nothing changed yields no files.
        assertTrue(files(projectHandler, checkpoint[0], checkpoint).isEmpty());
        // without a checkpoint, everything is new again
        assertEquals(2, files(projectHandler, null, checkpoint).size());
    }

    @Test
    public void historyGivesTheChangeSetsOfTheLastFilesRequest() throws Exception {
        IProjectHandler projectHandler = init(_source.getPath(), null);
        String[] checkpoint = new String[1];
        files(projectHandler, null, checkpoint);
        write(new File(_source, "c.txt"), "charlie");
        new File(_source, "a.txt").delete();
        // The second files request sees one added and one removed file; its checkpoint is then
        // used for the history.
        files(projectHandler, checkpoint[0], checkpoint);

        IDisposableIterator<IScmiChangeSet> changeSets = projectHandler.handleHistoryRequest(checkpoint[0])
                .createChangeSetIterator();
        List<String> ids = new ArrayList<String>();
        while (changeSets.hasNext()) {
            IScmiChangeSet changeSet = changeSets.next();
            // Only the first file of each change set is read.
            ids.add(changeSet.getId() + " " + changeSet.getFiles().get(0).getPath());
        }
        // There is one change set per change, with an id made of the checkpoint plus -added or
        // -removed, listed added first.
        assertEquals(java.util.Arrays.asList(checkpoint[0] + "-added c.txt", checkpoint[0] + "-removed a.txt"), ids);
    }

    @Test
    public void downloadGivesAFilesBytesByNameAndRevision() throws Exception {
        IProjectHandler projectHandler = init(zip().getPath(), null);
        // The project handler returns its files request handler, whose iterator yields the listed
        // files; the first one here is a.txt, as its content shows.
        AbstractFilesRequestHandler request = projectHandler.handleFilesRequest(null);
        IDisposableIterator<ScmiFile> iterator = request.createFileIterator();
        ScmiFile file = iterator.next();
        // The download handler is created from the class the application names as default and must
        // be bound to the project handler before download.
        IDownloadHandler downloadHandler = _application.getDefaultDownloadHandler().newInstance();
        downloadHandler.init(projectHandler);
        InputStream in = downloadHandler.download(file.getPath(), file.getRevision());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int b = in.read(); b != -1; b = in.read()) {
            bytes.write(b);
        }
        assertEquals("alpha", bytes.toString("UTF-8"));
    }

    @Test
    public void tarEntriesOutsideTheTargetAreSkipped() throws Exception {
        // Each entry holds its own name as content; ../evil.txt points above the directory the
        // archive is unpacked into.
        File tar = tar("evil.tar", false, "../evil.txt", "ok.txt");
        String[] checkpoint = new String[1];
        // The climbing entry is not listed; only ok.txt comes back.
        assertEquals(java.util.Arrays.asList("ADDED ok.txt"), files(init(tar.getPath(), null), null, checkpoint));
        // Nor is it written into work/temp under the core's work directory.
        assertFalse(new File(_folder.getRoot(), "work/temp/evil.txt").exists());
    }

    @Test
    public void extensionComesFromTheUrlOrElseTheContentType() throws Exception {
        // A URL extension is matched without regard to case and returned in lower case, and
        // .tar.gz counts as one double extension.
        assertEquals(".tar.gz", FilesystemProjectHandler.createExtension(new URL("http://h/a/b.TAR.GZ"), null));
        // A known extension in the URL wins over the content type.
        assertEquals(".zip", FilesystemProjectHandler.createExtension(new URL("http://h/a/b.zip"), "application/gtar"));
        assertEquals(".tar", FilesystemProjectHandler.createExtension(new URL("http://h/get"), "application/x-tar"));
        // When b.txt gives no archive extension, the content type decides and yields .gz.
        assertEquals(".gz", FilesystemProjectHandler.createExtension(new URL("http://h/b.txt"), "application/x-gzip"));
        // null when neither the URL nor the content type is recognised.
        assertEquals(null, FilesystemProjectHandler.createExtension(new URL("http://h/get"), "text/html"));
        // .gz on its own is not supported as an archive, even though createExtension can return
        // it.
        assertFalse(FilesystemProjectHandler.isSupportedExtension(".gz"));
        assertTrue(FilesystemProjectHandler.isSupportedExtension(".zip"));
    }

    @Test
    public void mavenPomGivesAProjectWithAUniqueName() throws Exception {
        // A POM with a name, a url and one license; the url ends up as homePage.
        String pom = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><name>Core</name>"
                + "<url>http://core</url><licenses><license><name>MIT</name></license></licenses></project>";
        MavenProjectDefinitionsHandler handler = new MavenProjectDefinitionsHandler();
        HashSet<String> names = new HashSet<String>();
        String first = handler.createProjectDefinition(new ByteArrayInputStream(pom.getBytes("UTF-8")), "/a/pom.xml",
                names).toString();
        assertTrue(first, first.contains("name=Core,") && first.contains("license=MIT")
                && first.contains("homePage=http://core"));
        // The same names set is passed again, so a second POM with a name already taken becomes
        // Core 2.
        String second = handler.createProjectDefinition(new ByteArrayInputStream(pom.getBytes("UTF-8")), "/b/pom.xml",
                names).toString();
        assertTrue(second, second.contains("name=Core 2,"));
    }
}
