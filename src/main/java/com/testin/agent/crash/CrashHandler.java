/*
 * Handles uncaught exceptions by turning the stack trace into a crash report, sending it to the
 * /cpi/crash endpoint and then handing the throwable on to the handler that was the default when
 * this singleton was built. reportCrash starts a report thread and busy-waits until the volatile
 * crashReported flag turns true, which handleReport sets once its sending attempt ends.
 * handleReport bundles the new report with any pending submit body from ReportStatusStore, and
 * stores the report through CrashStorage when offline, on an empty response, on a nonzero en code
 * or on an error. sendException posts internal errors and swallows its own failures.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.Logger;
import com.testin.agent.model.JsonPayload;
import com.testin.agent.report.ReportInfo;
import com.testin.agent.report.ReportStatusStore;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.CrashUtil;
import com.testin.agent.util.DeviceInfo;
import com.testin.agent.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured once in the constructor; uncaughtException forwards to it after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    Context context;
    
    /**
     * Volatile because a report thread writes it while reportCrash polls it on the crashing
     * thread; once true, any further uncaught exception ends the process.
     */
    volatile boolean crashReported = false;
    boolean exceptionReported = false;

    private CrashHandler( Context ctx ) {
        context = ctx;
        saveDefaultHandler();
    }
    
    /**
     * Not synchronized; the context from the first call is kept and contexts passed later are
     * ignored.
     */
    public static CrashHandler getInstance( Context ctx ) {
        if ( null == instance ) {
            instance = new CrashHandler( ctx );
        }
        
        return instance;
    }

    private void saveDefaultHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    void handleReport( ReportInfo report ) {
    	
    	JsonPayload sumBody = new JsonPayload();
    	ReportStatusStore status = new ReportStatusStore( context );
    	JsonPayload submitBody = status.getSubmitBody();
    	boolean hasSubmitBody = false;
    	
    	// Offline: keep the report for a later attempt and mark it reported so a waiting
    	// reportCrash returns.
    	if( !NetworkUtil.isNetworkAvailable( context ) ) {
			CrashStorage.save( context, report );
			Logger.info("TesetinCrashHandler","Current network is disconnected or disabled");
			crashReported = true;
			return;
		} 
    	
    	// Only crash and exception reports fill the payload's type and body.
    	switch( report.getType() ) {
    		case ReportInfo.TYPE_CRASH:
    			sumBody.setType( "submit" );
    			sumBody.setBody( CrashStorage.buildCrashBody( report ) );
    		
    			break;
    		
    		case ReportInfo.TYPE_EXCEPTION:
    			sumBody.setType( "exception" );
    			sumBody.setBody( CrashStorage.buildExceptionBody( report ) );
    			
    			break;
    	}
    	
    	JSONArray array = new JSONArray();
    	array.put( sumBody.toJson() );
    	// A pending submit body travels in the same array, e.g. [crash, submit], and its status is
    	// updated from the one shared response.
    	if ( null != submitBody ) {
    		hasSubmitBody = true;
    		array.put( submitBody.toJson() );
    	}
    	
		try {
			CrashUtil.updateTimestamp( null );
			int timeout = DeviceInfo.getTimeout( context );
			String statUri = NetworkUtil.buildUrl("/cpi/crash");
			String strJSON = array.toString();
			String response = HttpSender.send(statUri, strJSON, "submore", timeout);
		
			if ( TextUtils.isEmpty( response ) ) {
				CrashStorage.save( context, report );				
				return;
			}
			
			// en 0 means accepted; any other value keeps the report stored and marks a pending
			// submit body as failed, and a response without en goes to the catch block.
			int en = new JSONObject(response).getInt( "en" );
			switch ( en ) {
			case 0:
				if( hasSubmitBody ) {
					status.onSubmitSuccess(-1);
				}
				break;
	
			default:
				CrashStorage.save( context, report );
				if ( hasSubmitBody ) {
					status.onSubmitFailure(-1);
				}
				break;
			}
		} catch ( Exception e ) {
			CrashStorage.save( context, report );
			sendException( e );
		} finally {
			// Runs on every exit from the try, including the empty-response return, so the wait
			// loop in reportCrash can end.
			crashReported = true;
		}
    }
    
    public static void sendException( Exception e ) {
    	try {
	    	JSONObject jsonRoot = new JSONObject();
	    	jsonRoot.put("et", CrashUtil.getStackTrace( e ) ); //put "et"
	    	String content = jsonRoot.toString();
	    	String statUri = NetworkUtil.buildUrl("/cpi/crash");
	    	// The last argument is 30 000, in the place where handleReport passes its device
	    	// timeout; any error here is only logged.
	    	HttpSender.send(statUri, content, "sdkcatch", 30*1000);
    	} catch (Exception ex) {
    		Logger.warn("TesetinCrashHandler", "Exception: " + ex.toString());
    	}
    }

    public void reportCrash( int errorType, String errorStack, String bcInfo ) {
    	if ( context == null ) {
    		sendException( new Exception( "mContext is null" ) );
    		return;
    	}
        
        CrashUtil.updateTimestamp( null );
		new CrashReportThread( this, errorType, errorStack, bcInfo ).start();

		// block until the report thread has finished
		while (!crashReported) {
			try {
				Thread.sleep(1);
			} catch ( Exception e ) {
				sendException( e );
			}
		}
    }
    
    public void reportException( int errorType, String errorStack, String bcInfo ) {
    	if ( context == null ) {
    		return;
    	}
    	
    	if ( exceptionReported ) {
    		Logger.warn("TesetinCrashHandler", "Exception info is reported");
    		return;
    	}
        
        CrashUtil.updateTimestamp( null );
		new ExceptionReportThread( this, errorType, errorStack, bcInfo ).start();
    }

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		
		// A crash arriving after a report has completed ends the process at once, with no second
		// report and no call to the default handler.
		if ( crashReported ) {
    		Logger.warn("TesetinCrashHandler", "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
    		return;
		}
		
		String crashstack = CrashUtil.getStackTrace( throwable );
		// Error type 0 and empty extra info; this call blocks until the report attempt ends, so
		// the default handler runs only afterwards.
		reportCrash( 0, crashstack, "" );
		
		defaultHandler.uncaughtException( thread, throwable );
	}
}
