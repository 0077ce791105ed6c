package in.quasafen.conversations.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes stream headers and stanzas to the socket. Stanzas are queued and written by a
 * background thread, so callers on the UI thread never touch the network. Each output stream
 * gets its own queue and thread; what was queued for an earlier stream is dropped.
 */
public class TagWriter {

	private static final String STREAM_END = "</stream:stream>";

	private OutputStreamWriter outputStream;
	private LinkedBlockingQueue<String> writeQueue = new LinkedBlockingQueue<String>();
	private Thread asyncStanzaWriter;

	public synchronized void setOutputStream(OutputStream out) throws IOException {
		if (out == null) {
			throw new IOException();
		}
		if (asyncStanzaWriter != null) {
			asyncStanzaWriter.interrupt();
		}
		final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		this.outputStream = writer;
		this.writeQueue = queue;
		asyncStanzaWriter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						String output = queue.take();
						synchronized (writer) {
							writer.write(output);
							writer.flush();
						}
						if (output.equals(STREAM_END)) {
							return;
						}
					}
				} catch (InterruptedException e) {
					// replaced or closed
				} catch (IOException e) {
					// socket gone; the reader notices
				}
			}
		}, "TagWriter");
		asyncStanzaWriter.setDaemon(true);
		asyncStanzaWriter.start();
	}

	/**
	 * The XML declaration that opens each stream, written at once.
	 */
	public void beginDocument() throws IOException {
		writeDirect("<?xml version='1.0'?>");
	}

	/**
	 * Writes at once, on the calling thread (used by the connection thread for stream headers
	 * and the log-in exchange).
	 */
	public void writeTag(Tag tag) throws IOException {
		writeDirect(tag.toString());
	}

	public void writeElementDirect(Element element) throws IOException {
		writeDirect(element.toString());
	}

	private void writeDirect(String data) throws IOException {
		OutputStreamWriter writer;
		synchronized (this) {
			writer = this.outputStream;
		}
		if (writer == null) {
			throw new IOException("output stream was null");
		}
		synchronized (writer) {
			writer.write(data);
			writer.flush();
		}
	}

	public synchronized void writeStanzaAsync(Element element) {
		writeQueue.add(element.toString());
	}

	/**
	 * Closes the stream after everything already queued has been written.
	 */
	public synchronized void finish() {
		if (outputStream != null) {
			writeQueue.add(STREAM_END);
		}
	}

	public synchronized void forceClose() {
		if (asyncStanzaWriter != null) {
			asyncStanzaWriter.interrupt();
		}
		this.outputStream = null;
	}
}
