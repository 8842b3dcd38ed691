package com.dorlavan.pubsub.sdkperf.restcore.utils;

import com.dorlavan.pubsub.sdkperf.config.RuntimeProperties;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The REST server's small HTTP/1.1 server. init() binds the port; start() starts an acceptor that
 * hands each accepted connection, in turn, to one of the sub-threads. Each sub-thread serves all
 * its connections through one selector: it reads requests (bodies by Content-Length or chunked),
 * calls serve() and writes each response, header and body, with one write once the response's
 * delay has passed; the next request of a connection is answered only after that. Connections
 * stay open until the client closes them or sends "Connection: close". serve() is called for one
 * request at a time per server.
 */
public abstract class NanoHTTPD {

	private static final Log Trace = LogFactory.getLog(NanoHTTPD.class);

	/** Key in serve()'s parms of the request's decoded path, without query; never null. */
	public static final String QUERY_STRING_PARAMETER = "NanoHttpd.QUERY_STRING";

	private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] BLANK_LINE = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

	protected boolean _isReplying;
	protected final int _port;
	protected final RuntimeProperties _rp;

	private ServerSocketChannel _serverChannel;
	private final List<SubThread> _workers = new ArrayList<SubThread>();
	private List<Thread> _subThreads = new ArrayList<Thread>();
	private Thread _acceptor;
	private int _nextWorker;
	private volatile boolean _stopped;
	private final Set<SocketChannel> _channels = ConcurrentHashMap.newKeySet();

	public NanoHTTPD(int port, RuntimeProperties rp) {
		_port = port;
		_rp = rp;
		// A missing property yields false.
		_isReplying = Boolean.TRUE.equals(rp.getBooleanProperty("WANT_MSG_REFLECT"));
	}

	/**
	 * Answers one request. The headers have lower-case names; parms holds the path under
	 * QUERY_STRING_PARAMETER; postData holds the body in its first bodySize bytes.
	 */
	public abstract Response serve(Method method, Map<String, String> headers, Map<String, String> parms, byte[] postData, int bodySize);

	/**
	 * A new, not yet started, thread that will serve connections of this server.
	 */
	public Thread createSubThread() throws IOException {
		SubThread worker = new SubThread(Selector.open());
		_workers.add(worker);
		return new Thread(worker, "RestServer-" + _port + "-" + _workers.size());
	}

	public void setSubThreadList(List<Thread> threads) {
		_subThreads = threads;
	}

	public void init() throws Exception {
		_serverChannel = ServerSocketChannel.open();
		_serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		_serverChannel.bind(new InetSocketAddress(_port));
	}

	public void start() throws IOException {
		if (_acceptor != null) {
			throw new IOException("The REST server on port " + _port + " cannot be started again.");
		}
		_acceptor = new Thread(this::acceptConnections, "RestServer-" + _port + "-acceptor");
		for (Thread t : _subThreads) {
			t.start();
		}
		_acceptor.start();
	}

	/**
	 * Closes the port and every connection, and ends the threads.
	 */
	public void stop() {
		// Set first so that loops end and the errors caused by closing are not logged.
		_stopped = true;
		close(_serverChannel);
		for (SocketChannel channel : _channels) {
			close(channel);
		}
		for (SubThread worker : _workers) {
			// Wakes each select() so its loop sees _stopped.
			worker._selector.wakeup();
		}
		List<Thread> threads = new ArrayList<Thread>(_subThreads);
		threads.add(_acceptor);
		for (Thread t : threads) {
			try {
				if (t != null && t.isAlive()) {
					t.join(2000);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Selectors are closed only after their threads have been joined or timed out.
		for (SubThread worker : _workers) {
			close(worker._selector);
		}
	}

	private void acceptConnections() {
		while (!_stopped) {
			SocketChannel channel;
			try {
				channel = _serverChannel.accept();
			} catch (IOException e) {
				if (!_stopped) {
					Trace.warn("REST server on port " + _port + " stopped accepting: " + e.getMessage());
				}
				return;
			}
			// Tracked before it is configured, so that stop() closes it even if setup is still
			// running.
			_channels.add(channel);
			try {
				channel.configureBlocking(false);
				channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
				Connection conn = openConnection(channel);
				_workers.get(_nextWorker++ % _workers.size()).add(conn);
			} catch (Exception e) {
				Trace.warn("REST server on port " + _port + " dropped a connection: " + e);
				close(channel);
			}
		}
	}

	/**
	 * The connection of a newly accepted channel (non-blocking); the SSL server shakes hands here.
	 */
	protected Connection openConnection(SocketChannel channel) throws Exception {
		return new Connection(channel);
	}

	private void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		// For a selector or the server channel, this has no effect.
		_channels.remove(c);
	}

	public enum Method {
		GET, PUT, POST, DELETE, HEAD, OPTIONS, PATCH;

		static Method lookup(String name) {
			for (Method m : values()) {
				if (m.name().equals(name)) {
					return m;
				}
			}
			return null;
		}
	}

	/**
	 * A response: status, content type, body and the delay before it is written. Sending does not
	 * change it, so one Response may answer many requests.
	 */
	public static class Response {

		public interface IStatus {
			int getRequestStatus();

			/** The code and the reason, e.g. "200 OK". */
			String getDescription();
		}

		public enum Status implements IStatus {
			OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), UNAUTHORIZED(401, "Unauthorized"), INTERNAL_ERROR(500, "Internal Server Error");

			private final int _code;
			private final String _reason;

			Status(int code, String reason) {
				_code = code;
				_reason = reason;
			}

			public int getRequestStatus() {
				return _code;
			}

			public String getDescription() {
				return _code + " " + _reason;
			}
		}

		/** Any code, with its own reason. */
		public static class StatusSpecial implements IStatus {
			private final int _code;
			private final String _reason;

			public StatusSpecial(int requestStatus, String description) {
				_code = requestStatus;
				_reason = description;
			}

			public int getRequestStatus() {
				return _code;
			}

			public String getDescription() {
				return _code + " " + _reason;
			}
		}

		private final IStatus _status;
		private String _mimeType;
		private byte[] _data;
		private int _size;
		private int _delay;

		/** txt (UTF-8) is the body; null for none. */
		public Response(IStatus status, String mimeType, String txt) {
			_status = status;
			_mimeType = mimeType;
			// A null text gives an empty body, so Content-Length is 0.
			_data = txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8);
			_size = _data.length;
		}

		/** The first size bytes of data become the body, of the given type. */
		public void setBinaryAttachment(byte[] data, int size, String mimeType) {
			// The array is kept as given; later changes to it show in later responses.
			_data = data;
			_size = size;
			_mimeType = mimeType;
		}

		/** Milliseconds to wait before this response is written. */
		public void setResponseDelay(int delay) {
			_delay = delay;
		}

		public IStatus getStatus() {
			return _status;
		}

		public String getMimeType() {
			return _mimeType;
		}

		/** Status line, headers and body in one buffer; no body for HEAD, 1xx, 204 and 304. */
		byte[] toBytes(boolean head) {
			int code = _status.getRequestStatus();
			// Responses with 1xx, 204 and 304 carry neither Content-Length nor a body.
			boolean hasLength = code >= 200 && code != 204 && code != 304;
			StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(_status.getDescription()).append("\r\n");
			if (_mimeType != null) {
				sb.append("Content-Type: ").append(_mimeType).append("\r\n");
			}
			if (hasLength) {
				sb.append("Content-Length: ").append(_size).append("\r\n");
			}
			byte[] header = sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
			// HEAD still sends the Content-Length of the body it leaves out.
			int bodySize = hasLength && !head ? _size : 0;
			byte[] out = Arrays.copyOf(header, header.length + bodySize);
			System.arraycopy(_data, 0, out, header.length, bodySize);
			return out;
		}
	}

	/**
	 * One client connection: the bytes read and not yet parsed, and the response being written.
	 */
	protected class Connection {
		protected final SocketChannel _channel;
		private SelectionKey _key;
		private byte[] _in = new byte[8192];
		private int _inLen;
		private ByteBuffer _out;
		private long _due;
		private boolean _closeAfter;
		private int _chunkedEnd;

		protected Connection(SocketChannel channel) {
			_channel = channel;
		}

		/** Reads what has arrived, as plain bytes, into dst; -1 at the end of the stream. */
		protected int read(ByteBuffer dst) throws IOException {
			return _channel.read(dst);
		}

		/** The bytes to write for a response's bytes. */
		protected ByteBuffer encode(ByteBuffer plain) throws IOException {
			return plain;
		}

		private boolean readMore(ByteBuffer buf) throws IOException {
			buf.clear();
			int n = read(buf);
			buf.flip();
			int got = buf.remaining();
			if (_inLen + got > _in.length) {
				// Grows to at least double, or to exactly what is needed. For example, 8192 bytes
				// with 8000 held and 65536 read grows to 73536.
				_in = Arrays.copyOf(_in, Math.max(_in.length * 2, _inLen + got));
			}
			buf.get(_in, _inLen, got);
			_inLen += got;
			// At the end of the stream read() gives -1 and nothing is added; earlier bytes stay in
			// _in.
			return n >= 0;
		}

		/**
		 * The next complete request, served, as the bytes to write; null until one has arrived.
		 */
		private ByteBuffer nextResponse() throws IOException {
			int headerEnd = indexOf(BLANK_LINE, 0);
			if (headerEnd < 0) {
				return null;
			}
			// ISO-8859-1 maps each byte to one char, so string indices match byte indices.
			String[] lines = new String(_in, 0, headerEnd, StandardCharsets.ISO_8859_1).split("\r\n");
			String[] requestLine = lines[0].split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				// Lines without a colon, or starting with one, are ignored. A repeated header
				// keeps its last value.
				if (colon > 0) {
					headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
				}
			}
			// Skips the 4 bytes of the blank line.
			int pos = headerEnd + 4;
			byte[] body;
			Response response = null;
			String te = headers.get("transfer-encoding");
			try {
				if (requestLine.length < 2) {
					throw new IllegalArgumentException("bad request line");
				}
				// Chunked encoding wins over Content-Length when both are present.
				if (te != null && te.toLowerCase(Locale.US).contains("chunked")) {
					body = decodeChunked(pos);
					if (body == null) {
						return null;
					}
					pos = _chunkedEnd;
				} else {
					String cl = headers.get("content-length");
					// A non-numeric Content-Length throws NumberFormatException, an
					// IllegalArgumentException, so it becomes a 400 and the connection closes. A
					// negative one makes copyOfRange throw the same exception.
					int length = cl == null ? 0 : Integer.parseInt(cl);
					if (_inLen - pos < length) {
						return null;
					}
					body = Arrays.copyOfRange(_in, pos, pos + length);
					pos += length;
				}
			} catch (IllegalArgumentException e) {
				response = new Response(Response.Status.BAD_REQUEST, "text/plain", e.getMessage());
				body = null;
				_closeAfter = true;
			}
			// Unparsed bytes, such as a pipelined next request, move to the front of _in. On a 400
			// only the header is dropped.
			System.arraycopy(_in, pos, _in, 0, _inLen - pos);
			_inLen -= pos;
			_closeAfter |= "close".equalsIgnoreCase(headers.get("connection"));
			Method method = requestLine.length > 0 ? Method.lookup(requestLine[0]) : null;
			if (response == null) {
				// requestLine[1] exists here, because a line with fewer than two parts already
				// produced the 400. An unknown method reaches serve() as null.
				response = serveRequest(method, headers, requestLine[1], body);
			}
			// With a delay of 0 the response is due at once and is written in the same handle()
			// call.
			_due = System.currentTimeMillis() + response._delay;
			return encode(ByteBuffer.wrap(response.toBytes(method == Method.HEAD)));
		}

		private int indexOf(byte[] what, int from) {
			for (int i = from; i + what.length <= _inLen; i++) {
				if (Arrays.equals(_in, i, i + what.length, what, 0, what.length)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * The body of chunks from pos (size in hex, extensions after ';', data, CRLF; a 0 size
		 * and trailer lines up to a blank line end it); null while it has not all arrived. Sets
		 * _chunkedEnd to the index after it.
		 */
		private byte[] decodeChunked(int pos) {
			byte[] body = new byte[0];
			while (true) {
				int eol = indexOf(CRLF, pos);
				if (eol < 0) {
					return null;
				}
				String sizeText = new String(_in, pos, eol - pos, StandardCharsets.ISO_8859_1);
				int semicolon = sizeText.indexOf(';');
				// A size that is not hex throws NumberFormatException, which nextResponse turns
				// into a 400.
				int size = Integer.parseInt((semicolon < 0 ? sizeText : sizeText.substring(0, semicolon)).trim(), 16);
				pos = eol + 2;
				if (size == 0) {
					break;
				}
				// Needs the data plus the two bytes of its closing CRLF; those two bytes are
				// skipped without being checked.
				if (_inLen - pos < size + 2) {
					return null;
				}
				body = Arrays.copyOf(body, body.length + size);
				System.arraycopy(_in, pos, body, body.length - size, size);
				pos += size + 2;
			}
			int eol;
			// Trailer lines are skipped until an empty one, where eol == pos. If no CRLF has
			// arrived yet, eol is -1, the loop stops and null is returned below.
			while ((eol = indexOf(CRLF, pos)) > pos) {
				pos = eol + 2;
			}
			_chunkedEnd = eol + 2;
			return eol < 0 ? null : body;
		}
	}

	private Response serveRequest(Method method, Map<String, String> headers, String uri, byte[] body) {
		int query = uri.indexOf('?');
		String path = query < 0 ? uri : uri.substring(0, query);
		try {
			// URLDecoder turns '+' into a space, so a plus is escaped first to keep it a plus in
			// the path; a malformed escape such as "%G1" throws and leaves the path as sent.
			path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// not percent-encoded: kept as sent
		}
		Map<String, String> parms = new HashMap<String, String>();
		parms.put(QUERY_STRING_PARAMETER, path);
		try {
			// The lock is the server itself, so serve() runs for one request at a time across all
			// sub-threads.
			synchronized (this) {
				return serve(method, headers, parms, body, body.length);
			}
		} catch (RuntimeException e) {
			Trace.warn("REST server on port " + _port + ": request failed: " + e);
			return new Response(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
		}
	}

	/**
	 * A sub-thread: serves the connections handed to it through one selector.
	 */
	private class SubThread implements Runnable {
		private final Selector _selector;
		private final Queue<Connection> _added = new ConcurrentLinkedQueue<Connection>();
		private final List<Connection> _delayed = new ArrayList<Connection>();
		private final ByteBuffer _readBuffer = ByteBuffer.allocate(65536);

		SubThread(Selector selector) {
			_selector = selector;
		}

		void add(Connection conn) {
			_added.add(conn);
			_selector.wakeup();
		}

		public void run() {
			while (!_stopped) {
				try {
					_selector.select(nextTimeout());
					Connection conn;
					// Channels are registered on this thread, since register() blocks while
					// another thread is inside select() on the same selector.
					while ((conn = _added.poll()) != null) {
						conn._key = conn._channel.register(_selector, SelectionKey.OP_READ, conn);
						// Reads at once whatever arrived before registration.
						handle(conn, true);
					}
					for (Iterator<SelectionKey> it = _selector.selectedKeys().iterator(); it.hasNext();) {
						SelectionKey key = it.next();
						// Removed so that the next select() reports the key again only if it is
						// ready again.
						it.remove();
						// A key that is only writable, or cancelled, just continues writing the
						// pending response.
						handle((Connection) key.attachment(), key.isValid() && key.isReadable());
					}
					long now = System.currentTimeMillis();
					for (Iterator<Connection> it = _delayed.iterator(); it.hasNext();) {
						conn = it.next();
						if (conn._due <= now) {
							it.remove();
							handle(conn, false);
						}
					}
				} catch (IOException e) {
					if (!_stopped) {
						Trace.warn("REST server on port " + _port + ": " + e.getMessage());
					}
				}
			}
		}

		private long nextTimeout() {
			long next = Long.MAX_VALUE;
			for (Connection conn : _delayed) {
				next = Math.min(next, conn._due);
			}
			// select(0) blocks with no time limit, so with nothing delayed it waits for I/O or
			// wakeup(). A due time that has already passed still gives 1 ms, because 0 would mean
			// "no limit".
			return next == Long.MAX_VALUE ? 0 : Math.max(1, next - System.currentTimeMillis());
		}

		/**
		 * Reads what arrived, then writes the pending response and answers the requests read,
		 * in order, until one waits for its delay or for the channel to take more bytes.
		 */
		private void handle(Connection conn, boolean readable) {
			try {
				// At the end of the stream the connection closes, even if requests or responses
				// are still pending.
				if (readable && !conn.readMore(_readBuffer)) {
					close(conn._channel);
					return;
				}
				while (true) {
					// The next request is parsed only once the previous response is fully written,
					// so responses go out in request order.
					if (conn._out == null && (conn._out = conn.nextResponse()) == null) {
						conn._key.interestOps(SelectionKey.OP_READ);
						return;
					}
					if (conn._due > System.currentTimeMillis()) {
						// While the delay runs, read interest is off, so further bytes wait in the
						// socket; the contains() check keeps the connection in _delayed only once.
						conn._key.interestOps(0);
						if (!_delayed.contains(conn)) {
							_delayed.add(conn);
						}
						return;
					}
					conn._channel.write(conn._out);
					if (conn._out.hasRemaining()) {
						// A partial write waits for the channel to accept more bytes; read
						// interest is off until then.
						conn._key.interestOps(SelectionKey.OP_WRITE);
						return;
					}
					conn._out = null;
					if (conn._closeAfter) {
						close(conn._channel);
						return;
					}
				}
			} catch (Exception e) {
				// Any failure, including one in the SSL layer or the selector key, closes just
				// this connection.
				close(conn._channel);
			}
		}
	}
}
