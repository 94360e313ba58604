/*
 * Checks for an installed runtime by running a bundled checker program rather than reading the
 * registry. build takes VSCRTCheck.exe and VSCRTTestDll.dll from a platform-specific folder under
 * IS_HOME and stores them as resources keyed by bean id and platform. evaluateTrueCondition reads
 * them back under the same keys, so platform must have the same value at build and at evaluation.
 * Outcomes are printed to stdout and, when a gslogall bean exists, also written to its log.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Copies a check executable and its test DLL, bundled under beanId/platform, into a new folder
 * of its own under java.io.tmpdir that only the current user can reach where the file system has
 * POSIX permissions. It then runs the executable and treats exit code 0 as installed. Every other
 * outcome gives false.
 */
public class IsVC2010InstalledWizardBeanCondition extends WizardBeanCondition
{
    /**
     * Part of both the build source folder and the resource keys. If left empty, the key becomes
     * beanId//VSCRTCheck.exe.
     */
    private String platform = "";

    public static final String VSCRTCHECKEXENAME = "VSCRTCheck.exe";
    public static final String VSCRTTESTDLLNAME = "VSCRTTestDll.dll";

    public IsVC2010InstalledWizardBeanCondition()
    {
       setImmutable(false);  
    }

    public boolean evaluateTrueCondition()
    {
        GSLogAll		gsLogAll = null;
        WizardBean		wizardBean;
        
        // Logging through gslogall is optional; without that bean, messages go only to stdout.
        wizardBean = getWizardBean().getWizardTree().findWizardBean("gslogall");
        if(wizardBean != null) 
     		  gsLogAll = (GSLogAll)wizardBean;           
        
         
    	String path;
    	try
    	{
    	    // No other user can write into this folder between the copy and the launch.
    	    path = Files.createTempDirectory("VSCRTCheck").toString();
    	}
    	catch(IOException ex)
    	{
    	    return false;
    	}
    	
    	try
    	{
            // Uses the same key scheme as putResource in build, for example
            // beanId/x64/VSCRTCheck.exe for platform x64.
            URL source = getWizardBean().
    		    getServices().getResource(getWizardBean().getBeanId() +
                                          "/" + platform + "/" + VSCRTCHECKEXENAME);
            File dest = new File(path, VSCRTCHECKEXENAME);
        
            InputStream in = source.openStream();
            FileOutputStream out = new FileOutputStream(dest);
        
            byte[] buffer = new byte[1024];
            int read;
        
            // Copies in 1 KB chunks. read returns 0 only for an empty buffer, so the > 0 test
            // stops just at end of stream (-1).
            while((read = in.read(buffer)) > 0) {
                 out.write(buffer, 0, read);
            }

            in.close();
            out.close();


            // The DLL goes into the same folder as the checker, next to the executable that is
            // run.
            source = getWizardBean().
    			getServices().getResource(getWizardBean().getBeanId() +
                                             "/" + platform + "/" + VSCRTTESTDLLNAME);
            dest = new File(path, VSCRTTESTDLLNAME);
        
            in = source.openStream();
            out = new FileOutputStream(dest);
        
            buffer = new byte[1024];
        
            while((read = in.read(buffer)) > 0) {
                 out.write(buffer, 0, read);
            }

            in.close();
            out.close();
        
            
            String exePath = path + "/" + VSCRTCHECKEXENAME;
        
            Process p = null;
            try
            {
                // Passing an array keeps a temp path with spaces as one argument. A failed launch
                // leaves p null and falls through to cleanup and false.
                p = Runtime.getRuntime().exec(new String[]{exePath});
            }
            catch(IOException ioex)
            {
            }
        
            if(p != null)
            {
                try
                {
                    // Blocks until the checker exits. An interrupt is swallowed and also ends in
                    // cleanup and false.
                    p.waitFor();
        
                    if(p.exitValue() == 0)
                	{
                    	// The success path deletes the copies and their folder itself, because the
                    	// return skips the cleanup at the end of the method.
                    	new File(path, VSCRTCHECKEXENAME).delete();
                    	new File(path, VSCRTTESTDLLNAME).delete();
                    	new File(path).delete();
                    	// vc2010 is installed
                    	{
                            System.out.println("Vcredist installed.");
                            if(gsLogAll != null)
                                 gsLogAll.log("IsVC2010InstalledWizardBeanCondition: " +
                                              "Vcredist installed");
                        }
                    		
                    	return true;
                	}
                	else
                	{
                    {
                            System.out.println("Vcredist not installed.");
                            if(gsLogAll != null)
                                 gsLogAll.log("IsVC2010InstalledWizardBeanCondition: " +
                                                 "Vcredist not installed");
                    }
                        
                	}
                }
                catch(InterruptedException iex)
                {
                }
            }
    	}
    	catch(IOException ex)
    	{
    	}
    
    
	    // Files are deleted before the folder because File.delete removes a directory only when it
	    // is empty. Failed deletes are ignored.
	    new File(path, VSCRTCHECKEXENAME).delete();
	    new File(path, VSCRTTESTDLLNAME).delete();
	    new File(path).delete();
    	return false;
    }


    public String defaultName()
    {
        return "Is VC 2010 Installed Wizard Bean Condition";
    }

    public String describe()
    {
        String msg;
      
        // The message switches on getEvaluate() being 2; every other value gives the positive
        // form.
        if (getEvaluate() == 2)
            msg = "VC must not be installed";
        else
            msg = "VC must be installed";

        return msg;
    }

    public void build(WizardBuilderSupport support)
    {
        super.build(support);

        try
        {
            // Example: with platform x64 the source folder resolves to
            // IS_HOME/Programs/VSCRTCheck.2010.x64, since substring(0,10) of VSCRTCheck.exe is
            // VSCRTCheck.
            String path = getWizardBean().getServices().resolveString("$A(IS_HOME)/Programs/" + VSCRTCHECKEXENAME.substring(0,10) + ".2010.");
        	path += platform;

            // The first argument is the file on the build machine; the second is the key that
            // evaluateTrueCondition later passes to getResource.
            support.putResource(path + "/" + VSCRTCHECKEXENAME, getWizardBean().getBeanId() + "/" + platform + "/" + VSCRTCHECKEXENAME);

            support.putResource(path + "/" + VSCRTTESTDLLNAME, getWizardBean().getBeanId() + "/" + platform + "/" + VSCRTTESTDLLNAME);
        }
        catch(IOException ioexception)
        {
            // A failed resolve or put is only logged, and the build continues.
            logEvent(this, "err", ioexception);    
        }
    }

    public void setPlatform(String platform)
    {
       this.platform = platform;
    }

    public String getPlatform()
    {
       return platform;
    }
}
