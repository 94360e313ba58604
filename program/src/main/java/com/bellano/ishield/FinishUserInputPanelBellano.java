package com.bellano.ishield;

/**
 * User input panel shown as a finish page, e.g. the list of missing files that
 * CheckInstalledComponentFiles fills in. It adds nothing to UserInputPanelBellano.
 */
public class FinishUserInputPanelBellano extends UserInputPanelBellano
{
}
