package fox.core.comm.socket;

/**
 * 传输基础用到的常量
 * 
 * 
 */
public interface ProtocolConstants {

	/**
	 * 协议版本
	 */
	String PROTOCOL_VERSION = "3.0";

	/**
	 * 版本
	 */
	String VERSION = "ver";

	/**
	 * 消息类型
	 */
	String MESSAGE_TYPE = "msgT";

	/**
	 * 内容类型
	 */
	String CONTENT_TYPE = "cnT";

	/**
	 * 内容长度
	 */
	String CONTENT_LENGTH = "cnL";

	/**
	 * 内容编码: zip/none
	 */
	String CONTENT_ENCODING = "cnE";

	/**
	 * 目标地址
	 */
	String DESTINATION = "des";

	/**
	 * 物理地址
	 */
	String PHYSICAL_SOURCE = "phySrc";

	/**
	 * 消息来源
	 */
	String SOURCE = "src";

	/**
	 * 来源类型
	 */
	String SOURCR_TYPE = "srcT";

	/**
	 * 消息标识
	 */
	String MESSAGE_ID = "id";

	/**
	 * 状态码
	 */
	String STATUS_CODE = "stC";

	/**
	 * 会话ID
	 */
	String SESSION_ID = "seId";

	/**
	 * 请求类型
	 */
	String REQUEST_TYPE = "reqT";

	/**
	 * 用户代理信息
	 */
	String USER_AGENT = "usr";

	/**
	 * 消息发送时间
	 */
	String DATE = "date";
}
