/*
 * Restores feature and component selection in /product.xml from values recorded in the .play file.
 * execute fetches the product tree, and ReadChildren walks it depth-first from the root. Each
 * feature gets visible and then active, and each component gets active, all read through
 * getRecordedValue under keys "beanId:<id>.visible" and "beanId:<id>.active". getRecordedValue
 * rereads the whole .play file for every key.
 */
package com.bellano.ishield;

import com.installshield.product.ProductBean;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetFeaturesComponentsWizardAction extends WizardAction {
	public void execute(WizardBeanEvent event) {
		try {
			ProductService	ps = (ProductService)getService( "productService" );
			
			ProductTree t = ps.getSoftwareObjectTree("/product.xml", null);
			
			ProductBean root = t.getRoot();
			
			ReadChildren(ps, t, root);
		}
		catch (com.installshield.wizard.service.ServiceException e) {}
	}
	
	public void ReadChildren(ProductService ps, ProductTree t, ProductBean root) {
		int c = t.getChildCount (root);
		
		for (int i = 0; i < c; i++) {
			ProductBean b = t.getChild (root, i);
			
			// Beans of other types are not written, but their children are still walked.
			if ((b instanceof ProductFeature) || (b instanceof ProductComponent)) {
				String beanId = b.getBeanId();
				
				if (b instanceof ProductFeature) {
					try {
						// The recorded text is passed as a String, and a missing key writes "".
						String Visible = getRecordedValue("beanId:" + beanId + ".visible");
						ps.setProductBeanProperty("/product.xml", beanId, "visible", Visible);
					}
					catch (com.installshield.wizard.service.ServiceException e) {
						// This return leaves only the current level: the remaining siblings and
						// their subtrees are skipped, while the caller carries on with its own
						// next child.
						return;
					}
				}
				try {
					String Active = getRecordedValue("beanId:" + beanId + ".active");
					ps.setProductBeanProperty("/product.xml", beanId, "active", Active);
				}
				catch (com.installshield.wizard.service.ServiceException e) {
					return;
				}
			}
			
			// Recursing after the writes means each parent's values are set before its children's.
			ReadChildren(ps, t, b);
		}
	}
	
	private String getRecordedValue(String Key) {
		try {	
	    	StringBuffer buffer = new StringBuffer();
	    	WizardBean wizardBean;
				
			wizardBean = getWizardTree().findWizardBean("advancedlogcreatewizardaction");
			AdvancedLogCreateWizardAction logWizardAction = (AdvancedLogCreateWizardAction)wizardBean;
	    	String Path = logWizardAction.getPlay();
			
			FileInputStream fis = new FileInputStream(Path);
			try {
			InputStreamReader isr = new InputStreamReader(fis, "UTF8");
			Reader in = new BufferedReader(isr);
	          
	    	int ch;
	    	while ((ch = in.read()) > -1) {
	    		buffer.append((char)ch);
	    	}
			
			in.close();
			} finally {
				fis.close();
			}
			
			String logFileBuffer;
			logFileBuffer = buffer.toString();
			
			// Takes the first occurrence, then skips one separator, so "beanId:f1.active=true"
			// yields "true".
			int pos = logFileBuffer.indexOf(Key);
			if (pos == -1)
				return "";
			pos += Key.length();
			pos++;
			
			int posend = pos;
			
			while (posend < logFileBuffer.length() && logFileBuffer.charAt(posend) != '\n' && logFileBuffer.charAt(posend) != '\r')
				posend++;
			
			return logFileBuffer.substring(pos, posend);
		}
		catch (java.io.IOException ex) {
			return "";
		}
	}
	
	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		support.putRequiredService("productService"); 
	}
}
