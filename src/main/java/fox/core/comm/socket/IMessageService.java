package fox.core.comm.socket;

/**
 * A service that a MessageHandler runs for requests and notifications addressed to its name; a
 * null result answers an empty 200, a thrown exception a 500.
 */
public interface IMessageService {
	/**
	 * Checked exceptions may escape here. The handler turns any of them into a 500.
	 */
	ResponseMessage run(String source, RequestMessage request, ReportMonitor monitor) throws Exception;
}
