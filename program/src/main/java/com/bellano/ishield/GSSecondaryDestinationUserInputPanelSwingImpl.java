/*
 * Panel class with no added behavior, relying on its inherited implementation.
 */
package com.bellano.ishield;

public class GSSecondaryDestinationUserInputPanelSwingImpl
	extends GSUserInputPanelSwingImpl
{
}
