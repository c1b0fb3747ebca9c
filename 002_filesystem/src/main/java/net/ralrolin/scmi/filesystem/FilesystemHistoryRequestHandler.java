/*
 * Turns the change lists that SaveChangeSetIterator stored in the project state directory into
 * history: up to three change sets, for added, updated and removed files in that order, each dated
 * and identified by the last files checkpoint. Everything is returned in one batch.
 */
package net.ralrolin.scmi.filesystem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.ralrolin.scmi.DisposableArrayIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.historyrequest.AbstractHistoryRequestHandler;
import net.ralrolin.scmi.historyrequest.IScmiChangeSet;
import net.ralrolin.scmi.historyrequest.ScmiArrayChangeSet;
import net.ralrolin.scmi.protocol.EventType;

public class FilesystemHistoryRequestHandler extends AbstractHistoryRequestHandler {

    @Override
    public IDisposableIterator<IScmiChangeSet> createChangeSetIterator() {
        List<IScmiChangeSet> changeSets = new ArrayList<IScmiChangeSet>();
        
        List<ScmiFile> files = SaveChangeSetIterator.loadFiles(getProjectHandler().
                getProjectStateDirectory(), EventType.ADDED);
        // An empty list adds no change set, so a run without changes yields an empty iterator.
        if (!files.isEmpty()) {
            changeSets.add(createChangeSet(files, "added"));
        }
        
        files = SaveChangeSetIterator.loadFiles(getProjectHandler().getProjectStateDirectory(), 
                EventType.UPDATED);
        if (!files.isEmpty()) {
            changeSets.add(createChangeSet(files, "updated"));
        }
        
        files = SaveChangeSetIterator.loadFiles(getProjectHandler().getProjectStateDirectory(), 
                EventType.REMOVED);
        if (!files.isEmpty()) {
            changeSets.add(createChangeSet(files, "removed"));
        }
        
        return new DisposableArrayIterator<IScmiChangeSet>(changeSets);
    }

    private IScmiChangeSet createChangeSet(List<ScmiFile> files, String actionName) {
        ScmiArrayChangeSet scmiChangeSet = new ScmiArrayChangeSet();
        scmiChangeSet.setAuthor("Unknown author");
        scmiChangeSet.setComment("The following files were " + actionName + ".");
        // The date comes from parsing the last files checkpoint with the same UTC format that
        // produced it; if parsing fails the date stays unset.
        try {
            scmiChangeSet.setDate(FilesystemProjectHandler.getDateFormat().
                    parse(getLastFilesCheckpoint()));
        } catch (ParseException e) {
            
        }
        scmiChangeSet.setFiles(files);
        // With actionName "removed" the id is the last files checkpoint followed by "-removed", so
        // the sets of one run get distinct ids.
        scmiChangeSet.setId(getCheckpoint() + "-" + actionName);
        return scmiChangeSet;
    }
        

    @Override
    public String getCheckpoint() {
        // History is tied to the files run that wrote the change lists, not to the current time.
        return getLastFilesCheckpoint();
    }

    @Override
    public boolean isComplete() {
        // All history is in the single batch built above, so there is nothing further to fetch.
        return true;
    }
    
    @Override
    public FilesystemProjectHandler getProjectHandler() {
        return (FilesystemProjectHandler) super.getProjectHandler();
    }

}
