/*
 * Runs an installed-product lookup as an InstallShield wizard action. execute hands the wizard's
 * services, wizard tree and the GSServiceManager to a GSInstalledProductFinder, then calls
 * searchRealInstalled, searchOnlyRegistered and search in that order. For each search it keeps two
 * things in a matching field pair: the number of hits and the first element. The getters and
 * setters read and overwrite those pairs. build passes the names of the helper classes to the
 * builder support. The finder has to be supplied through the one-argument constructor, or assigned
 * by a subclass, before execute runs.
 */
package com.bellano.ishield;

import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

public class GSInstalledProductFinderAction extends WizardAction
{
	/**
	 * Finder that does all three searches. It is null after the no-argument constructor, and then
	 * execute only logs an error and leaves every result field as it was.
	 */
	protected GSInstalledProductFinder m_finder;
	/**
	 * Result of search(): the first product it returned, or null after a run with no hits.
	 * occurrenceFound holds the matching hit count.
	 */
	protected GSInstalledProduct m_product;
	protected GSInstalledProduct m_realInstalledProduct;
	protected GSInstalledProduct m_onlyRegisteredProduct;
	protected int occurrenceFound;
	protected int realInstalledOccurrenceFound;
	protected int onlyRegisteredOccurrenceFound;
	
	protected GSInstalledProductFinderAction()
	{
	}
	
	/**
	 * Rejects a null finder at construction, so an action made this way never takes the error
	 * branch in execute unless m_finder is later reassigned.
	 */
	protected GSInstalledProductFinderAction( GSInstalledProductFinder finder ) 
	{
		if( finder == null )
			throw new IllegalArgumentException( "Invalid installed product finder." );
		m_finder = finder;
	}
	
	public GSInstalledProduct getProduct()
	{
		return m_product;
	}
		
	public void setProduct( GSInstalledProduct product )
	{
		m_product = product;
	}

	public GSInstalledProduct getRealInstalledProduct()
	{
		return m_realInstalledProduct;
	}
		
	public void setRealInstalledProduct( GSInstalledProduct realInstalledProduct )
	{
		m_realInstalledProduct = realInstalledProduct;
	}
	
	public GSInstalledProduct getOnlyRegisteredProduct()
	{
		return m_onlyRegisteredProduct;
	}
		
	public void setOnlyRegisteredProduct( GSInstalledProduct onlyRegisteredProduct )
	{
		m_onlyRegisteredProduct = onlyRegisteredProduct;
	}
	
	public int getOccurrenceFound()
	{
		return occurrenceFound;
	}
	
	public void setOccurrenceFound( int occurrenceFound )
	{
		this.occurrenceFound = occurrenceFound;
	}
	
	public int getRealInstalledOccurrenceFound()
	{
		return realInstalledOccurrenceFound;
	}
	
	public void setRealInstalledOccurrenceFound( int realInstalledOccurrenceFound )
	{
		this.realInstalledOccurrenceFound = realInstalledOccurrenceFound;
	}
	
	public int getOnlyRegisteredOccurrenceFound()
	{
		return onlyRegisteredOccurrenceFound;
	}
	
	public void setOnlyRegisteredOccurrenceFound( int onlyRegisteredOccurrenceFound )
	{
		this.onlyRegisteredOccurrenceFound = onlyRegisteredOccurrenceFound;
	}

