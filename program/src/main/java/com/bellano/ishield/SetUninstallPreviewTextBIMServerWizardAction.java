/*
 * Builds HTML text for a text display panel, made of the beFromDir text followed by the install
 * location in a blockquote. On Mac OS X, execute resolves the location right away and converts it
 * through the Mac file utility service. On other systems it leaves the $P(absoluteInstallLocation)
 * placeholder in the text. build registers the services, resource bundles and classes this needs,
 * including that service when the build runs on Mac OS X. The static Class fields cache classes
 * loaded by name on first use.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class SetUninstallPreviewTextBIMServerWizardAction extends com.installshield.wizard.WizardAction
{
   private String text;
   /**
    * The leading part of the text. execute copies it into text, and the setter supplies it.
    */
   private String beFromDir;

   static Class gsMacFileUtilsServiceClass;
   static Class osClass;

   
   public SetUninstallPreviewTextBIMServerWizardAction()
   {}

   public void execute(com.installshield.wizard.WizardBeanEvent event)
   {
      // The bean id is fixed, and the cast below assumes that bean is a
      // TextDisplayPanelBellano.
      WizardBean mywizard = this.getWizardTree().findWizardBean( "uninstallpreviewtextdisplaypanelgraphisoft" );
      TextDisplayPanelBellano textDisplayPanelBellano = (TextDisplayPanelBellano) mywizard;
      // The text is rebuilt from beFromDir on each run, so running the action again does not
      // append a second location.
      text = beFromDir;
      // On Mac OS X the location must be a real path before it can be converted, so the
      // placeholder is resolved here.
      if( com.bellano.util.OS.isMacOSX() )
      {
         String HfsStyleAbsoluteInstallLocation = toHfsStylePath( resolveString( "$P(absoluteInstallLocation)" ) );
         text += "<blockquote>" + 
                 HfsStyleAbsoluteInstallLocation + 
                 "</blockquote>";
      }
      else
      {
         text += "<blockquote>$P(absoluteInstallLocation)</blockquote>";
      }
      textDisplayPanelBellano.setText( text );
   }

   /**
    * Returns the path unconverted when the service cannot be obtained, and the failure is only
    * logged.
    */
   private String toHfsStylePath( String path )
   {
      GSMacFileUtilsService mfService = null;
      try
      {
         // The Class is loaded once and cached, and only its name is passed to the service
         // manager. loadClass throws NoClassDefFoundError if the class is missing.
         mfService = (GSMacFileUtilsService) GSServiceManager.getServiceManager().getService( (gsMacFileUtilsServiceClass == null ? gsMacFileUtilsServiceClass = loadClass( "com.bellano.ishield.services.GSMacFileUtilsService" ) : gsMacFileUtilsServiceClass).getName(), this );
      }
      catch ( GSServiceException gssex )
      {
         logEvent(this, "err", gssex);
      }
      if( mfService != null )
         return mfService.toHfsStylePath( path );

      return path;
   }

   public void build( WizardBuilderSupport support )
   {
      // Declares the services that must be present at run time.
      support.putRequiredService( "productService" );
      support.putRequiredService( "fileService" );
      try
      {
         support.putResourceBundles(
                       "GR_Strings" );
         support.putResourceBundles(
                       "com.installshield.product.i18n.ProductResources" );
         GSServiceManager.putClasses( support );
         // Adds the OS class that execute calls, loading and caching it on first use.
         support.putClass( (osClass == null ? osClass = loadClass( "com.bellano.util.OS" ) : osClass).getName() );

         // This test runs at build time, so the Mac service is registered only when the build
         // itself runs on Mac OS X.
         if( com.bellano.util.OS.isMacOSX() )
         {
            try
            {
               GSServiceManager.getServiceManager().putService( (gsMacFileUtilsServiceClass == null ? gsMacFileUtilsServiceClass = loadClass( "com.bellano.ishield.services.GSMacFileUtilsService" ) : gsMacFileUtilsServiceClass).getName(), support );
            }
            catch ( GSServiceException gssex )
            {
               logEvent(this, "err", gssex);
            }
         }
      }
      catch ( IOException ioex )
      {
         // An IOException from any put call skips the registrations after it and is only logged.
         logEvent(this, "err", ioex);
      }
   }

   public void setBeFromDir( String beFromDir )
   {
      this.beFromDir = beFromDir;
   }

   public String getBeFromDir()
   {
      return this.beFromDir;
   }

   // Convenience method used to support the .class syntax for
   // older versions of the Java compiler
   static Class loadClass( String className )
   {
      try {
         // Converts the checked ClassNotFoundException into an unchecked error, so the inline
         // class lookups need no catch.
         return Class.forName( className );
      } catch ( java.lang.ClassNotFoundException ex ) {
         throw new java.lang.NoClassDefFoundError( ex.getMessage() );
      }
   }
}
