/*
 * Turns a Message into one byte frame and back: a UTF-8 text header block, an empty line, then an
 * optional body. encodeMessage converts the content by its cnT type, compresses it when it exceeds
 * compressThreshold, records cnE and cnL, and writes the first line, the headers and a date line.
 * decodeMessage walks the same layout with the goto/skip scanners and rebuilds the content from
 * cnL, cnE and cnT. compressThreshold is loaded from configuration on construction and again on
 * init.
 */
package fox.core.comm.socket;

import fox.core.preference.ConfigPreference;
import fox.core.util.GZIPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 消息格式:
 * request-message = Request SP protocol-version CRLF headers CRLF [content]
 * response-message = Response SP status-code SP protocol-version CRLF headers CRLF [content]
 * 
 * 常见的属性名:
 * id(消息标识), msgT(消息类型:req/rsp/trc/ntf/red/hrt), src(消息来源), des(消息目标), date(消息发送时间:毫秒数), cnT(内容类型),
 * phySrc(物理地址), cnE(内容编码), cnL(内容长度), srcT(来源类型), reqT(请求类型), stC(状态码), usr(用户代理信息), seId(会话标识)
 * 
 */
public class MessageParser implements ProtocolConstants {
	private static final char SPACE_MARK = ' ';
	private static final char CR_MARK = '\r';
	private static final char LF_MARK = '\n';
	private static final char COLON_MARK = ':';

	private static final String HEADER_CHARSET_NAME = "UTF-8";

	/**
	 * Body size in bytes above which encodeMessage compresses; -1 turns compression off. This 1000
	 * is replaced by loadConfig in the constructor.
	 */
	protected int compressThreshold = 1000;

	/**
	 * Construction
	 */
	public MessageParser() {
		loadConfig();
	}

	private byte[] zip(byte[] content, int pos, int len) throws IOException {
		byte[] bytes = GZIPUtil.zip(content, pos, len);
		return bytes;
	}

	private byte[] unzip(byte[] content, int pos, int len) throws IOException {
		byte[] bytes = GZIPUtil.unzip(content, pos, len);
		return bytes;
	}

	/**
	 * Binary content comes back as the same array, by cast and without a copy; the listed string
	 * types use their charset, and any other type uses ISO-8859-1. Null content gives an empty
	 * array, so the frame carries cnL 0.
	 */
	private byte[] toBytes(Object content, String contentType) throws Exception {
		if (content == null) {
			return new byte[0];
		}
		ContentType type = ContentType.parse(contentType);
		if (type == ContentType.Binary_Array) {
			byte[] bytes = (byte[]) content;
			return bytes;
		} else if (type == ContentType.String_UTF8) {
			byte[] bytes = content.toString().getBytes("UTF-8");
			return bytes;
		} else if (type == ContentType.String_GBK) {
			byte[] bytes = content.toString().getBytes("GBK");
			return bytes;
		} else if (type == ContentType.String_GB18030) {
			byte[] bytes = content.toString().getBytes("GB18030");
			return bytes;
		} else if (type == ContentType.String_GB2312) {
			byte[] bytes = content.toString().getBytes("GB2312");
			return bytes;
		}

		byte[] bytes = content.toString().getBytes("ISO-8859-1");
		return bytes;
	}

	/**
	 * Inverse of toBytes over content[offset, offset+len): binary gets a copied sub-array, text a
	 * String in the matching charset. Null input gives an empty byte array, not null.
	 */
	private Object toObject(byte[] content, int offset, int len, String contentType) throws Exception {
		if (content == null) {
			return new byte[0];
		}
		ContentType type = ContentType.parse(contentType);
		if (type == ContentType.Binary_Array) {
			//TODO 有copy的性能问题，后续要优化
			byte[] bytes = new byte[len];
			System.arraycopy(content, offset, bytes, 0, len);
			return bytes;
		} else if (type == ContentType.String_UTF8) {
			String text = new String(content, offset, len, "UTF-8");
			return text;
		} else if (type == ContentType.String_GBK) {
			String text = new String(content, offset, len, "GBK");
			return text;
		} else if (type == ContentType.String_GB18030) {
			String text = new String(content, offset, len, "GB18030");
			return text;
		} else if (type == ContentType.String_GB2312) {
			String text = new String(content, offset, len, "GB2312");
			return text;
		}

		String text = new String(content, offset, len, "ISO-8859-1");
		return text;
	}

