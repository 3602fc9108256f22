/*
 * Integer codes for message payload kinds; the messaging service checks IMAGE and FILE to decide
 * which payloads to base64-encode.
 */
package messagingmodule.wlius.com.Utils;

public class DataTypeIds {
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final int AUDIO = 3;
    public static final int VIDEO = 4;
    public static final int DOCUMENT = 5;
    public static final int FILE = 6;
}
