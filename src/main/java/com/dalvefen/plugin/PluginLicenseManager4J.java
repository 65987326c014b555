/*
 * Guards compute-engine runs with per-feature license checkouts. getPluginLicenseManagers builds
 * and caches, per procedure ID, one manager per licensed feature its steps use, and adds each one
 * to a static registry; callers then drive isBusy, checkout and checkin on those managers. A
 * failed checkout stamps its failure time on registered managers of the same feature and marks
 * registered managers older than CHECKOUT_TIMEDOUT as TIMEDOUT, after which their isBusy throws.
 */
package com.dalvefen.plugin;

import com.dalvefen.iplugin.IComputeEngine;
import com.scigress.install.KnownEngines;
import com.scigress.install.License;
import com.scigress.install.License.Feature;
import com.scigress.install.License4JStorage;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginLicenseManager4J implements PluginLicenseManager
{
	static private final Logger	logger	= LogManager.getLogger(PluginLicenseManager4J.class);
	
	private enum Status
	{
		INIT	,
		CHECKOUT	,
		CHECKIN	,
		TIMEDOUT
	}

	/**
	 * 1000*60*2 = 120000 ms: after a failed checkout, isBusy reports busy for two minutes.
	 */
	static private int			CHECKOUT_INTERVAL	= 1000 * 60 * 2;	// set in milliseconds
	/**
	 * 1000*60*60*24 = 86400000 ms, one day counted from construction; a checkout failure after
	 * that raises CHECKOUT_TIMEDOUT.
	 */
	static public int			CHECKOUT_TIMEDOUT	= 1000 * 60 * 60 * 24;	// set in milliseconds

	/**
	 * Every manager handed out by getPluginLicenseManagers; the check-in and failure notices scan
	 * it to update other managers.
	 */
	static private ArrayList<PluginLicenseManager4J> licenses	= new ArrayList<PluginLicenseManager4J>();

	/*
	 * Map from procedure IDs to PluginLicenseManagers
	 */
	static private HashMap<String, PluginLicenseManager4J[]>	proc2lmgrs	= new HashMap<String, PluginLicenseManager4J[]>();

	/**
	 * Number of licenses taken by checkout and released by checkin as one block.
	 */
	private int									nProcesses;

	private Feature								feature;
	/**
	 * Written by other managers' notices as well as its own: the time of the last failed checkout
	 * of this feature at this process count or larger, or 0 after a check-in of the feature.
	 */
	private volatile long						lastCheckoutFailedTime;
	private long								lastCheckinTime;
	private long								submittedTime;
	private Status								status;

	private PluginLicenseManager4J( Feature feature, int nProcesses ) throws PluginLicenseException
	{
		this.nProcesses = nProcesses;
		this.feature = feature;
		this.submittedTime = System.currentTimeMillis();

		// A negative count skips the check; otherwise 8 processes requested against 4 available
		// licenses throws LICENSE_EXCEEDING at once.
		int availableCount = License4JStorage.getInstance().getAvailableLicenseCount( feature );
		if( 0 <= availableCount && availableCount < nProcesses )
		{
			StringWriter sw = new StringWriter();
			sw.write( "Specified parallel number " );
			sw.write( "<" + nProcesses + ">" );
			sw.write( " for the compute engine " );
			sw.write( "'" + feature + "'" );
			sw.write( " exceeds the number of licenses " );
			sw.write( "<" + availableCount + ">" );
			sw.write( " for this site." );
			throw new PluginLicenseException( sw.toString(), PluginLicenseException.LICENSE_EXCEEDING );
		}
		this.status = Status.INIT;
	}

	/**
	 * A second call with the same procedure ID returns the cached array and ignores later step
	 * changes; if a constructor throws, nothing is cached or registered.
	 */
	static public PluginLicenseManager[] getPluginLicenseManagers( Procedure procedure ) throws PluginLicenseException
	{
		if( proc2lmgrs.containsKey( procedure.getID() ) )
			return proc2lmgrs.get( procedure.getID() );

		// Keyed by feature, so steps sharing a license get one manager sized for the larger
		// request: steps asking 2 then 4 processes end with a 4-process manager, while 4 then 2
		// keeps the first.
		Map<License.Feature,PluginLicenseManager4J> f2lmgr = new HashMap<Feature, PluginLicenseManager4J>();
		for( int i = 0; i < procedure.getStepCount(); i++ )
		{
			IComputeEngine engine = procedure.getStep( i ).getEngine();
			KnownEngines knownEngine = KnownEngines.getEngine( engine.getName() );
			Feature feature = ( knownEngine != null ) ? knownEngine.getEngineLicense() : null;
			// Steps whose engine is not a KnownEngines entry or has no license feature are
			// skipped.
			if( null != feature )
			{
				PluginLicenseManager4J lmgr = f2lmgr.get( feature );
				if( ( null == lmgr ) || ( lmgr.getNumberOfProcesses() < engine.getNumberOfRequestedProcesses() ) )
				{
					lmgr = getPluginLicenseManager( engine );
					f2lmgr.put( feature, lmgr );
				}
			}
		}

		PluginLicenseManager4J[] lmgrs = new PluginLicenseManager4J[f2lmgr.size()];
		Iterator<Entry<Feature, PluginLicenseManager4J>> it = f2lmgr.entrySet().iterator();
		for( int i = 0; i < lmgrs.length; i++ )
		{
			Entry<Feature, PluginLicenseManager4J> me = it.next();
			lmgrs[i] = me.getValue();
			// Only managers left in the map are registered; one replaced during the loop is
			// dropped.
			licenses.add( me.getValue() );
		}

		proc2lmgrs.put( procedure.getID(), lmgrs );
		return lmgrs;
	}

	static private PluginLicenseManager4J getPluginLicenseManager( IComputeEngine engine )
			throws PluginLicenseException
	{
		KnownEngines knownEngine = KnownEngines.getEngine( engine.getName() );
		Feature feature = ( knownEngine != null ) ? knownEngine.getEngineLicense() : null;
		if( null != feature )
			return new PluginLicenseManager4J( feature, engine.getNumberOfRequestedProcesses() );
		else
			return null;
	}

	@Override
	public Feature getFeature()
	{
		return feature;
	}

	/**
	 * Busy means a checkout of this feature failed within CHECKOUT_INTERVAL: a failure at time t
	 * reports busy until t + 120000 ms.
	 */
	@Override
	public boolean isBusy() throws PluginLicenseException
	{
		if( status == Status.TIMEDOUT )
			throw new PluginLicenseException( getTimedOutMessage(), PluginLicenseException.CHECKOUT_TIMEDOUT );

		if( lastCheckoutFailedTime < lastCheckinTime )
			return false;
		if( CHECKOUT_INTERVAL < System.currentTimeMillis() - lastCheckoutFailedTime )
			return false;
		return true;
	}

	@Override
	public void checkout() throws PluginLicenseException
	{
		if( !License4JStorage.getInstance().checkout( feature, nProcesses ) )
		{
			long currentTime = System.currentTimeMillis();
			// Stamped before the timeout test, so overdue managers are marked TIMEDOUT even on the
			// call that times out.
			noticeCheckoutFailed( currentTime );
			if( CHECKOUT_TIMEDOUT < ( currentTime - submittedTime ) )
				throw new PluginLicenseException( getTimedOutMessage(), PluginLicenseException.CHECKOUT_TIMEDOUT );
			throw new PluginLicenseException( getCheckoutFailedMessage(), PluginLicenseException.CHECKOUT_FAILED );
		}
		status = Status.CHECKOUT;
	}

	@Override
	public void checkin()
	{
		// Releases the same count checkout took; the status becomes CHECKIN without checking the
		// current status.
		License4JStorage.getInstance().release( feature, nProcesses );
		noticeCheckinLicense( feature );
		status = Status.CHECKIN;
	}

	@Override
	public String toString()
	{
		return feature + "(" + nProcesses + ")";
	}

	private int getNumberOfProcesses()
	{
		return nProcesses;
	}

	private String getTimedOutMessage()
	{
		StringWriter sw = new StringWriter();
		sw.write( "License request for '" );
		sw.write( feature.name() );
		sw.write( "' " );
		// The processor count appears only for multi-process requests, e.g. "License request for
		// 'F' in 4 processors has been timed out. <86400 seconds passed>".
		if( 1 < getNumberOfProcesses() )
		{
			sw.write( "in " + getNumberOfProcesses() );
			sw.write( " processors " );
		}
		sw.write( "has been timed out." );
		sw.write( " <" + ( CHECKOUT_TIMEDOUT / 1000 ) );
		sw.write( " seconds passed>" );
		return sw.toString();
	}

	private String getCheckoutFailedMessage()
	{
		StringWriter sw = new StringWriter();
		sw.write( "License request for '" );
		sw.write( feature.name() );
		sw.write( "' " );
		if( 1 < getNumberOfProcesses() )
		{
			sw.write( "in " + getNumberOfProcesses() );
			sw.write( " processors " );
		}
		sw.write( "has failed. Licensed number of users already reached." );
		return sw.toString();
	}

	/**
	 * Resets to 0 the failure time of registered managers with the given feature, so the interval
	 * check in isBusy no longer holds them back.
	 */
	private void noticeCheckinLicense( Feature feature )
	{
		for( int i = 0; i < licenses.size(); i++ )
		{
			lastCheckoutFailedTime = System.currentTimeMillis();
			if( licenses.get( i ).getFeature().equals( feature ) )
				licenses.get( i ).lastCheckoutFailedTime = 0;
		}
	}

	private void noticeCheckoutFailed( long currentTime )
	{
		int nProcesses = getNumberOfProcesses();
		for( int i = 0; i < licenses.size(); i++ )
		{
			PluginLicenseManager4J lmgr = licenses.get( i );
			// Only managers needing at least as many processes are stamped: a failed 4-process
			// request marks 4- and 8-process managers busy but not a 2-process one, which may
			// still fit.
			if( lmgr.getFeature().equals( feature ) && ( nProcesses <= lmgr.getNumberOfProcesses() ) )
				lmgr.lastCheckoutFailedTime = currentTime;

			// Tested for every registered manager, whatever its feature.
			if( CHECKOUT_TIMEDOUT < ( currentTime - lmgr.submittedTime ) )
			{
				lmgr.status = Status.TIMEDOUT;
				logger.error( "License for " + feature.name() + " timed out. It has been checked out on " +
						( new Date( lmgr.submittedTime ) ).toString() + " and now is " + ( new Date( currentTime ) ).toString() );
			}
		}
	}
}
