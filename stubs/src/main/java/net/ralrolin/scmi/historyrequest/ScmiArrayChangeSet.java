/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * A change set that holds its files in a list.
 */
package net.ralrolin.scmi.historyrequest;

import java.util.Date;
import java.util.List;

import net.ralrolin.scmi.ScmiFile;

public class ScmiArrayChangeSet implements IScmiChangeSet {
    private String _id;
    private String _author;
    private String _comment;
    private Date _date;
    private List<ScmiFile> _files;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getAuthor() {
        return _author;
    }

    public void setAuthor(String author) {
        _author = author;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    public void setDate(Date date) {
        _date = date;
    }

    public List<ScmiFile> getFiles() {
        return _files;
    }

    public void setFiles(List<ScmiFile> files) {
        _files = files;
    }
}
