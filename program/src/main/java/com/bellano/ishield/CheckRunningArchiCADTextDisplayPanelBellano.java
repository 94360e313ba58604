package com.bellano.ishield;

/**
 * Text panel that keeps the user from going on while the install folder is locked or ArchiCAD is
 * running (see CheckRunningArchiCADTextDisplayPanelBellanoSwingImpl). The text, Next label and
 * canExit members are those of CheckDestinationTextDisplayPanelBellano.
 */
public class CheckRunningArchiCADTextDisplayPanelBellano extends CheckDestinationTextDisplayPanelBellano
{
}
