/*
 * Holds one planned route point as public fields with no behaviour: position, speed, address
 * parts, stop flags and counts.
 */
package com.calvirix.parentapp.model.plannedRoute;

public class PlanRouteItem {
      public int index;
      public double latitude;
      public double longitude;
      public double speed;
      public String address;
      public String street;
      public String city;
      public String state;
      public String zip;
      public boolean is_end;
      public double delta;
      public String note;
      public int order_size;
      public boolean is_stop_point;
      /**
       * All three times are kept as text, not parsed.
       */
      public String stop_time;
      public String from_time;
      public String until_time;
}
