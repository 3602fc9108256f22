/*
 * Two string constants, "Data" and "Messaging", for callers to reference by name.
 */
package messagingmodule.wlius.com.Utils;

public class MapControllers {
    public static final String DATA = "Data";
    public static final String MESSAGING = "Messaging";
}
