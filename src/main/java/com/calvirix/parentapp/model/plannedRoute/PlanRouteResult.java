/*
 * Wraps the list of planned route points; null until assigned.
 */
package com.calvirix.parentapp.model.plannedRoute;

import java.util.List;

public class PlanRouteResult {
      public List<PlanRouteItem> plannedRoute;
}
