package fox.core.util.http;

/**
 * 二进制匹配
 */
public class Trigger {
	
	public static byte[] HEADER_SPLITOR = new byte[] {13, 10, 13, 10};// 2-chunk包头分隔符
	public static byte[] SPLITOR = new byte[] {13, 10};// 2-chunk包分隔符
	
	private byte[] key;// 匹配的byte
	private int index = 0;// key当前匹配的位置index
	
	public Trigger(byte[] key) {
		this.key = key;
		this.index = 0;
	}
	
	public byte[] getKey() {
		return key;
	}
	
	public int getKeyLength() {
		return key.length;
	}
	
	/**
	 * 复位（匹配失败）
	 */
	public void reset() {
		index = 0;
	}
	
	/**
	 * Scans from 0 to the end using the saved partial-match state.
	 */
	public int trigger(byte[] pData) {
		return trigger(pData, 0, pData.length);
	}
	
	// byte[] pData: 被匹配的byte
	// int pos: 开始匹配的位置
	// int len: 匹配的结束位置（-1表示到数据末尾）
	// 返回key最后一个字节在pData中的位置，未匹配返回-1
	public int trigger(byte[] pData, int pos, int len) {
		
		if (len == -1) {
			len = pData.length;
		}
		
		int p = pos;
		int idx = index;// 当前位置
		// Stops after the full key matches, so p is one past the key's last byte.
		while (p < len && idx < key.length) {
			if (key[idx] != pData[p]) {
				// 重新匹配，当前字节需与key的第一个字节比较
				idx = (key[0] == pData[p]) ? 0 : -1;
			}
			p++;
			idx++;
		}
		
		if (idx == key.length) {
			// 匹配完成
			index = 0;
			return p - 1;
		}
		
		// A partial match is kept when the data ran out at len, so the next call can continue the
		// key across buffers.
		if (idx > 0 && p == len) {
			// 关键字未匹配完
			index = idx;
			return -1;
		}
		
		// 匹配失败
		index = 0;
		return -1;
	}
	
	public static void main(String[] args) {
		
		String str = "abc\r\n12" + "\r\n" + "def";
		System.out.println("length=" + str.length());
		
		byte[] data = str.getBytes();
		
		Trigger provider = new Trigger(SPLITOR);
		
		int p = provider.trigger(data);
		System.out.println("index=" + p);
	}
}
