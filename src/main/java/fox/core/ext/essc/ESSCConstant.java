/*
 * Holds the business id that ESSCNative passes to PKSDK when it initialises and signs.
 */
package fox.core.ext.essc;

public class ESSCConstant {

    /**
     *  -- biz 业务id
     * */
    public static final String BIZ_ID = "JKLYAPP";
}
