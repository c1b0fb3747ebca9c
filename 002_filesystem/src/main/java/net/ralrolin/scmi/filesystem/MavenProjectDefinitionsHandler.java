/*
 * Builds project definitions by scanning a fixed root directory for Maven pom.xml files.
 * addProjects recurses through subdirectories and turns each directory holding a pom.xml into one
 * definition, with one shared name set per listing so names come out unique.
 * createProjectDefinition parses the pom with dom4j and takes name, bug database, home page and
 * license from it, plus a connection to the given path. The whole list is handed back at once
 * through ArrayProjectIteratorHandler.
 */
package net.ralrolin.scmi.filesystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.projectsrequest.ArrayProjectIteratorHandler;
import net.ralrolin.scmi.projectsrequest.DefaultProjectDefinitionsHandler;
import net.ralrolin.scmi.projectsrequest.IProjectIteratorHandler;
import net.ralrolin.scmi.protocol.AclGroup;
import net.ralrolin.scmi.protocol.Boost;
import net.ralrolin.scmi.protocol.Connection;
import net.ralrolin.scmi.protocol.ProjectDefinition;
import net.ralrolin.scmi.protocol.UpdateCycle;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MavenProjectDefinitionsHandler extends DefaultProjectDefinitionsHandler {

    private static final Logger logger = Logger.getLogger(MavenProjectDefinitionsHandler.class);
    
    /**
     * Each listing starts its scan here; if this is not a directory the listing is empty.
     */
    private static final File ROOT = new File("/Users/example/Documents/projects");
    
    @Override
    protected IProjectIteratorHandler<? extends ProjectDefinition> createProjectIteratorHandler(String serverUid, 
            String lastProjectsCheckpoint) throws ScmiException {
        List<ProjectDefinition> projectDefinitions = new ArrayList<ProjectDefinition>();
        // A fresh name set per listing means numbering restarts each time projects are requested.
        addProjects(ROOT, projectDefinitions, new HashSet<String>());
        return new ArrayProjectIteratorHandler(projectDefinitions);
    }
    
    private void addProjects(File path, List<ProjectDefinition> projectDefinitions, Set<String> existingNames) {
        // Plain files and missing paths end the recursion.
        if (!path.isDirectory()) {
            return;
        }
        
        File pomFile = new File(path, "pom.xml");
        if (pomFile.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(pomFile);
                // The pom's own path, not its directory, becomes the project's URI source,
                // fallback name and connection location.
                projectDefinitions.add(createProjectDefinition(inputStream, pomFile.getPath(), existingNames));
            } catch (Throwable e) {
                logger.error("Could not create project definition from " + pomFile.getPath(), e);
            } finally {
                ScmiUtil.safeClose(inputStream);
            }
            // A directory with a pom.xml counts as one project, so its subdirectories, such as
            // Maven modules, are not scanned.
            return;
        }
        
        // The platform does not fix the order of listFiles, so which duplicate gets a numeric
        // suffix can differ between runs. A directory that can't be read lists as null and is
        // skipped.
        File[] files = path.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addProjects(file, projectDefinitions, existingNames);
            }
        }
    }

    public ProjectDefinition createProjectDefinition(InputStream pomFile, String path, Set<String> existingNames) 
            throws FileNotFoundException, DocumentException, IOException {
        SAXReader reader = new SAXReader();
        // Never resolve external entities or DTDs
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document = reader.read(pomFile);
        
        ProjectDefinition projectDefinition = new ProjectDefinition();
        // The URI is the MD5 of the path's bytes in the platform default charset, so the same path
        // gives the same URI on every run.
        projectDefinition.setUri(ScmiUtil.createMd5(new ByteArrayInputStream(path.getBytes())).
                toString());
        Element node = (Element) document.selectSingleNode( "/project" );
        // dom4j's element returns the first direct child with that name, so same-named elements
        // nested deeper are ignored.
        Node nameNode = node.element("name");
        if (nameNode != null) {
            projectDefinition.setName(createUniqueName(nameNode.getText(), existingNames));
        } else {
            // Without a name element the path becomes the name, made unique the same way.
            projectDefinition.setName(createUniqueName(path, existingNames));
        }
        Element issueNode = node.element("issueManagement");
        if (issueNode != null) {
            issueNode = issueNode.element("url");
            if (issueNode != null) {
                projectDefinition.setBugDatabaseUrl(issueNode.getText());
            }
        }
        Element urlNode = node.element("url");
        if (urlNode != null) {
            projectDefinition.setHomePageUrl(urlNode.getText());
        }
        Element licenseNode = node.element("licenses");
        if (licenseNode != null) {
            // Only the first license listed is taken.
            licenseNode = licenseNode.element("license");
            if (licenseNode != null) {
                licenseNode = licenseNode.element("name");
                if (licenseNode != null) {
                    projectDefinition.setLicense(licenseNode.getText());
                }
            }
        }
        projectDefinition.setFullDescription("description");
        Connection connection = new Connection();
        connection.setLocation(path);
        connection.setParams("");
        projectDefinition.getConnections().add(connection);
        projectDefinition.getAclGroups().add(new AclGroup("test"));
        projectDefinition.setBoost(Boost.HIGH);
        projectDefinition.setUpdateCycle(UpdateCycle.DAILY);
        return projectDefinition;
    }

    /**
     * The first "Core" stays "Core", the next becomes "Core 2", the third "Core 3"; if a project
     * was already named "Core 2", a second "Core" skips to "Core 3".
     */
    private String createUniqueName(String name, Set<String> existingNames) {
        if (!existingNames.contains(name)) {
            existingNames.add(name);
            return name;
        }
        int number = 2;
        while (true) {
            String nameToCheck = name + " " + number;
            if (!existingNames.contains(nameToCheck)) {
                existingNames.add(nameToCheck);
                return nameToCheck;
            }
            number++;
        }
    }
}