	/**
	 * 编码消息
	 */
	public byte[] encodeMessage(Message message) throws Exception {
		Map<String, String> headers = message.getHeaders();
		String contentType = headers.get(CONTENT_TYPE);
		byte[] content = toBytes(message.getContent(), contentType);

		// Example with threshold 1500: a 2000-byte body is compressed and marked zip; a 1500-byte
		// body is sent as is and marked none.
		if (compressThreshold != -1 && content.length > compressThreshold) {
			content = zip(content, 0, content.length);
			headers.put(CONTENT_ENCODING, "zip");
		} else {
			headers.put(CONTENT_ENCODING, "none");
		}

		headers.put(CONTENT_LENGTH, String.valueOf(content.length));

		StringBuilder sb = new StringBuilder();
		// msgT and, for responses, stC are taken out of the map so the header loop does not write
		// them again; decodeMessage restores both.
		String messageType = headers.remove(MESSAGE_TYPE);
		// Anything but rsp, a null msgT included, is framed as req, with the real type on a msgT
		// line so ntf, hrt and the others survive decoding.
		if (MessageType.Response.value().equals(messageType)) {
			// 第一行 - 响应消息第一行：rsp 响应状态码 版本
			String statusCode = headers.remove(STATUS_CODE);
			sb.append(MessageType.Response.value());
			sb.append(SPACE_MARK);
			sb.append(statusCode);
			sb.append(SPACE_MARK);
			sb.append(PROTOCOL_VERSION);
			sb.append(CR_MARK);
			sb.append(LF_MARK);
		} else {
			// 第一行 - 请求消息第一行：req 版本
			sb.append(MessageType.Request.value());
			sb.append(SPACE_MARK);
			sb.append(PROTOCOL_VERSION);
			sb.append(CR_MARK);
			sb.append(LF_MARK);

			// 第二行:消息类型
			sb.append(MESSAGE_TYPE);
			sb.append(COLON_MARK);
			sb.append(messageType);
			sb.append(CR_MARK);
			sb.append(LF_MARK);
		}

		// 第N行
		for (String key : headers.keySet()) {
			String value = headers.get(key);
			sb.append(key);
			sb.append(COLON_MARK);
			sb.append(value);
			sb.append(CR_MARK);
			sb.append(LF_MARK);
		}

		// 第N+1行
		sb.append(DATE);
		// The send time always comes last; decoding keeps the last value for a repeated key, so it
		// replaces any date entry already in the map.
		sb.append(COLON_MARK);
		sb.append(String.valueOf(System.currentTimeMillis()));
		sb.append(CR_MARK);
		sb.append(LF_MARK);
		sb.append(CR_MARK);
		sb.append(LF_MARK);

		byte[] headerByteArray = sb.toString().getBytes(HEADER_CHARSET_NAME);

		byte[] res = new byte[headerByteArray.length + content.length];
		System.arraycopy(headerByteArray, 0, res, 0, headerByteArray.length);
		System.arraycopy(content, 0, res, headerByteArray.length, content.length);

		return res;
	}

