/*
 * Wraps a source iterator of ScmiFile and hands each file on unchanged, while appending its path,
 * one per line in UTF-8, to the list file for its action in a working directory. loadFiles later
 * reads one of those lists back as ScmiFile objects. setSourceIterator must be called before
 * hasNextImpl, next or dispose, which otherwise throw IllegalStateException. The constructor opens
 * all three output files at once, so writing begins with the first call to next.
 */
package net.ralrolin.scmi.filesystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.ralrolin.scmi.AbstractInterruptibleIterator;
import net.ralrolin.scmi.IDisposableIterator;
import net.ralrolin.scmi.ScmiFile;
import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.EventType;
import net.ralrolin.scmi.util.ScmiUtil;

/**
 * That iterator writes down the paths of changed files to different text files in some working directory.<br/>
 * Particularly,<br/>
 * 1. Files have been updated - "updated-files.txt"<br/>
 * 2. Files have been added - "added-files.txt"<br/>
 * 3. Files have been removed - "deleted-files.txt"<br/>
 *
 * It records up to MAX_NUMBER_FILES paths per change type.
 */
public class SaveChangeSetIterator extends AbstractInterruptibleIterator<ScmiFile>
{
	static final String DELETED_FILES = "deleted-files.txt";
	static final String UPDATED_FILES = "updated-files.txt";
	static final String ADDED_FILES = "added-files.txt";
	public static final int MAX_NUMBER_FILES = 100;

	private IDisposableIterator<ScmiFile> _iterator;
	private File _workingDirectory;
	private OutputStream _updatedFiles;
	private OutputStream _addedFiles;
	private OutputStream _deletedFiles;
	/**
	 * Per-action counts of paths written; each stops at MAX_NUMBER_FILES, after which paths of
	 * that action are no longer recorded, though the files are still returned.
	 */
	private int _addedFilesCount = 0, _updatedFilesCount = 0, _removedFilesCount = 0;

	public SaveChangeSetIterator(File workingDirectory)
	{
		_workingDirectory = workingDirectory;
		// The directory must exist before the streams are opened; the result of mkdirs is not
		// checked, so a failure surfaces as FileNotFoundException below, rethrown unchecked.
		workingDirectory.mkdirs();
		try
		{
			// A FileOutputStream opened this way truncates the file, so each run replaces the
			// lists left by an earlier run in the same directory.
			_addedFiles = new FileOutputStream(new File(workingDirectory, ADDED_FILES));
			_updatedFiles = new FileOutputStream(new File(workingDirectory, UPDATED_FILES));
			_deletedFiles = new FileOutputStream(new File(workingDirectory, DELETED_FILES));
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void setSourceIterator(IDisposableIterator<ScmiFile> iterator)
	{
		_iterator = iterator;
	}

	public boolean hasNextImpl() throws ScmiException
	{
		if (_iterator == null)
		{
			throw new IllegalStateException("Source iterator has not been set (call setSourceIterator() first).");
		}
		final boolean hasNext = _iterator.hasNext();
		// The streams are closed when the source reports no more files, or else at dispose.
		// Nulling them keeps repeated hasNext calls from closing them twice.
		if (!hasNext)
		{
			if (_updatedFiles != null)
			{
				ScmiUtil.safeClose(_updatedFiles);
				_updatedFiles = null;
			}
			if (_addedFiles != null)
			{
				ScmiUtil.safeClose(_addedFiles);
				_addedFiles = null;
			}
			if (_deletedFiles != null)
			{
				ScmiUtil.safeClose(_deletedFiles);
				_deletedFiles = null;
			}
		}
		return hasNext;
	}

	@Override
	public ScmiFile next() throws ScmiException
	{
		if (_iterator == null)
		{
			throw new IllegalStateException("Source iterator has not been set (call setSourceIterator() first).");
		}
		ScmiFile next = _iterator.next();
		try
		{
			// Actions other than these three write nothing. Example: 150 ADDED files give 100
			// lines in added-files.txt, yet next still returns all 150.
			switch (next.getAction())
			{
				case UPDATED:
					if (_updatedFilesCount < MAX_NUMBER_FILES)
					{
						// The count rises before the write, so a write that throws still uses up
						// one of the slots; the IOException is then dropped and the file is
						// returned anyway.
						_updatedFilesCount++;
						_updatedFiles.write((next.getPath() + "\n").getBytes("UTF-8"));
					}
					break;
				case ADDED:
					if (_addedFilesCount < MAX_NUMBER_FILES)
					{
						_addedFilesCount++;
						_addedFiles.write((next.getPath() + "\n").getBytes("UTF-8"));
					}
					break;
				case REMOVED:
					if (_removedFilesCount < MAX_NUMBER_FILES)
					{
						_removedFilesCount++;
						_deletedFiles.write((next.getPath() + "\n").getBytes("UTF-8"));
					}
					break;
			}
		}
		catch (IOException e)
		{
			// Ignore
		}
		return next;
	}

	public void dispose()
	{
		if (_iterator == null)
		{
			throw new IllegalStateException("Source iterator has not been set (call setSourceIterator() first).");
		}
		// The source is disposed first, then the streams are closed.
		ScmiUtil.safeDispose(_iterator);
		ScmiUtil.safeClose(_updatedFiles);
		ScmiUtil.safeClose(_addedFiles);
		ScmiUtil.safeClose(_deletedFiles);
	}

	/**
	 * Each line becomes a ScmiFile with the given action, the line as its path and an empty string
	 * as the third argument. If the file is missing or reading fails, the lines read so far are
	 * returned, which may be an empty list.
	 */
	public static List<ScmiFile> loadFiles(File workingDirectory, EventType eventType)
	{
		final List<ScmiFile> files = new ArrayList<ScmiFile>();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
					getFile(workingDirectory, eventType)), "UTF-8"));
			try
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					files.add(new ScmiFile(eventType, line, ""));
				}
			}
			finally
			{
				ScmiUtil.safeClose(reader);
			}
		}
		catch (IOException e)
		{
			// Ignore.
		}
		return files;
	}

	/**
	 * The file names match those the constructor creates; any other action throws
	 * IllegalArgumentException, which loadFiles does not catch.
	 */
	private static File getFile(File workingDirectory, EventType eventType)
	{
		switch (eventType)
		{
			case ADDED:
				return new File(workingDirectory, ADDED_FILES);
			case UPDATED:
				return new File(workingDirectory, UPDATED_FILES);
			case REMOVED:
				return new File(workingDirectory, DELETED_FILES);
			default:
				throw new IllegalArgumentException("Unsupported event type " + eventType);
		}
	}
}
