/*
 * Console variant of the finish panel that only inherits its behaviour.
 */
package com.bellano.ishield;

public class BIMServerFinishUserInputPanelBellanoConsoleImpl extends UserInputPanelBellanoConsoleImpl {
}