	/**
	 * Runs the base build, then passes the names of five helper classes to support.putClass. Each
	 * name comes from a Class object cached in a static field, and the lookup runs only while that
	 * field is still null. A class that cannot be loaded surfaces as NoClassDefFoundError from
	 * classForName. An IOException from putClass is logged under "err" and skips every putClass
	 * call after it.
	 */
	public void build( WizardBuilderSupport support ) 
	{
		super.build( support );
		try 
		{
		    support.putClass( ( GSInstalledProductFinderAction.gsInstalledProductClass == null ? GSInstalledProductFinderAction.gsInstalledProductClass = GSInstalledProductFinderAction.classForName( "com.bellano.ishield.GSInstalledProduct" ) : GSInstalledProductFinderAction.gsInstalledProductClass ).getName() );
		    support.putClass( ( GSInstalledProductFinderAction.gsInstalledProductFinderClass == null ? GSInstalledProductFinderAction.gsInstalledProductFinderClass = GSInstalledProductFinderAction.classForName( "com.bellano.ishield.GSInstalledProductFinder" ) : GSInstalledProductFinderAction.gsInstalledProductFinderClass ).getName() );
		    support.putClass( ( GSInstalledProductFinderAction.gsProductVersionClass == null ? GSInstalledProductFinderAction.gsProductVersionClass = GSInstalledProductFinderAction.classForName( "com.bellano.ishield.GSProductVersion" ) : GSInstalledProductFinderAction.gsProductVersionClass ).getName() );
		    support.putClass( ( GSInstalledProductFinderAction.gsProductVersionComparatorClass == null ? GSInstalledProductFinderAction.gsProductVersionComparatorClass = GSInstalledProductFinderAction.classForName( "com.bellano.ishield.GSProductVersionComparator" ) : GSInstalledProductFinderAction.gsProductVersionComparatorClass ).getName() );
		    support.putClass( ( GSInstalledProductFinderAction.gsInstalledProductCheckPanelClass == null ? GSInstalledProductFinderAction.gsInstalledProductCheckPanelClass = GSInstalledProductFinderAction.classForName( "com.bellano.ishield.GSInstalledProductCheckPanel" ) : GSInstalledProductFinderAction.gsInstalledProductCheckPanelClass ).getName() );
		}
		catch( IOException ioex )
		{
			logEvent( this, "err", ioex );
		}
	}

	/**
	 * Prints a trace line, then fills the three result pairs. Each pair is reset or overwritten on
	 * every run, so values from an earlier execute never survive a miss. Example: search()
	 * returning two products sets occurrenceFound to 2 and m_product to the first of them; the
	 * second is not kept anywhere.
	 */
	public void execute( WizardBeanEvent event )
	{
	    System.out.println( "GSInstalledProductFinderAction.execute" );
		
		if( m_finder == null )
			logEvent( this, "err", "Installed product finder is not specified." );
		else
		{
			// inicializalas
			m_finder.setServices( getServices() );
			// setServices and setStServices both receive getServices(). Together with the wizard
			// tree and the instance from GSServiceManager.getServiceManager(), all four are set
			// before the first search call is made.
			m_finder.setWizardTree( getWizardTree() );
			m_finder.setStServices( getServices() );
			m_finder.setStGSServiceManager( GSServiceManager.getServiceManager() );

			// Each search keeps its hit count and its first element. A null or empty result leaves
			// the count at 0 and the element null.
			GSInstalledProduct[] productsRealInstalled = m_finder.searchRealInstalled();
			realInstalledOccurrenceFound = 0;
			m_realInstalledProduct = null;
			if( ( productsRealInstalled != null ) && ( productsRealInstalled.length > 0 ) ) 
			{
			    realInstalledOccurrenceFound = productsRealInstalled.length;
			    m_realInstalledProduct = productsRealInstalled[0];
			} 
            
			GSInstalledProduct[] productsOnlyRegistered = m_finder.searchOnlyRegistered();
            onlyRegisteredOccurrenceFound = 0;
            m_onlyRegisteredProduct = null;
            if( ( productsOnlyRegistered != null ) && ( productsOnlyRegistered.length > 0 ) ) 
            {
                onlyRegisteredOccurrenceFound = productsOnlyRegistered.length;
                m_onlyRegisteredProduct = productsOnlyRegistered[0];
            }

			// As with the two searches above, a miss here sets m_product to null.
			GSInstalledProduct[] products = m_finder.search();
			if( ( products != null ) && ( products.length > 0 ) ) 
			{
			    occurrenceFound = products.length;
			    System.out.println( "Installed products found, selected: " + products[0] );
				m_product = products[0];
			}
			else 
			{
			    System.out.println( "Installed product not found." );
				m_product = null;
				occurrenceFound = 0;
			}
		}
	}
	
	/**
	 * Class objects cached by build. Each starts null and is filled on first use through
	 * classForName.
	 */
	static Class gsInstalledProductClass;
	static Class gsInstalledProductFinderClass;
	static Class gsProductVersionClass;
	static Class gsProductVersionComparatorClass;
	static Class gsInstalledProductCheckPanelClass;
	
	/**
	 * Wraps Class.forName and turns the checked ClassNotFoundException into NoClassDefFoundError
	 * carrying the same message. Because of this, the lookups in build need no catch of their own.
	 */
	static Class classForName(String name)
	{
	    try
	    {
	        return Class.forName( name );
	    }
	    catch( ClassNotFoundException e )
	    {
	        throw new NoClassDefFoundError( e.getMessage() );
	    }
	}
}
