/*
 * AWT variant of the finish panel that only inherits its behaviour.
 */
package com.bellano.ishield;

public class BIMServerFinishUserInputPanelBellanoAWTImpl extends UserInputPanelBellanoAWTImpl {
}
