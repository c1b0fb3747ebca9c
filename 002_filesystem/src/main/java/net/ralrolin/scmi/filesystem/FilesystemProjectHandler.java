/*
 * Sets up a filesystem project and hands out the objects that read it. init copies the project's
 * URL-encoded parameters into the configuration, then prepares the location: an http: URL is
 * downloaded to a local file, and a .tar or .tar.gz file is expanded into a directory, with the
 * project location rewritten after each step. On first use the prepared location decides whether
 * files are read through a zip provider or FilesystemFileProvider, and that one provider serves
 * both the files request handler and downloads. A thread-local date format gives every checkpoint
 * the same UTC text.
 */
package net.ralrolin.scmi.filesystem;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import net.ralrolin.scmi.AbstractProjectHandler;
import net.ralrolin.scmi.IProjectConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.filesrequest.FilesystemFileProvider;
import net.ralrolin.scmi.filesrequest.IFileProvider;
import net.ralrolin.scmi.filesrequest.ZipFileProvider;
import net.ralrolin.scmi.historyrequest.IHistoryRequestHandler;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.Project;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.lf5.util.StreamUtils;

/**
 * The ProjectHandler receives all the information that is specific to a certain project.
 */
public class FilesystemProjectHandler extends AbstractProjectHandler {
    
    /**
     * When "true", downloads go to the project state directory under the fixed name http-download
     * plus extension instead of a new temp file; it can be set through the project parameters,
     * which are copied into the configuration before the download.
     */
    public static final String PROP_DOWNLOAD_HTTP_RESOURCES_TO_STATE_DIR =
        "downloadHttpResourcesToStateDir";
    
    /**
     * Five minutes for reads and two minutes to connect, in milliseconds.
     */
    private static final int FILE_DOWNLOAD_SOCKET_TIMEOUT_MS = 5 * 60 * 1000;
    private static final int FILE_DOWNLOAD_CONNECT_TIMEOUT_MS = 2 * 60 * 1000;
    
    private static final Logger LOGGER = Logger.getLogger(FilesystemProjectHandler.class);
    
