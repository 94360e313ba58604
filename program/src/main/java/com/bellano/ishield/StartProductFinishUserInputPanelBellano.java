/*
 * Finish panel that holds a product path and reports, through its first check-box field, whether
 * to start the product; it can also set the text of its first label field.
 */
package com.bellano.ishield;

import com.installshield.wizardx.panels.UserInputField;

public class StartProductFinishUserInputPanelBellano extends UserInputPanelBellano {

	private String productPath;
	
	public boolean toRunProduct() {
		
		if (getCheckBoxField() == null) {
			
			return false;
		}
		
		// Only the exact value run starts the product; a null value here throws
		// NullPointerException.
		if (getCheckBoxField().getValue().equals("run")) {
			
			return true;
		}
		
		return false;
	}
	
	private UserInputField getCheckBoxField() {
		
		UserInputField[] fields = getFields();
		
		for (int i = 0; i < fields.length; i++) {
			
			if (fields[i].getType() == UserInputField.CHECK_BOXES) { // check box field
				
				return fields[i];
			}
		}
		
		return null;
	}
	
	public void setLabelText(String text) {
		
		if (getLabelField() != null) {
		
			getLabelField().setValue(text);
		}
	}
	
	private UserInputField getLabelField() {
		
		UserInputField[] fields = getFields();
		
		for (int i = 0; i < fields.length; i++) {
			
			if (fields[i].getType() == UserInputField.LABEL) { // label field
				
				return fields[i];
			}
		}
		
		return null;
	}
	
	public String getProductPath() {
	
		return productPath;
	}
	
	public void setProductPath(String path) {
		
		productPath = path;
	}
}
