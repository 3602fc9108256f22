/*
 * Holds one notification and defines its ordering and copying: compareTo sorts newest first by
 * CreatedOn, and copy builds a separate object whose Notes map is copied entry by entry.
 */
package com.calvirix.parentapp.model;

import java.util.HashMap;
import java.util.Map;

public class WliNotification implements Comparable<WliNotification>{
    public int Id  ;
    public long EventTime;
    public long CreatedOn ;
    public long MdtId;
    public String RFTagId;
    public String Text ;
    public String Title;
    public String Sound;
    public String SourceId;
    public String DriverId;
    public HashMap<Long,String> Notes;
    public int Type ;
    public String ColorCode ;
    public double latitude;
    public double longitude;

    @Override
    public int compareTo(WliNotification wliNotification) {
        // Arguments are swapped, giving descending order: with this.CreatedOn 100 and the other's
        // 300 the result is positive, so this one sorts after the newer one.
        return Long.compare(wliNotification.CreatedOn, this.CreatedOn);
    }

    public WliNotification copy(){
        WliNotification notification = new WliNotification();
        notification.Id = this.Id;
        notification.EventTime = this.EventTime;
        notification.CreatedOn = this.CreatedOn;
        notification.MdtId = this.MdtId;
        notification.RFTagId = this.RFTagId;
        notification.Text = this.Text;
        notification.Title = this.Title;
        notification.Sound = this.Sound;
        notification.SourceId = this.SourceId;
        notification.DriverId = this.DriverId;
        notification.latitude = this.latitude;
        notification.longitude = this.longitude;
        notification.ColorCode = this.ColorCode;
        notification.Type = this.Type;
        // A null or empty Notes leaves the copy's Notes null; otherwise the copy gets its own map,
        // holding the same immutable keys and strings.
        if(this.Notes != null && this.Notes.size() > 0){
            notification.Notes = new HashMap<>();
            for (Map.Entry<Long,String> item: this.Notes.entrySet()) {
                notification.Notes.put(item.getKey(),item.getValue());
            }
        }
        return  notification;
    }
}
