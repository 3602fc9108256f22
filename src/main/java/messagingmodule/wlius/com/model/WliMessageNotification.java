/*
 * Holds one message notification's fields in memory; sorting a list of them puts the newest first,
 * and copy gives a separate object with the same field values.
 */
package messagingmodule.wlius.com.model;

/**
 * In Memory class that holds the message notification data
 */

public class WliMessageNotification implements Comparable<WliMessageNotification>{
    public int Id;
    public long CreatedOn;
    public String Text;
    public String Title;
    public String Sound;
    public String DriverId;
    public String ImageUrl;

    @Override
    public int compareTo(WliMessageNotification wliNotification) {
        // The arguments are swapped so that a later CreatedOn comes first, e.g. 200 sorts before
        // 100.
        return Long.compare(wliNotification.CreatedOn, this.CreatedOn);
    }

    public WliMessageNotification copy(){
        WliMessageNotification notification = new WliMessageNotification();
        notification.Id = this.Id;
        notification.CreatedOn = this.CreatedOn;
        notification.Text = this.Text;
        notification.Title = this.Title;
        notification.Sound = this.Sound;
        notification.DriverId = this.DriverId;
        notification.ImageUrl = this.ImageUrl;
        return  notification;
    }
}
