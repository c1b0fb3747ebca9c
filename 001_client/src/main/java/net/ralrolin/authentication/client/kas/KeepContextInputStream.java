/*
 * Pass-through stream that copies every byte it delivers into an in-memory buffer, so that after a
 * parse error getLines can return recent lines of the document. Nothing is dropped from the
 * buffer, so its size equals the bytes read so far.
 */
package net.ralrolin.authentication.client.kas;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class KeepContextInputStream extends InputStream {

	private InputStream _nestedInputStream;
	private ByteArrayOutputStream _data = new ByteArrayOutputStream();
	private int _maxColumnSize;

	public KeepContextInputStream(InputStream nestedInputStream, int maxColumnSize) {
		_nestedInputStream = nestedInputStream;
		_maxColumnSize = maxColumnSize;
	}

	public int read() throws IOException {
		int value = _nestedInputStream.read();
		if (value != -1) {
			_data.write(value);
		}
		return value;
	}

	/**
	 * InputStream.read(byte[]) routes here, so array reads are recorded too. End of stream (-1)
	 * and zero-length reads add nothing.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int numberOfBytes = _nestedInputStream.read(b, off, len);
		if (numberOfBytes > 0) {
			_data.write(b, off, numberOfBytes);
		}
		return numberOfBytes;
	}

	public void close() throws IOException {
		_data.close();
		_nestedInputStream.close();
	}

	/**
	 * Decodes the buffer with the platform default charset and counts lines from 0. It returns
	 * lines start through end inclusive, each cut to maxColumnSize characters, and lines not yet
	 * read are absent.
	 */
	public List<String> getLines(int start, int end) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_data.toByteArray())));
		try {
			List<String> lines = new ArrayList<String>();
			String line = reader.readLine();
			for (int number = 0; line != null && number <= end; number++, line = reader.readLine()) {
				if (number >= start) {
					if (line.length() > _maxColumnSize) {
						line = line.substring(0, _maxColumnSize);
					}
					lines.add(line);
				}
			}
			return lines;
		} catch (IOException e) {
			// Reading from an in-memory array does no real I/O, so the checked exception is only
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
