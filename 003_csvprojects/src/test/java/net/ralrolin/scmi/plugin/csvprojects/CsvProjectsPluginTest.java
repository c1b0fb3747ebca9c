/*
 * Tests the CSV projects plug-in end to end. A temporary CSV file is written and its path set
 * under CsvFileProjectLister's property. The plug-in is then loaded into a core, and the one
 * project source it registers is iterated. Each project definition is compared through its
 * toString text.
 */
package net.ralrolin.scmi.plugin.csvprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.ralrolin.scmi.PropertiesConfiguration;
import net.ralrolin.scmi.ScmiCore;
import net.ralrolin.scmi.plugin.PluginMetaData;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.util.ScmiUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvProjectsPluginTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Loads the plug-in as the host does, creates the project source it registered and returns each
     * project definition as text.
     */
    private List<String> projects(File csv) throws Exception {
        Properties properties = new Properties();
        properties.setProperty(CsvFileProjectLister.SCMI_CSV_PROJECTLIST_FILEPATH, csv.getPath());
        ScmiCore core = new ScmiCore(new PropertiesConfiguration(properties), _folder.getRoot());
        core.loadPlugin(new CsvProjectsPlugin(), new PluginMetaData(CsvProjectsPlugin.ID, "csv.properties"));
        // Loading the plug-in must register exactly one project source.
        assertEquals(1, core.getProjectSources().size());
        IProjectIteratorHandler<?> source = (IProjectIteratorHandler<?>) core.getProjectSources().get(0).newInstance();
        source.init(core, "server", null);
        List<String> projects = new ArrayList<String>();
        while (source.hasNext()) {
            projects.add(source.next().toString());
        }
        return projects;
    }

    private File csv(String... rows) throws Exception {
        File csv = _folder.newFile("projects.csv");
        // Rows are joined by newlines with one trailing newline. The file name is fixed and
        // TemporaryFolder.newFile refuses an existing file, so each test can call this only once.
        Files.write(csv.toPath(), (String.join("\n", rows) + "\n").getBytes("UTF-8"));
        return csv;
    }

    @Test
    public void rowsBecomeProjectDefinitions() throws Exception {
        // Fourteen columns in order: location, params, name, key (the uri), description, license,
        // boost, update cycle, owner, home page, documentation, knowledge base, bug database and
        // alias; boost and cycle end up as upper-case enum values.
        List<String> projects = projects(csv(
                "svn/alpha,p=1,Alpha,alpha-key,Alpha project,MIT,high,weekly,ann,http://home,http://docs,http://kb,http://bugs,al"));
        assertEquals(1, projects.size());
        assertEquals("ProjectDefinition[uri=alpha-key, name=Alpha, description=Alpha project, license=MIT, owner=ann, "
                + "homePage=http://home, documentation=http://docs, knowledgebase=http://kb, bugDatabase=http://bugs, "
                + "boost=HIGH, updateCycle=WEEKLY, connections=[Connection[location=svn/alpha, params=p=1, alias=al]], "
                + "aclGroups=[]]", projects.get(0));
    }

    @Test
    public void badRowsAndDuplicateKeysAreSkippedAndNamesStayUnique() throws Exception {
        List<String> projects = projects(csv(
                "svn/alpha,,Alpha,key,,,,,,,,,,",
                "too,few,fields",
                ",,NoPath,other,,,,,,,,,,",
                "svn/beta,,Beta,key,,,,,,,,,,",
                "svn/gamma,,Alpha,,,,,,,,,,,"));
        // Only two of the five rows survive: the row with too few fields, the row with an empty
        // location and the later row that reuses key are dropped.
        assertEquals(2, projects.size());
        assertTrue(projects.get(0), projects.get(0).startsWith("ProjectDefinition[uri=key, name=Alpha,"));
        // The last row has no key, so its uri is expected to be the MD5 of its location.
        String md5 = ScmiUtil.createMd5(new ByteArrayInputStream("svn/gamma".getBytes()));
        // a taken name falls back to the path's last segment; empty boost and cycle take defaults
        assertTrue(projects.get(1), projects.get(1).startsWith("ProjectDefinition[uri=" + md5 + ", name=/gamma 2,"));
        assertTrue(projects.get(1), projects.get(1).contains("boost=NORMAL, updateCycle=DAILY"));
    }

    @Test
    public void initFailsWhenTheCsvFileIsMissing() throws Exception {
        try {
            projects(new File(_folder.getRoot(), "missing.csv"));
            fail();
        } catch (IllegalStateException e) {
            // The message names the missing path and the properties name given in the plug-in
            // metadata.
            assertTrue(e.getMessage(), e.getMessage().contains("missing.csv' does not exist. Configure this in 'csv.properties'."));
        }
    }
}
