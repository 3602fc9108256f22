package messagingmodule.wlius.com.model;

import com.calvirix.parentapp.utils.JsonUtils;

/**
 * One message of a conversation, as stored locally and as sent to and received from the server.
 * Direction 1 is from this app to the school.
 */
public class MessageData {
    /**
     * Row id in the local database; not sent.
     */
    public transient long LocalId;
    public String ClientId;
    public String DriverId;
    public int DataTypeId;
    public String Data;
    public long CreateTime;
    public int Direction;
    public boolean IsSynced;

    public MessageData() {
    }

    public MessageData(String clientId, String driverId, int dataTypeId, String data, long createTime, int direction) {
        this.ClientId = clientId;
        this.DriverId = driverId;
        this.DataTypeId = dataTypeId;
        this.Data = data;
        this.CreateTime = createTime;
        this.Direction = direction;
    }

    /**
     * The JSON body that AddMessage takes.
     */
    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
