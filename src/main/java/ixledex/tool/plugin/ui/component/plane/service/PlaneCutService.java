/*
 * Declares a plane cut service class that has no fields and no methods.
 */
package ixledex.tool.plugin.ui.component.plane.service;

public class PlaneCutService {

}
