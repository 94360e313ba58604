package com.bellano.ishield;

import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.util.OS;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.platform.win32.win32service.NTServiceStatus;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * IsRunningNewStyleBIMServerServiceWizardBeanCondition Class provides WizardBeanCondition which determines
 * if BIM Server Service run in the system or not
 */
public class IsRunningNewStyleBIMServerServiceWizardBeanCondition extends WizardBeanCondition
{
  /**
   * The name of the service to get the status of
   */
  private String serviceName = "";
  
  /**
   * Path fragment searched for in the process list on MacOS X
   */
  private String relativeServicePath = "";
  
  /**
   * Contructs the IsRunningNewStyleBIMServerServiceWizardBeanCondition
   */
  public IsRunningNewStyleBIMServerServiceWizardBeanCondition()
  {
    super();
  }

  //---------------------------------------------------------------------------
  // WizardBeanCondition imlementation
  //---------------------------------------------------------------------------

  /**
   * On Windows returns a value indicating whether the service is started or not,
   * on MacOS X whether a process containing the relative service path is running.
   * 
   * @return true if the service is running; 
   * false if it is not running or the service could not be accessed
   */
  public boolean evaluateTrueCondition()
  {
    // On Windows
    if (!OS.isMacOSX())
    {
      try
      {
        // win32Service is looked up at evaluation time, so build must have required it on Windows.
        // serviceName is passed through resolveString before the status query.
        WizardServices wizardservices = getWizardBean().getWizard().getServices();

        // This WizardService is invisible on MacOS X, on Windows it gets the status of the service.
        Win32Service win32service = (Win32Service) wizardservices.getService("win32Service");

        // Get the  status of the service
        NTServiceStatus ntservicestatus = win32service.queryNTServiceStatus(wizardservices.resolveString(serviceName));
    
        // 4: service running
        if (ntservicestatus.getCurrentState() == 4)
        {
          return true;
        }
      }
      catch (ServiceException serviceexception)
      {
        // A ServiceException is printed and the condition is false.
        System.out.println(serviceexception.getLocalizedMessage());
      }

      return false;
    }
    else{
      // On MacOS X the process list is searched for the relative service path
      
      Process p = null;
      BufferedReader input = null;
      // Stays false unless a matching line is seen, so an IOException from exec or from reading
      // also gives false.
      boolean ret = false; 
      try
      {
        // -ax lists processes of every user, including those without a terminal. -w given twice
        // lifts the width limit, so long command paths are not cut before the match.
        p = Runtime.getRuntime().exec("ps -ax -w -w");
        System.out.println("<<<" + relativeServicePath);
        // The ps output is decoded as UTF-8.
        input = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF8"));
        String line;

        while ((line = input.readLine()) != null) 
        {
        	System.out.println (">>>" + line);
          // Case-insensitive substring match on the whole ps line, so the path may appear anywhere
          // in the command. The first hit ends the scan.
          if (line.toUpperCase().indexOf(relativeServicePath.toUpperCase()) != -1)
          {
          	System.out.println("line of ps:" + line);
            System.out.println("new service run");
            ret = true;
            break;
          }
        }
        input.close();
      } 
      catch (IOException ioex) 
      {
      } 
      finally
      {
        if (input != null)
        {
          try
          {
            input.close();
          }
          catch (IOException closeex)
          {
          }
        }
        if (p != null)
        {
          try
          {
            p.getErrorStream().close();
          }
          catch (IOException closeex)
          {
          }
        }
      }
      
      if(p != null)
      {
        try
        {
          // Waits for ps to exit. An interrupt only stops the wait and leaves ret as found.
          p.waitFor();
        }
        catch (InterruptedException iex)
        {
        }
      }
      if(!ret)
      	System.out.println("new service no run");
      return ret;
    }
  }

  /**
   * The implementation puts WizardService classes which contains a GSServiceMeta
   * class field, in the <CODE>WizardBuilderSupport</CODE>.
   * It always puts the GSMacPropertyListService and GSMacUtilsService classes,
   * and on Windows it also requires the Win32Service.
   */
  public void build(WizardBuilderSupport support)
  {
    try
    {
      // it puts classes
      GSServiceManager.putClasses(support);

      // The Win32Service, which is required only on Windows, is put into the WizardBuilderSupport
      if (!OS.isMacOSX())
      {
        // Required only on Windows, the only place evaluateTrueCondition uses it.
        support.putRequiredService("win32Service");
      }

      try
      {
        // Put on both OSes, unlike the Win32Service.
        GSServiceManager.getServiceManager().putService(GSMacPropertyListService.NAME, support);
        // The class is loaded by name on first use and cached in gsMacUtilsServiceClass. Its name
        // is the service key. If the put above throws, this one is skipped.
        GSServiceManager.getServiceManager().putService((gsMacUtilsServiceClass == null ? (gsMacUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacUtilsService")) : gsMacUtilsServiceClass).getName(), support);
      }
      catch (GSServiceException gssex)
      {
        logEvent(this, "err", gssex);
      }
    }
    catch (IOException ioex)
    {
      logEvent(this, "err", ioex);
    }
  }
  
  public void setServiceName(String serviceName)
  {
    this.serviceName = serviceName;
  }
  
  public String getServiceName()
  {
    return this.serviceName;
  }
  
  public void setRelativeServicePath(String relativeServicePath)
  {
    this.relativeServicePath = relativeServicePath;
  }
  
  public String getRelativeServicePath()
  {
    return this.relativeServicePath;
  }

  /**
   * Return the name of this condition.
   * @return the default name for this condition.
   */
  public String defaultName()
  {
    return "Is Running New Style BIM Server Service Condition";
  }

  /**
   * Returns a description of this condtion.
   * @return a description of this condition.
   */
  public String describe()
  {
    String msg = "Standard Wizard must ";
    if (getEvaluate() == 2)
      msg += "not ";

    msg += "be enabled.";

    return msg;
  }
  
  // Cached class object of the GSMacUtilsService
  static Class gsMacUtilsServiceClass;

  /**
   * Attempts to load the specified class.
   * @param name the name of the class to load.
   * @return the Class object for the specified name.
   * @exception NoClassDefFoundError if the specified class could not be loaded.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    } 
    catch (ClassNotFoundException e)
    {
      // Rethrown as an Error, which the GSServiceException and IOException catches in build do not
      // catch, so a missing class ends build.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
} // end of IsRunningNewStyleBIMServerServiceWizardBeanCondition class
