/*
 * String constants for three action names: GetMessages, AddMessage and SetAsRead.
 */
package messagingmodule.wlius.com.Utils;

public class MapActions {
    public static final String GET_MESSAGES = "GetMessages";
    public static final String SEND_TEXT_MESSAGE = "AddMessage";
    public static final String SEND_READ_RECEIPT = "SetAsRead";
}
