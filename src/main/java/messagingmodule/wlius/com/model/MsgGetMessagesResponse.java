/*
 * Holds the GetMessages reply; isStatusOk accepts "success" in any case, and hasData rejects a
 * null or empty list.
 */
package messagingmodule.wlius.com.model;

import java.util.List;

/**
 * The answer of GetMessages.
 */
public class MsgGetMessagesResponse {
    public static final String STATUS_OK = "success";

    public String status;
    public List<MessageData> data;

    public boolean isStatusOk() {
        return STATUS_OK.equalsIgnoreCase(status);
    }

    public boolean hasData() {
        return data != null && !data.isEmpty();
    }
}
