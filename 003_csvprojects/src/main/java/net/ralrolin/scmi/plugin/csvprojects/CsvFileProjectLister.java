package net.ralrolin.scmi.plugin.csvprojects;

import au.com.bytecode.opencsv.CSVReader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ralrolin.scmi.IConfiguration;
import net.ralrolin.scmi.IScmiCore;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.projectsrequest.ArrayProjectIteratorHandler;
import net.ralrolin.scmi.protocol.Boost;
import net.ralrolin.scmi.protocol.Connection;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.protocol.ProjectDefinition;
import net.ralrolin.scmi.protocol.UpdateCycle;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;

/**
 * Reads a CSV file containing project information.
 */
public class CsvFileProjectLister extends ArrayProjectIteratorHandler {
    /**
     * Property name (relative to this plugin) for the property that refers to the CSV file path.
     */
    public static final String SCMI_CSV_PROJECTLIST_FILEPATH_RAW = "projectdefinitions.filepath";
    /**
     * Full property name of property that refers to the CSV file path.
     */
    public static final String SCMI_CSV_PROJECTLIST_FILEPATH = CsvProjectsPlugin.ID + "." + SCMI_CSV_PROJECTLIST_FILEPATH_RAW;
    private static final Logger LOGGER = Logger.getLogger(CsvFileProjectLister.class);
    /**
     * Rows must have exactly this many columns, indices 0 to 13 as listed in the layout below; any
     * other count skips the row.
     */
    private static final int NUM_FIELDS = 14;

    /**
     * If the property is unset, new File(null) throws NullPointerException rather than reporting a
     * missing setting.
     */
    static File getCsvFile(IConfiguration configuration) {
        return new File(configuration.getProperty(SCMI_CSV_PROJECTLIST_FILEPATH));
    }

    @Override
    public void init(IScmiCore core, String serverUid, String lastProjectsCheckpoint) throws Exception {
        // Base initialisation comes first, because readProjects then uses getConfiguration() and
        // getCore().
        super.init(core, serverUid, lastProjectsCheckpoint);
        setProjects(readProjects());
    }

