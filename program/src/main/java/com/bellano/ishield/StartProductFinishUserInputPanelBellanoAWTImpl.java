/*
 * AWT form of the finish panel, adding nothing to its parent.
 */
package com.bellano.ishield;

public class StartProductFinishUserInputPanelBellanoAWTImpl extends UserInputPanelBellanoAWTImpl {

}