	/**
	 * 解码消息
	 */
	public Message decodeMessage(byte[] content) throws Exception {
		// Example: for "rsp 200 3.0\r\n" gotoSpace finds 3, the status runs from 4 to the space at
		// 7, the version from 8 to the CR at 11, and headers start at 13.
		Map<String, String> headers = new HashMap<String, String>();
		int sIndex = 0;
		int index = 0;
		int eIndex = gotoSpace(content, index);

		// 第一行
		String messageType = new String(content, sIndex, (eIndex - sIndex), HEADER_CHARSET_NAME).toLowerCase(Locale.CHINA);
		// The first token is lowercased, so REQ or Rsp are accepted; any other token throws.
		if (MessageType.Request.value().equals(messageType)) {
			index = skipSpace(content, eIndex + 1);
		} else if (MessageType.Response.value().equals(messageType)) {
			index = skipSpace(content, eIndex + 1);
			sIndex = index;
			eIndex = gotoSpace(content, index + 1);
			String statusCode = new String(content, sIndex, (eIndex - sIndex), HEADER_CHARSET_NAME);
			headers.put(STATUS_CODE, statusCode);
			index = skipSpace(content, eIndex + 1);
		} else {
			throw new Exception("请求消息格式错误");
		}

		sIndex = index;
		eIndex = gotoCR(content, index + 1);
		index = eIndex + 2;
		String version = new String(content, sIndex, (eIndex - sIndex), HEADER_CHARSET_NAME);

		headers.put(VERSION, version);

		// For requests this provisional req is overwritten when the msgT header line is read, so
		// the map ends with the real type; for responses it stays rsp.
		headers.put(MESSAGE_TYPE, messageType);

		// Each pass reads a key up to the first colon and a value from the first non-space byte up
		// to CR; it stops at the empty line or the end of the array.
		while (index < content.length) {
			// 记录开始位置
			sIndex = index;

			// 查找结束位置
			eIndex = gotoColon(content, index + 1);
			String key = new String(content, sIndex, (eIndex - sIndex), HEADER_CHARSET_NAME);

			sIndex = skipSpace(content, eIndex + 1);
			eIndex = gotoCR(content, sIndex);
			String value = new String(content, sIndex, (eIndex - sIndex), HEADER_CHARSET_NAME);

			headers.put(key, value);

			// 设置最新的索引，连续的CRLF表示消息体的开始
			index = eIndex + 2;
			// CRLF right after a header's CRLF marks the empty line; index then points at the
			// first body byte.
			if (CR_MARK == content[index] && LF_MARK == content[index + 1]) {
				index += 2;
				break;
			}
		}

		Object msgContent = null;
		int contentLen = 0;
		String lenText = headers.get(CONTENT_LENGTH);
		if (lenText != null) {
			contentLen = Integer.parseInt(lenText);
		}

		if (contentLen > 0) {
			String contentType = headers.get(CONTENT_TYPE);
			String contentEncoding = headers.get(CONTENT_ENCODING);
			// cnL holds the compressed length here, so unzip reads exactly that many bytes and the
			// object is built from the whole expanded buffer.
			if ("zip".equals(contentEncoding)) {
				byte[] buffer = unzip(content, index, contentLen);
				msgContent = toObject(buffer, 0, buffer.length, contentType);
			} else {
				msgContent = toObject(content, index, contentLen, contentType);
			}
		}

		Message message = new Message(headers, msgContent);
		return message;
	}

	/**
	 * 定位不是空格的位置
	 * 
	 * @param content
	 * @param index
	 *            起始位置
	 * @return 第一个不是空格的位置
	 */
	private int skipSpace(byte[] content, int index) {
		// Returns the first index at or after the start without a space, or content.length if only
		// spaces remain.
		while (index < content.length) {
			if (SPACE_MARK == content[index]) {
				index++;
				continue;
			}
			break;
		}
		return index;
	}

	/**
	 * 定位到空格的位置
	 * 
	 * @param content
	 * @param index
	 *            起始位置
	 * @return 空格的位置
	 */
	private int gotoSpace(byte[] content, int index) {
		// Like gotoCR and gotoColon, scans from index inclusive and returns -1 when the mark is
		// absent.
		while (index < content.length) {
			if (SPACE_MARK == content[index]) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * 定位到回车的位置
	 * 
	 * @param content
	 * @param index
	 *            起始位置
	 * @return 回车的位置
	 */
	private int gotoCR(byte[] content, int index) {
		while (index < content.length) {
			if (CR_MARK == content[index]) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * 定位到冒号的位置
	 * 
	 * @param content
	 * @param index
	 *            起始位置
	 * @return 冒号的位置
	 */
	private int gotoColon(byte[] content, int index) {
		while (index < content.length) {
			if (COLON_MARK == content[index]) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Only reloads compressThreshold from configuration.
	 */
	public void init(MessageDispatcher messageDispatcher) {
		loadConfig();
	}

	protected void loadConfig() {
		ConfigPreference preference = ConfigPreference.getInstance();
		// The 1500 is the default handed to getInt; a configured -1 disables compression.
		compressThreshold = preference.getInt("communication", "compressThreshold", 1500);
	}
}
