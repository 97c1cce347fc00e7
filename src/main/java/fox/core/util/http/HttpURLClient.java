/*
 * Implements an HTTP/1.1 client directly over a plain or TLS socket: it writes the request line
 * and headers itself, sends a body from bytes or multipart form entries, and parses the response
 * status, headers and body from the raw stream. The constructor or connect(URL, int, String) fills
 * the host, port, path, protocol and url fields, and connect() opens the socket and its buffered
 * streams. For GET, connect() sends the request header at once; for other methods the header goes
 * out with the first write. The isSendHeader flag records this. Callers set the method and
 * headers, connect, write, flush, call one read variant, then disconnect. The read variants fill
 * responseHeaders, responseCode and responseContentEncoding, and decode chunked bodies or stop at
 * Content-Length.
 */
package fox.core.util.http;

import fox.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpURLClient {
	public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
	public static final String MULTIPATR_FORM = "multipart/form-data";

	/**
	 * Milliseconds, used both as the socket read timeout and as the connect timeout.
	 */
	public static final int DEFAULT_TIMEOUT = 60000;
	/**
	 * Size of the buffer used for each socket read and for copying upload files.
	 */
	public static final int NET_BUFFER_SIZE = 4096;
	private static Logger logger = LoggerFactory.getLogger(HttpURLClient.class);

	private String host;
	private String path = "/";
	/**
	 * The URL constructor overwrites this with url.getPort(), which is -1 when the URL names no
	 * port; connect() then replaces -1 with 443 or 80.
	 */
	private int port = 80;
	private String protocol = "http";
	/**
	 * Kept only when the URL constructor gets a timeout of -1; the no-argument constructor
	 * replaces it with DEFAULT_TIMEOUT.
	 */
	private int timeout = 300000;
	private String encoding = "UTF-8";
	private boolean sslConnection = false;
	private List<Item> requestHeaders = new ArrayList<Item>();
	private List<Item> responseHeaders = new ArrayList<Item>();
	private String requestMethod = "GET";
	private int responseCode;
	private String responseContentEncoding = "UTF-8";
	/**
	 * -1 means unset; any other value makes encodeRequestHeader write it as the Content-Length
	 * header.
	 */
	private int requestContentLength = -1;
	/**
	 * Tells write whether the request header still has to be prepended to the body bytes.
	 */
	private boolean isSendHeader = false;

	private InputStream input;
	private OutputStream output;
	private Socket socket;

	/**
	 * Supplies the query string for the request line and, for TLS, the host name to connect to.
	 */
	private URL url;

	/**
	 * Leaves host and url unset, so this instance is meant to be connected through connect(URL,
	 * int, String).
	 */
	public HttpURLClient() {
		this.timeout = DEFAULT_TIMEOUT;
		this.encoding = "UTF-8";
	}

	/**
	 * Resolves a host name to an IP literal once, here. A lookup failure is ignored and host keeps
	 * the name. A timeout of -1 leaves the 300000 default, and a null encoding is stored as given.
	 */
	public HttpURLClient(URL url, int timeout, String encoding) {
		this.url = url;
		if (timeout != -1) {
			this.timeout = timeout;
		}
		this.encoding = encoding;
		this.host = url.getHost();
		if (!isIP(host)) {// 如果host不是IP地址,则使用域名解析
			try {
				InetAddress inetAddress = InetAddress.getByName(host);
				host = inetAddress.getHostAddress();
			} catch (Exception e) {
			}
		}
		this.path = url.getPath();
		this.port = url.getPort();
		this.protocol = url.getProtocol();

	}

	/**
	 *
	 * @param url
	 *            URL
	 */
	public HttpURLClient(URL url) {
		this(url, DEFAULT_TIMEOUT, "UTF-8");
	}

	private boolean isIP(String addr) {
		String ip = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
		Pattern pattern = Pattern.compile(ip);
		Matcher matcher = pattern.matcher(addr);
		return matcher.matches();
	}

	public boolean isSSLConnection() {
		return this.sslConnection;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public String getRequestMethod() {
		return this.requestMethod;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Matches keys case-insensitively. The first match keeps its spelling and takes the new value,
	 * and later matches are removed without advancing i. For example, [Accept:a, X:b, accept:c]
	 * with ("ACCEPT","d") becomes [Accept:d, X:b]. With no match, the pair is appended.
	 */
	public void setRequestProperty(String key, String value) {
		if (key == null) {
			return;
		}
		boolean find = false;
		for (int i = 0; i < requestHeaders.size();) {
			Item obj = requestHeaders.get(i);
			if (!find && obj.key.equalsIgnoreCase(key)) {
				find = true;
				obj.value = value;
				i++;
				continue;
			}
			if (find && obj.key.equalsIgnoreCase(key)) {
				requestHeaders.remove(i);
				continue;
			}
			i++;
		}
		if (find) {
			return;
		}
		Item item = new Item(key, value);
		requestHeaders.add(item);
	}

	/**
	 * Appends without checking for an existing key, so several header lines with one name can be
	 * sent.
	 */
	public void addRequestProperty(String key, String value) {
		if (key == null) {
			return;
		}

		Item item = new Item(key, value);
		requestHeaders.add(item);
	}

	/**
	 * Returns the value of the first case-insensitive match, in insertion order.
	 */
	public String getRequestProperty(String key) {
		if (key == null) {
			return null;
		}
		for (int i = 0, size = requestHeaders.size(); i < size; i++) {
			Item obj = requestHeaders.get(i);
			if (key.equalsIgnoreCase(obj.key)) {
				return obj.value;
			}
		}
		return null;
	}

	/**
	 * Returns an empty array when nothing matches; null is returned only for a null key.
	 */
	public String[] getRequestProperties(String key) {
		if (key == null) {
			return null;
		}
		List<String> properties = new ArrayList<String>();
		for (int i = 0, size = requestHeaders.size(); i < size; i++) {
			Item obj = requestHeaders.get(i);
			if (key.equalsIgnoreCase(obj.key)) {
				properties.add(obj.value);
			}
		}
		String[] value = new String[properties.size()];
		properties.toArray(value);
		return value;
	}

	/**
	 * Deduplicates with List.indexOf, which is case-sensitive, so "Accept" and "accept" are both
	 * listed.
	 */
	public String[] getRequestPropertyNames() {
		List<String> keys = new ArrayList<String>();
		for (int i = 0, size = requestHeaders.size(); i < size; i++) {
			Item obj = requestHeaders.get(i);
			int index = keys.indexOf(obj.key);
			if (index == -1) {
				keys.add(obj.key);
			}
		}
		String[] keyObjs = new String[keys.size()];
		keys.toArray(keyObjs);
		return keyObjs;
	}

	public String getResponseProperty(String key) {
		if (key == null) {
			return null;
		}
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item obj = responseHeaders.get(i);
			if (key.equalsIgnoreCase(obj.key)) {
				return obj.value;
			}
		}
		return null;
	}

	public String[] getResponseProperties(String key) {
		if (key == null) {
			return null;
		}
		List<String> properties = new ArrayList<String>();
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item obj = responseHeaders.get(i);
			if (key.equalsIgnoreCase(obj.key)) {
				properties.add(obj.value);
			}
		}
		String[] value = new String[properties.size()];
		properties.toArray(value);
		return value;
	}

	/**
	 * Case-sensitive deduplication, as for request header names.
	 */
	public String[] getResponsePropertyNames() {
		List<String> keys = new ArrayList<String>();
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item obj = responseHeaders.get(i);
			int index = keys.indexOf(obj.key);
			if (index == -1) {
				keys.add(obj.key);
			}
		}
		String[] keyObjs = new String[keys.size()];
		keys.toArray(keyObjs);
		return keyObjs;
	}

	/**
	 * Returns a new list, so adding or removing entries does not change responseHeaders.
	 */
	public List<Item> getResponsePropertyList() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item item = responseHeaders.get(i);
			list.add(item.clone());
		}
		return list;
	}

	/**
	 * Stays "UTF-8" until a read sees a Content-Type header.
	 */
	public String getResponseContentEncoding() {
		return responseContentEncoding;
	}

	/**
	 * Applied in encodeRequestHeader through setRequestProperty, so it replaces any Content-Length
	 * set earlier by hand.
	 */
	public void setRequestContentLength(int requestContentLength) {
		this.requestContentLength = requestContentLength;
	}

	/**
	 * connnect using specified URL
	 *
	 * @param url
	 *            URL
	 * @throws Exception
	 */
	public void connect(URL url, int timeout, String encoding)
			throws Exception {
		// Unlike the constructor, a failed name lookup here propagates as an exception. A null
		// path or protocol, a port or timeout of -1, and a null encoding each leave the current
		// value in place.
		String urlHost = url.getHost();
		if (urlHost != null) {
			this.host = urlHost.toLowerCase(Locale.CHINA);
		}
		if (!isIP(host)) {
			InetAddress inetAddress = InetAddress.getByName(host);
			host = inetAddress.getHostAddress();
		}
		this.url = url;
		String urlPath = url.getPath();
		if (urlPath != null) {
			this.path = urlPath;
		}
		int urlPort = url.getPort();
		if (urlPort != -1) {
			this.port = urlPort;
		}
		String urlProtocol = url.getProtocol();
		if (urlProtocol != null) {
			this.protocol = urlProtocol;
		}
		if (timeout != -1) {
			this.timeout = timeout;
		}
		if (encoding != null) {
			this.encoding = encoding;
		}
		connect();
	}

	/**
	 * connect using default Host
	 *
	 * @throws Exception
	 */
	public void connect() throws Exception {
		SocketAddress socketAddress = null;
		// SSLContext.init with all nulls uses the platform's default key and trust managers.
		if (protocol.equalsIgnoreCase("https")) {
			sslConnection = true;
			SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(null, null, null);
			SSLSocketFactory sslFactory = ctx.getSocketFactory();
			socket = sslFactory.createSocket();
			// 证书须由系统信任并与URL的主机名相符
			SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(sslParameters);
			if (this.port == -1) {
				this.port = 443;
			}
		} else {
			sslConnection = false;
			socket = new Socket();
			if (this.port == -1) {
				this.port = 80;
			}
		}
		// The same timeout bounds the connection attempt and each later blocking read.
		socket.setSoTimeout(timeout);
		// Linger on with zero time makes close reset the connection and drop unsent data, so
		// output has to be flushed before disconnect.
		socket.setSoLinger(true, 0);
		socket.setReuseAddress(true);
		// TLS connects by the URL's host name, which certificate host-name checking needs. A plain
		// socket uses host, already resolved to an IP where lookup succeeded.
		socketAddress = new InetSocketAddress(sslConnection ? url.getHost() : host, port);
		socket.connect(socketAddress, timeout);
		input = new BufferedInputStream(socket.getInputStream());
		output = new BufferedOutputStream(socket.getOutputStream());

		// Only GET sends its header here. Headers for GET must therefore be set before connect,
		// and for any other method no bytes go out until a write call, even an empty one.
		if ("GET".equalsIgnoreCase(requestMethod)) {
			byte[] headerBytes = encodeRequestHeader(requestMethod, path, url.getQuery(), requestHeaders, encoding);
			output.write(headerBytes);
			flush();
			isSendHeader = true;
		}
	}

	/**
	 * Closes the socket before its streams and logs each failure instead of throwing, so the
	 * result is true in every case.
	 */
	public boolean disconnect() {
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * write
	 *
	 * @param bytes
	 * @throws Exception
	 */
	public void write(byte[] bytes) throws Exception {
		write(bytes, 0, bytes.length);
	}

	/**
	 * write
	 *
	 * @param bytes
	 * @param off
	 * @param len
	 * @throws Exception
	 */
	public void write(byte[] bytes, int off, int len) throws Exception {
		// The first body write joins the header and the slice into one buffer, so they leave in a
		// single output.write. An off of -1 means 0 and a len of -1 means bytes.length, so
		// write(b, -1, -1) sends all of b. Nothing is flushed here.
		if (!isSendHeader) {
			byte[] headerBytes = encodeRequestHeader(requestMethod, path, url.getQuery(), requestHeaders, encoding);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byteOut.write(headerBytes);
			byteOut.write(bytes, (off == -1 ? 0 : off), (len == -1 ? bytes.length : len));
			bytes = byteOut.toByteArray();
			output.write(bytes);
			isSendHeader = true;
		} else {
			output.write(bytes, (off == -1 ? 0 : off), (len == -1 ? bytes.length : len));
		}
	}

	/**
	 * write form data
	 */
	public void write(FormEntry[] fts) throws Exception {
		// Works in two passes. The first builds each part's header bytes and adds up the exact
		// body length, so Content-Length can be sent first. The second streams the parts. An
		// octet-stream part adds its header, then the file length or data length, then 2 for CRLF;
		// a 100-byte part header with a 1000-byte file counts 1102. Any other part carries its
		// text and CRLF inside its header string.
		long totalLen = 0;
		byte[][] fbs = new byte[fts.length][];
		String boundary = createBounary();
		// 最后一行结尾
		StringBuilder endSb = new StringBuilder();
		endSb.append("--" + boundary + "--" + "\r\n");
		String endline = endSb.toString();
		byte[] endLineBytes = endline.getBytes(encoding);
		// 每一个表单提交内容前的设置信息
		for (int i = 0; i < fts.length; i++) {
			String ct = fts[i].getContentType();
			if ("application/octet-stream".equalsIgnoreCase(ct)) {
				String str = "--" + boundary + "\r\n" + "Content-Disposition: form-data;" + "name=\"" + fts[i].getParameterName() + "\";filename=\"" + fts[i].getFileName() + "\"\r\n" + "Content-Type: " + ct + "\r\n\r\n";
				byte[] bs = str.getBytes(encoding);
				fbs[i] = bs;
				totalLen += bs.length;

				File file = fts[i].getFile();
				if (file != null) {
					totalLen += file.length();
				} else {
					byte[] datas = fts[i].getData();
					if (datas != null) {
						totalLen += datas.length;
					}
				}
				totalLen += 2; // trailing CRLF after the content
			} else {
				String str = "--" + boundary + "\r\n" + "Content-Disposition: form-data;" + "name=\"" + fts[i].getParameterName() + "\"\r\n" + "Content-Type: " + ct + "\r\n\r\n" + fts[i].getText() + "\r\n";
				byte[] bs = str.getBytes(encoding);
				fbs[i] = bs;
				totalLen += bs.length;
			}
		}
		// The closing boundary line is part of the counted body length.
		totalLen += endLineBytes.length;
		// Replaces any earlier Content-Length and Content-Type, and the header is written
		// unconditionally, whatever isSendHeader held.
		setRequestProperty("Content-Length", String.valueOf(totalLen));
		setRequestProperty("Content-Type", MULTIPATR_FORM + "; boundary=" + boundary);
		byte[] headerBytes = encodeRequestHeader(requestMethod, path, url.getQuery(), requestHeaders, encoding);
		// 发送请求头
		output.write(headerBytes);
		isSendHeader = true;

		// These two bytes are the 2 added per binary part in the length pass.
		byte[] segmentEndLineBytes = "\r\n".getBytes(encoding);
		for (int i = 0; i < fts.length; i++) {
			String ct = fts[i].getContentType();
			if ("application/octet-stream".equalsIgnoreCase(ct)) {
				output.write(fbs[i]);
				File file = fts[i].getFile();
				if (file != null) {
					InputStream in = null;
					try {
						in = new BufferedInputStream(new FileInputStream(file));
						byte[] temp = new byte[NET_BUFFER_SIZE];
						int len = 0;
						while ((len = in.read(temp)) != -1) {
							output.write(temp, 0, len);
						}
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					}
				} else {
					byte[] content = fts[i].getData();
					// Sends zero bytes for null data, matching the zero added during counting.
					if (content == null) {
						content = new byte[0];
					}
					output.write(content, 0, content.length);
				}
				output.write(segmentEndLineBytes);
			} else {
				output.write(fbs[i]);
			}
		}
		output.write(endLineBytes);
		// Unlike the byte-array writes, the multipart write flushes on its own.
		output.flush();
	}

	/**
	 * A counter shared by every instance; adding it to the clock gives calls within the same
	 * millisecond different seeds.
	 */
	private static long seed = 0L;

	/**
	 * Builds the fixed prefix, then five pairs of one hex digit and one lowercase letter (such as
	 * "7q"), then a number from 0 to 499. When seed wraps negative past Long.MAX_VALUE, it
	 * restarts at 0.
	 */
	public static String createBounary() {
		seed++;
		if (seed < 0) {
			seed = 0;
		}
		long time = System.currentTimeMillis();
		Random random = new Random(seed + time);
		StringBuilder sb = new StringBuilder();
		sb.append("-----------------10");
		for (int i = 0; i < 5; i++) {
			int n = random.nextInt(16);
			String d = Integer.toHexString(n);
			sb.append(d);

			int m = random.nextInt(26);
			char c = (char) (m + 'a');
			sb.append(c);
		}
		sb.append(random.nextInt(500));
		String boundary = sb.toString();
		return boundary;
	}

	/**
	 * flush
	 *
	 * @throws IOException
	 */
	public void flush() throws IOException {
		output.flush();
	}

	/**
	 * Does nothing before connect, since socket is still null.
	 */
	public void shutdownInput() throws IOException {
		if (this.socket != null) {
			this.socket.shutdownInput();
		}
	}

	public void shutdownOutput() throws IOException {
		if (this.socket != null) {
			this.socket.shutdownOutput();
		}
	}

	/**
	 * Buffers the response until the header terminator is found, then parses the headers and
	 * returns the whole body in memory. The index from the trigger is treated as the offset of the
	 * terminator's last byte within buf, so adding byteOut.size() gives its offset in everything
	 * read so far, and the body starts one byte later.
	 */
	public byte[] read() throws Exception {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		Trigger headerSplitorTrigger = new Trigger(Trigger.HEADER_SPLITOR);
		int splitIndex = -1;
		long contentLength = -1;
		String chunked = null;
		boolean parseHeader = false;

		byte[] buf = new byte[NET_BUFFER_SIZE];
		int len = -1;
		while ((len = this.input.read(buf)) != -1) {
			if (len == 0) {
				continue;
			}
			if (splitIndex == -1) {
				int index = headerSplitorTrigger.trigger(buf, 0, len);
				if (index != -1) {
					splitIndex = (byteOut.size() + index);
				}
			}
			byteOut.write(buf, 0, len);
			if (splitIndex != -1) {
				byte[] data = byteOut.toByteArray();
				if (!parseHeader) {
					String header = new String(data, 0, splitIndex + 1, encoding);
					// A header line without ':' makes substring(0, -1) throw, so read ends with
					// that exception.
					String[] headers = StringUtil.split(header, "\r\n");
					String status = headers[0];
					for (int i = 1; i < headers.length; i++) {
						headers[i] = headers[i].trim();
						if (headers[i].length() == 0) {
							continue;
						}
						int index = headers[i].indexOf(':');
						String k = headers[i].substring(0, index).trim();
						String v = headers[i].substring(index + 1).trim();
						if ("Content-Length".equalsIgnoreCase(k)) {
							contentLength = Long.parseLong(v);
						} else if ("Transfer-Encoding".equalsIgnoreCase(k)) {
							chunked = v;
						} else if ("Content-Type".equalsIgnoreCase(k)) {
							// Checks charset names in a fixed order and falls back to GBK:
							// "text/html; charset=utf-8" gives UTF-8, and "application/json" with
							// no charset gives GBK.
							String type = v.toUpperCase(Locale.CANADA);
							if (type.indexOf("UTF-8") != -1) {
								this.responseContentEncoding = "UTF-8";
							} else if (type.indexOf("GBK") != -1) {
								this.responseContentEncoding = "GBK";
							} else if (type.indexOf("GB2312") != -1) {
								this.responseContentEncoding = "GB2312";
							} else if (type.indexOf("GB18030") != -1) {
								this.responseContentEncoding = "GB18030";
							} else if (type.indexOf("ISO-8859-1") != -1) {
								this.responseContentEncoding = "ISO-8859-1";
							} else {
								this.responseContentEncoding = "GBK";// 采用GBK
							}
						}
						// Each parsed header is appended to responseHeaders, including the three
						// handled above.
						Item item = new Item();
						item.key = k;
						item.value = v;
						responseHeaders.add(item);
					}
					responseCode = parseResponseCode(status);
					parseHeader = true;
					break;
				}
			}
		}
		// The stream ended before a header terminator was found.
		if (!parseHeader) {
			responseCode = 400; // 未读到完整的响应头
			return new byte[0];
		}
		byte[] data = byteOut.toByteArray();
		len = data.length;
		byteOut.reset();
		// Bytes read past the header become the start of the body buffer.
		byteOut.write(data, splitIndex + 1, data.length - (splitIndex + 1));
		if ("chunked".equalsIgnoreCase(chunked)) {
			ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
			Trigger trigger = new Trigger(Trigger.SPLITOR);
			// Starts at 0 because the first chunk-size line begins at the body's first byte.
			int startIndex = 0;
			int endIndex = -1;
			int index = 0;
			int partLen = -1;
			boolean isNextRead = false;
			data = byteOut.toByteArray();
			for (;;) {
				// Reads only when no unread bytes remain or more are needed. data is rebuilt from
				// the whole growing byteOut, so every index stays an absolute body offset.
				if ((index < data.length) && (!isNextRead)) {

				} else {
					len = this.input.read(buf);
					if (len == -1) {
						break;
					}
					if (len == 0) {
						continue;
					}
					byteOut.write(buf, 0, len);
					data = byteOut.toByteArray();
					isNextRead = false;
				}
				if (startIndex == -1) {
					int temp = trigger.trigger(data, index, -1);
					if (temp != -1) {
						startIndex = temp + 1;
						index = startIndex;
						trigger.reset();
					} else {
						isNextRead = true;
						continue;
					}
				}

				if (endIndex == -1) {
					int temp = trigger.trigger(data, index, -1);
					if (temp != -1) {
						endIndex = temp;
						index = endIndex + 1;
						trigger.reset();
					} else {
						isNextRead = true;
						continue;
					}
				}

				// A size line must have positive length before it is parsed.
				if ((startIndex >= 0) && (startIndex < endIndex)) {
				} else {
					throw new IllegalArgumentException("chunked format error[startIndex:" + startIndex + ",endIndex:" + endIndex + "]");
				}
				if (partLen == -1) {
					// Takes endIndex - startIndex - 1 bytes as hex. For "1a\r\n" + 26 bytes +
					// "\r\n0\r\n\r\n": endIndex 3 gives "1a" = 26, the data runs from 4 to 30, the
					// next line ends at 31 so startIndex is 32, endIndex 34 gives "0", and the
					// loop stops. Text such as ";ext" after the size makes parseInt throw.
					String head = new String(data, startIndex, endIndex - startIndex - 1);
					partLen = Integer.parseInt(head, 16);
				}

				if (partLen == 0) {// 结束，没有更多了
					break;
				} else if ((partLen > 0) && (data.length >= (index + partLen))) {
					dataOut.write(data, index, partLen);
					index = index + partLen;
					startIndex = -1;
					endIndex = -1;
					partLen = -1;
				} else {
					isNextRead = true;
				}
			}

			data = dataOut.toByteArray();
			return data;
		}
		// Reads exactly up to contentLength, shortening the last read so that no bytes past the
		// body are consumed. For 10000 with 3000 buffered: 7000 needs a full read, and the
		// remaining 2904 then limits the next one. Without Content-Length, contentLength is -1,
		// needLen never reaches 0, and reading runs until end of stream.
		for (;;) {
			long needLen = contentLength - byteOut.size();
			if (needLen == 0) {
				break;
			}
			if (needLen >= 0 && needLen < buf.length) {
				len = this.input.read(buf, 0, (int) needLen);
			} else {
				len = this.input.read(buf);
			}
			if (len == -1) {
				break;
			}
			byteOut.write(buf, 0, len);
		}
		data = byteOut.toByteArray();
		return data;
	}

	/**
	 * Parses the header as read() does, then streams the body to out and returns how many body
	 * bytes it wrote. Returns 0 with responseCode 400 when the header is incomplete.
	 */
	public int read(OutputStream out) throws Exception {
		int totalCount = 0;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		Trigger headerSplitorTrigger = new Trigger(Trigger.HEADER_SPLITOR);
		int splitIndex = -1;
		long contentLength = -1;
		String chunked = null;
		boolean parseHeader = false;

		byte[] buf = new byte[NET_BUFFER_SIZE];
		int len = -1;
		while ((len = this.input.read(buf)) != -1) {
			if (len == 0) {
				continue;
			}
			if (splitIndex == -1) {
				int index = headerSplitorTrigger.trigger(buf, 0, len);
				if (index != -1) {
					splitIndex = (byteOut.size() + index);
				}
			}
			byteOut.write(buf, 0, len);
			if (splitIndex != -1) {
				byte[] data = byteOut.toByteArray();
				if (!parseHeader) {
					String header = new String(data, 0, splitIndex + 1, encoding);
					String[] headers = StringUtil.split(header, "\r\n");
					String status = headers[0];
					for (int i = 1; i < headers.length; i++) {
						headers[i] = headers[i].trim();
						if (headers[i].length() == 0) {
							continue;
						}
						int index = headers[i].indexOf(':');
						String k = headers[i].substring(0, index).trim();
						String v = headers[i].substring(index + 1).trim();
						if ("Content-Length".equalsIgnoreCase(k)) {
							contentLength = Long.parseLong(v);
						} else if ("Transfer-Encoding".equalsIgnoreCase(k)) {
							chunked = v;
						} else if ("Content-Type".equalsIgnoreCase(k)) {
							String type = v.toUpperCase(Locale.CANADA);
							if (type.indexOf("UTF-8") != -1) {
								this.responseContentEncoding = "UTF-8";
							} else if (type.indexOf("GBK") != -1) {
								this.responseContentEncoding = "GBK";
							} else if (type.indexOf("GB2312") != -1) {
								this.responseContentEncoding = "GB2312";
							} else if (type.indexOf("GB18030") != -1) {
								this.responseContentEncoding = "GB18030";
							} else if (type.indexOf("ISO-8859-1") != -1) {
								this.responseContentEncoding = "ISO-8859-1";
							} else {
								this.responseContentEncoding = "GBK";// 采用GBK
							}
						}
						Item item = new Item();
						item.key = k;
						item.value = v;
						responseHeaders.add(item);
					}
					responseCode = parseResponseCode(status);
					parseHeader = true;
					break;
				}
			}
		}
		if (!parseHeader) {
			responseCode = 400; // 未读到完整的响应头
			return 0;
		}
		byte[] data = byteOut.toByteArray();
		byteOut.reset();
		byteOut.write(data, splitIndex + 1, data.length - (splitIndex + 1));

		if ("chunked".equalsIgnoreCase(chunked)) {
			Trigger trigger = new Trigger(Trigger.SPLITOR);

			int startIndex = 0;
			int endIndex = -1;

			int partLen = -1;
			int index = 0;
			boolean isNextRead = false;

			data = byteOut.toByteArray();
			for (;;) {
				// The first pass uses the bytes left over from the header read before asking the
				// socket for more.
				if (isNextRead) {
					len = this.input.read(buf);
					if (len == -1) {
						break;
					}
					if (len == 0) {
						continue;
					}
					byteOut.write(buf, 0, len);
					data = byteOut.toByteArray();
				}
				if (startIndex == -1) {
					int temp = trigger.trigger(data, index, -1);
					if (temp != -1) {
						startIndex = temp + 1;
						index = startIndex;
						trigger.reset();
					}
				}

				if ((startIndex != -1) && (endIndex == -1)) {
					int temp = trigger.trigger(data, index, -1);
					if (temp != -1) {
						endIndex = temp;
						index = endIndex + 1;
						trigger.reset();
					}
				}

				// The chunk size is parsed once, when both ends of its line are known.
				if ((partLen == -1) && (startIndex >= 0) && (startIndex < endIndex)) {
					String head = new String(data, startIndex, endIndex - startIndex - 1);
					partLen = Integer.parseInt(head, 16);
				}

				// After a complete chunk, only the bytes after it are kept and index is reset to
				// 0, so the buffer never grows past the current chunk. The next search then finds
				// the CRLF after the chunk data and takes the following line as the size.
				if ((partLen > 0) && (data.length >= (index + partLen))) {
					out.write(data, index, partLen);
					totalCount += partLen;
					index = index + partLen;
					byteOut.reset();
					if (index < data.length) {
						byteOut.write(data, index, data.length - index);
						data = byteOut.toByteArray();
						isNextRead = false;
					} else {
						data = new byte[0];
						isNextRead = true;
					}
					startIndex = -1;
					endIndex = -1;
					index = 0;
					partLen = -1;
					continue;
				}
				if (partLen == 0) {// 结束，没有更多了
					return totalCount;
				}
				// Any missing part, whether the size line or the chunk data, triggers another
				// read.
				isNextRead = true;
			}
			return totalCount;
		}
		data = byteOut.toByteArray();
		len = data.length;
		out.write(data, 0, len);
		totalCount += len;

		// Compares the int count with the long length; when the length is -1 this loop runs until
		// end of stream.
		while (totalCount != contentLength) {
			len = this.input.read(buf);
			if (len == -1) {
				break;
			}
			out.write(buf, 0, len);
			totalCount += len;
		}
		return totalCount;
	}

	/**
	 * Takes the text between the first and second spaces: "HTTP/1.1 200 OK" gives sIndex 8 and
	 * eIndex 12, so "200". A status line without a reason phrase has no second space, so substring
	 * throws, and the catch logs it and returns 400.
	 */
	private int parseResponseCode(String status) {

		try {
			int sIndex = status.indexOf(" ");
			int eIndex = status.indexOf(" ", sIndex + 1);
			String temp = status.substring(sIndex + 1, eIndex);
			int code = Integer.parseInt(temp);
			return code;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 400;
		}
	}

	/**
	 * Builds "METHOD path[?query] HTTP/1.1", then one "key: value" line per header in list order,
	 * then a blank line, all encoded with the client's encoding. POST with "/a/b" and "x=1" gives
	 * "POST /a/b?x=1 HTTP/1.1". An empty path becomes "/". No Host header is added here, so
	 * callers set one, as main does.
	 */
	private byte[] encodeRequestHeader(String method, String path, String query, List<Item> reqHeaders, String encoding) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(" ");
		boolean flag = true;
		if (path != null && path.length() > 0) {
			sb.append(path);
			flag = true;
		} else {
			sb.append("/");
		}
		if (query != null && query.length() > 0) {
			sb.append("?").append(query);
			flag = true;
		}
		if (flag) {
			sb.append(" ");
		}
		sb.append("HTTP/1.1\r\n");
		// Modifies requestHeaders, the same list every caller passes as reqHeaders, so the length
		// shows up in the loop below.
		if (this.requestContentLength != -1) {
			String v = String.valueOf(this.requestContentLength);
			this.setRequestProperty("Content-Length", v);
		}
		for (int i = 0, size = reqHeaders.size(); i < size; i++) {
			Item item = reqHeaders.get(i);
			sb.append(item.key).append(": ").append(item.value).append("\r\n");
		}
		sb.append("\r\n");
		byte[] bytes = sb.toString().getBytes(encoding);
		return bytes;
	}

	/**
	 * Sends a URL-encoded form by POST and prints the response, showing the call order: set
	 * headers, connect, write, flush, read.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> data = new HashMap<>();
		data.put("userno", "demo_user");
		data.put("password", "PASSWORD_PLACEHOLDER");
		StringBuilder sb = new StringBuilder();
		for (String key : data.keySet()) {
			String value = data.get(key);
			sb.append(key).append("=").append(value).append("&");
		}
		// Drops the trailing '&', so "a=1&b=2&" becomes "a=1&b=2". HashMap gives no fixed field
		// order.
		String form = sb.substring(0, sb.length() - 1);
		byte[] bytes = form.getBytes("UTF-8");
		int len = bytes.length;
		URL url = new URL("http://203.0.113.10:9050/bcmp/login.do?theAction=login");
		HttpURLClient client = new HttpURLClient(url);
		client.setRequestMethod("POST");
		client.setRequestProperty("Host", "203.0.113.10:9050");
		client.setRequestProperty("Origin", "http://203.0.113.10:9050");
		client.setRequestProperty("Referer", "http://203.0.113.10:9050/bcmp/");
		client.setRequestProperty("Connection", "keep-alive");
		client.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		client.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36");
		client.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
		client.setRequestProperty("Connection", "keep-alive");
		client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
		client.setRequestProperty("Cookie", "JSESSIONID=SESSION_ID_PLACEHOLDER");

		StringBuilder typeSb = new StringBuilder();
		typeSb.append("text/plain").append("; charset=").append("UTF-8");
		client.setRequestProperty("Content-Type", APPLICATION_FORM);
		// Must equal the UTF-8 byte count of the body actually written.
		client.setRequestProperty("Content-Length", String.valueOf(len));
		// For POST, connect sends nothing; the header leaves together with the body in write.
		client.connect();
		if (bytes != null) {
			client.write(bytes);
			client.flush();
		}
		// The body comes back as received; no Content-Encoding such as gzip is undone by read.
		byte[] resBytes = client.read();

		String resenc = client.getResponseContentEncoding();
		int rescode = client.getResponseCode();
		System.err.println(client.getResponseProperty("Server"));
		if (client.getResponseCode() != 200) {
			String msg = "resCode:" + rescode + " ,resMsg:" + new String(resBytes, resenc);
			throw new Exception(msg);
		}
		// new String without a charset decodes with the platform default, not resenc.
		String res = new String(resBytes);
		System.out.println(res);
		System.out.println("------- ok --------");
	}
}
