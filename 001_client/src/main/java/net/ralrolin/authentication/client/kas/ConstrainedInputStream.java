/*
 * Wraps a stream in a buffer and fails reads once the total bytes delivered pass a cap or the time
 * since construction passes a timeout. KasAuthenticator places it under the XML parser to bound
 * the size and duration of a response.
 */
package net.ralrolin.authentication.client.kas;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class ConstrainedInputStream extends InputStream {

	private long _bytesRead = 0;
	private InputStream _inputStream;
	private int _maximumNumberOfBytes;
	private long _timeout;
	private long _startTime;

	public ConstrainedInputStream(InputStream inputStream, int maximumNumberOfBytes, long timeout) {
		_inputStream = new BufferedInputStream(inputStream);
		_maximumNumberOfBytes = maximumNumberOfBytes;
		// The deadline clock starts when the stream is built, not at the first read.
		_startTime=System.currentTimeMillis();
		_timeout=timeout;
	}

	/**
	 * Runs after each array read: the byte cap is checked first (IOException), then the deadline
	 * (SocketTimeoutException). Example: with a cap of 5,242,880 and 5,242,870 bytes read, a
	 * 20-byte read brings the total to 5,242,890 and throws. The time is checked only on reads, so
	 * a blocked read is not cut short here.
	 */
	private void increaseBytes(int bytes) throws IOException {
		_bytesRead += bytes;
		if (_bytesRead > _maximumNumberOfBytes) {
			throw new IOException("The input stream exceeded the allowed maximum number of bytes of " + _maximumNumberOfBytes);
		}
		if (System.currentTimeMillis() > _startTime+_timeout) {
			throw new SocketTimeoutException();
		}
	}

	public int read() throws IOException {
		// Single-byte reads are counted before the read happens.
		increaseBytes(1);
		return _inputStream.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int bytesRead = _inputStream.read(b, off, len);
		increaseBytes(bytesRead);
		return bytesRead;
	}

	public int read(byte[] b) throws IOException {
		int bytesRead = _inputStream.read(b);
		increaseBytes(bytesRead);
		return bytesRead;
	}

	public void close() throws IOException {
		_inputStream.close();
	}
}