    /**
     * Archive extensions accepted besides whatever ZipFileProvider handles; prepareLocation
     * expands both tar forms.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<String>(Arrays.asList(
            new String[] {".tar", ".tar.gz"}));
    
    /**
     * Created lazily from the prepared location by getFileProvider and released by dispose.
     */
    private IFileProvider _fileProvider;
    
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the text is
     * year-month-day, a literal T, then hours, minutes, seconds and milliseconds, in UTC.
     */
    private static ThreadLocal<DateFormat> _dateFormat = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat;
        }
    };
    
    @Override
    protected FilesystemFileRequestHandler createFilesRequestHandler() throws ScmiException {
        try {
            return new FilesystemFileRequestHandler(getProjectConfiguration(), getFileProvider());
        } catch (FileNotFoundException e) {
            // Failing to open the location surfaces as an internal error carrying the original
            // message.
            throw new ScmiException(ErrorType.INTERNAL_ERROR, e.getMessage(), e);
        }
    }

    @Override
    protected IHistoryRequestHandler createHistoryRequestHandler() {
        return new FilesystemHistoryRequestHandler();
    }

    @Override
    public void init(IScmiCore scmiCore, IProjectConfiguration configuration, Project project, 
            String projectUid) throws Exception {
        super.init(scmiCore, configuration, project, projectUid);
        
        // Parameters take a query-string form: "a=1&b=x%20y" sets a to "1" and b to "x y"; empty
        // segments, as from "&&", are skipped.
        String userParamsList = project.getParams();
        if (userParamsList != null) {
            LOGGER.debug("Processing params: " + userParamsList);
            String[] userParams = userParamsList.split("&");
            for (String param : userParams) {
                param = param.trim();
                if (param.length() == 0) {
                    continue;
                }
                String[] pieces = param.split("=");
                // A segment without exactly one "=" with text on both sides, such as "a", "a=" or
                // "a=b=c", rejects the whole configuration.
                if (pieces.length != 2) {
                    throw new ScmiException(ErrorType.INVALID_CONFIGURATION, 
                            "Invalid parameter specified: " + param);
                }
                String key = URLDecoder.decode(pieces[0], "UTF-8");
                String value = URLDecoder.decode(pieces[1], "UTF-8");
                // Values override configuration properties of the same key before prepareLocation
                // runs, so they can steer the download below.
                configuration.setProperty(key, value);
            }
        }
        prepareLocation(project);
        // The check runs on the prepared location, after any download or expansion has replaced
        // the original value.
        if (getProject().getLocation().equals("")) {
            throw new ScmiException(ErrorType.INVALID_CONFIGURATION, 
                    "No location has been configured in the project settings.");
        }
        
        
    }
    
    private void prepareLocation(Project project) throws ScmiException {
        //Check if the file has to be downloaded.
        if (project.getLocation().startsWith("http:")) {
            URL url;
            try {
                url = new URL(project.getLocation());
                LOGGER.info("Downloading " + project.getLocation());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(FILE_DOWNLOAD_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(FILE_DOWNLOAD_SOCKET_TIMEOUT_MS);
                try {
                    
                    // A non-200 status raises IllegalArgumentException, which the IOException
                    // handlers below do not catch, so it leaves init as it is.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalArgumentException("The file " + project.getLocation() 
                                + " could not be downloaded. The server returned with status code "
                                + connection.getResponseCode() + "- " 
                                + connection.getResponseMessage());
                    }
                
                    String contentType = connection.getContentType();
                    // The URL path is tried first and the content type is the fallback; see
                    // createExtension.
                    String extension = createExtension(url, contentType);
                    if (extension == null) {
                        throw new IllegalArgumentException(
                                "Unknown file extension when downloading file " + project.getLocation()
                                + " with content type '" + contentType + "'.");
                    }
                    // Only extensions a later step can read pass: the tar forms expanded below or
                    // what ZipFileProvider handles.
                    if (!isSupportedExtension(extension)) {
                        throw new IllegalArgumentException(
                                "Unsupported extension '" + extension + "' when downloading file " 
                                + project.getLocation() + " with content type '" + contentType + "'.");
                    }
                    
                    //Download the file.
                    File targetFile;
                    if (getProjectConfiguration().getProperty(
                            PROP_DOWNLOAD_HTTP_RESOURCES_TO_STATE_DIR, "false").equals("true")) {
                        // The fixed name means each init overwrites this project's previous
                        // download.
                        targetFile = new File(getProjectStateDirectory(), "http-download" + extension);
                    } else {
                        targetFile = File.createTempFile("http-download-", extension, 
                                getProjectTempDirectory());
                    }
                    // The state or temp directory may not exist yet.
                    targetFile.getParentFile().mkdirs();
                    
                    LOGGER.info("Downloading file from " + project.getLocation() + " to " 
                            + targetFile.getPath());
                    
                    InputStream inputStream = connection.getInputStream();
                    FileOutputStream outputStream = new FileOutputStream(targetFile);
                    try {
                        StreamUtils.copy(inputStream, outputStream);
                    } finally {
                        ScmiUtil.safeClose(outputStream);
                        ScmiUtil.safeClose(inputStream);
                    }
                    // Rewriting the location lets the tar step below and createFileProvider see
                    // the local copy; a download saved as .tar.gz is expanded next.
                    project.setLocation(targetFile.getPath());
                } finally {
                    // Disconnect runs on every way out of the request, including the exceptions
                    // above.
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Invalid url "
                        + project.getLocation(), e);
            } catch (IOException e) {
                throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Could not connect to "
                        + project.getLocation(), e);
            }
        }
        
        //Check if we have to expand a tarball
        if (project.getLocation().endsWith(".tar.gz") || project.getLocation().endsWith(".tar")) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(project.getLocation());
                File targetDirectory = new File(getProjectTempDirectory(), "untar");
                LOGGER.info("Expanding " + project.getLocation() + " to " + targetDirectory.getPath());
                // A ".tar.gz" location is decompressed while reading; a plain ".tar" is read
                // directly.
                if (project.getLocation().endsWith(".gz")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                // The canonical target path is the base for the containment check on each entry.
                String targetPath = targetDirectory.getCanonicalPath();
                TarInputStream tarInputStream = new TarInputStream(inputStream);
                for (TarEntry entry = tarInputStream.getNextEntry(); 
                        entry != null; 
                        entry = tarInputStream.getNextEntry()) {
                    String filename = entry.getName();
                    File outputFile = new File(targetDirectory, filename);
                    // Skip entries that would end up outside of the target directory
                    String outputPath = outputFile.getCanonicalPath();
                    if (!outputPath.equals(targetPath) && !outputPath.startsWith(targetPath + File.separator)) {
                        LOGGER.warn("Skipping tar entry outside of the target directory: " + filename);
                        continue;
                    }
                    if (entry.isDirectory()) {
                        outputFile.mkdirs();
                    } else {
                        // Parent directories are created for files whose directory entry came
                        // later or is absent.
                        outputFile.getParentFile().mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(outputFile);
                        try {
                            tarInputStream.copyEntryContents(outputStream);
                        } finally {
                            outputStream.close();
                        }
                    }
                    // Each extracted file and directory keeps the modification time stored in the
                    // archive.
                    outputFile.setLastModified(entry.getModTime().getTime());
                }
                tarInputStream.close();
                // From here on the project points to the expanded directory instead of the
                // archive.
                project.setLocation(targetDirectory.getPath());
            } catch (IOException e) {
                throw new ScmiException(ErrorType.SCM_CONNECTION_ERROR, "Could not extract " 
                        + project.getLocation(), e);
            } finally {
                // Also runs on failure; after the gzip wrap this is the gzip stream, whose close
                // also closes the file beneath it.
                ScmiUtil.safeClose(inputStream);
            }
        }
        
    }

    /**
     * A URL path "/download" gives no extension, so content type "application/x-tar" yields
     * ".tar"; an unsupported URL extension with an unknown or missing content type yields null.
     */
    public static String createExtension(URL url, String contentType) {
        String extension = urlToExtension(url);
        if (extension == null || !isSupportedExtension(extension)) {
            extension = contentTypeToExtension(contentType);
        }
        return extension;
    }

    public static boolean isSupportedExtension(String extension) {
        return (SUPPORTED_EXTENSIONS.contains(extension) || ZipFileProvider.canHandle(extension));
    }

    /**
     * ".tar.gz" is tested first because the general pattern only takes the text from the last dot,
     * which would give ".gz"; lowercasing makes "/A.ZIP" give ".zip", and a path without a dot
     * gives null.
     */
    public static String urlToExtension(URL url) {
        String file = url.getPath();
        if (file.toLowerCase().endsWith(".tar.gz")) {
            return ".tar.gz";
        }
        Pattern pattern = Pattern.compile(".*(\\.[^.]*)");
        Matcher matcher = pattern.matcher(file);
        if (matcher.matches()) {
            return matcher.group(1).toLowerCase();
        }
        return null;
    }

    /**
     * Content types compare ignoring case; "application/x-gzip" maps to ".gz", which is not one of
     * the tar forms in SUPPORTED_EXTENSIONS.
     */
    public static String contentTypeToExtension(String contentType) {
        if (contentType == null) {
            return null;
        }
        if (contentType.equalsIgnoreCase("application/zip")) {
            return ".zip";
        }
        if (contentType.equalsIgnoreCase("application/x-gzip")) {
            return ".gz";
        }
        if (contentType.equalsIgnoreCase("application/x-compressed")) {
            return ".tar.gz";
        }
        if (contentType.equalsIgnoreCase("application/gtar")) {
            return ".tar";
        }
        if (contentType.equalsIgnoreCase("application/x-tar")) {
            return ".tar";
        }
        return null;
    }

    public void dispose() {
        // Nulling the field means a later getFileProvider would build a new provider instead of
        // returning the released one.
        ScmiUtil.safeDispose(_fileProvider);
        _fileProvider = null;
        super.dispose();
    }

    public static DateFormat getDateFormat() {
        // Returns the calling thread's own instance, so callers need no locking.
        return _dateFormat.get();
    }

    public IFileProvider getFileProvider() throws FileNotFoundException {
        if (_fileProvider == null) {
            _fileProvider = createFileProvider();
        }
        return _fileProvider;
    }

    private IFileProvider createFileProvider() throws FileNotFoundException {
        String location = getProject().getLocation();
        // Locations ZipFileProvider can handle are read as archives; any other goes to
        // FilesystemFileProvider together with the project configuration.
        if (ZipFileProvider.canHandle(location)) {
            return new ZipFileProvider(new File(location));
        } 
        return new FilesystemFileProvider(getProjectConfiguration(), 
                new File(location));
    }

}