    private List<ProjectDefinition> readProjects() {
        List<ProjectDefinition> definitions = new ArrayList<ProjectDefinition>();
        Set<String> projectKeys = new HashSet<String>();
        Set<String> projectNames = new HashSet<String>();
        CSVReader reader = null;

        try {
            reader = new CSVReader(new FileReader(getCsvFile(getConfiguration())));
            String[] fields;
            // Counts CSV records, not physical lines, so a quoted field spanning lines throws it
            // off; every branch increments it before continuing.
            int lineNum = 1;
            // Format of CSV file is:
            // 0: connection location
            // 1: connection params
            // 2: project name
            // 3: project key
            // 4: full description
            // 5: license
            // 6: boost
            // 7: update cycle
            // 8: owner
            // 9: homepage
            // 10: docs
            // 11: knowledge base
            // 12: bug database
            // 13: alias
            while ((fields = reader.readNext()) != null) {
                if (fields.length != NUM_FIELDS) {
                    LOGGER.warn("line:" + lineNum + " Invalid number of fields (expected " + NUM_FIELDS + " but got "
                            + fields.length + ")");
                    lineNum++;
                    continue;
                }

                String location = fields[0].trim();

                if (location == null || location.equals("")) {
                    LOGGER.warn("line:" + lineNum + " Required path field is missing - skipping entry: "
                            + Arrays.toString(fields));
                    lineNum++;
                    continue;
                }
                // A name is reserved here, before the key check, so a row later dropped as a
                // duplicate key still uses up its name.
                String name = createUniqueName(location, fields[2].trim(), projectNames);

                if (name == null) {
                    LOGGER.warn("line:" + lineNum + " Unable to generate a unique name - skipping entry: "
                            + Arrays.toString(fields));
                    lineNum++;
                    continue;
                }
                String key = fields[3].trim();

                if (key == null || key.equals("")) {
                    // A blank key falls back to the MD5 of the trimmed location, so two rows with
                    // the same location and no key collide below.
                    key = ScmiUtil.createMd5(new ByteArrayInputStream(location.getBytes())).toString();
                }

                // Keys are unique within the file; the first row with a given key wins and later
                // ones are dropped.
                if (!projectKeys.contains(key)) {
                    projectKeys.add(key);
                    definitions.add(createProjectDefinition(fields, name, key));
                } else {
                    // Logs the raw column, which is blank when the key was derived from the
                    // location.
                    LOGGER.error("line:" + lineNum + " Duplicate project key found - skipping entry: " + fields[3]);
                }
                lineNum++;
            }

        } catch (FileNotFoundException e) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Unable to find CSV project list file '"
                    + getCsvFile(getConfiguration()).getPath() + "'. Ensure that " + SCMI_CSV_PROJECTLIST_FILEPATH_RAW
                    + " is set up in '" + getCore().getPlugin(CsvProjectsPlugin.ID).getPluginMetaData().getPropertyFileName() + "'.", e);
        } catch (IOException e) {
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to read csv file.", e);
        } finally {
            // The anonymous Closeable needs a final reference.
            final CSVReader readerToClose = reader;

            ScmiUtil.safeClose(new Closeable() {
                @Override
                public void close() throws IOException {
                    // null when the file could not be opened
                    if (readerToClose != null) {
                        readerToClose.close();
                    }
                }
            });
        }
        return definitions;
    }

    private ProjectDefinition createProjectDefinition(String[] fields, String name, String key) {
        ProjectDefinition def = new ProjectDefinition();
        // Format of CSV file is:
        // 0: connection location
        // 1: connection params
        // 2: project name
        // 3: project key
        // 4: full description
        // 5: license
        // 6: boost
        // 7: update cycle
        // 8: owner
        // 9: homepage
        // 10: docs
        // 11: knowledge base
        // 12: bug database
        // 13: alias
        Connection conn = new Connection();
        conn.setLocation(fields[0]);
        conn.setParams(fields[1]);
        // Location, params and alias are stored untrimmed, while name and key come from trimmed
        // values.
        conn.setAlias(fields[13]);
        def.getConnections().add(conn);
        def.setName(name);
        // The key becomes the project URI, which is why duplicates were rejected.
        def.setUri(key);

        if (fields[4] != null) {
            def.setFullDescription(fields[4]);
        }

        if (fields[5] != null) {
            def.setLicense(fields[5]);
        }

        // Empty boost or update-cycle columns fall back to NORMAL and DAILY.
        if (fields[6] != null && !fields[6].equals("")) {
            def.setBoost(Boost.fromValue(fields[6]));
        } else {
            def.setBoost(Boost.NORMAL);
        }

        if (fields[7] != null && !fields[7].equals("")) {
            def.setUpdateCycle(UpdateCycle.fromValue(fields[7]));
        } else {
            def.setUpdateCycle(UpdateCycle.DAILY);
        }

        if (fields[8] != null) {
            def.setOwner(fields[8]);
        }

        if (fields[9] != null) {
            def.setHomePageUrl(fields[9]);
        }

        if (fields[10] != null) {
            def.setDocumentationUrl(fields[10]);
        }

        if (fields[11] != null) {
            def.setKnowledgebaseUrl(fields[11]);
        }

        if (fields[12] != null) {
            def.setBugDatabaseUrl(fields[12]);
        }

        return def;
    }

    /**
     * Return unique project name based on supplied name or path.
     * 
     * @param path
     *            The connection path string.
     * @param name
     *            The raw name- may be unavailable if blank or there is a name collision.
     * @param usedNames
     *            set of names already used.
     * @return unique name or null if all candidate names are taken
     */
    private String createUniqueName(String path, String name, Set<String> usedNames) {
        // If a name is supplied and not yet used, use it:
        if (name == null || name.equals("") || usedNames.contains(name)) {
            // Derive candidate name from path:
            int index = path.lastIndexOf('/');

            if (index < 0) {
                index = 0;
            }
            // The segment keeps its leading '/': "svn/repos/foo" gives "/foo"; a path with no '/'
            // is used whole, and one ending in '/' gives "/".
            name = path.substring(index);
        } else {
            usedNames.add(name);
            return name;
        }

        // At this stage, 'name' is the last segment of the path, including its leading '/'.
        // We'll append an increasing suffix until the name truly is unique.
        for (int i = 2; i < 100; i++) {
            // The bare segment is never used; the first candidate is "/foo 2", and suffixes run 2
            // to 99.
            String candidate = name + ' ' + i;

            if (!usedNames.contains(candidate)) {
                usedNames.add(candidate);
                return candidate;
            }
        }
        // All 98 suffixed candidates are taken, so the caller skips the row.
        return null;
    }
}
