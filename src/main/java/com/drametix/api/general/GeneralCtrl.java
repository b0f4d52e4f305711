/*
 * Wraps a separate service, reached through the IGeneralCtrlAidl interface, that sets the device
 * language and current keyboard and reads serial and build numbers. The constructor stores the
 * application context, creates one shared ServiceHandler with a connection callback, and checks
 * once whether the service package is installed. All of this state is static, so every instance
 * shares one binding. Each public call with non-empty input tries to bind, takes a ticket from the
 * handler, and calls the interface if the callback has set it. It turns the service reply or any
 * exception into a Bundle with errorCode and errorMsg, then releases the ticket.
 */
package com.drametix.api.general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethod;

import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IGeneralCtrlAidl;

import java.util.Collections;
import java.util.List;

public class GeneralCtrl{

	private static final String TAG = "DrametixSDK";
	
	public static final String BUNDLE_ERROR_CODE = "errorCode";
	public static final String BUNDLE_ERROR_MSG  = "errorMsg";	
		
	public static final int RESULT_CODE_SUCCESS = 0;	
	public static final int RESULT_CODE_ERROR = 1;
		
	private static final String PKG_API_SERVICE = "com.drametix.dmservice";
	private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.general";

	/**
	 * -1 means not yet checked, 1 means the package is installed and 0 means it is missing; being
	 * static, the package scan runs at most once for the class.
	 */
	private static int mServiceChecked = -1;
	
	private static Context mContext;
	/**
	 * Set and cleared only by the connection callback, so it is null until the service connects
	 * and again after a disconnect or dead binding; each public method tests it after trying to
	 * bind and reports "GeneralCtrlAidl is null." otherwise.
	 */
	private static IGeneralCtrlAidl GeneralCtrlAidl;
	private static ServiceHandler mServiceHandler;

	/**
	 * Constructor
	 * @param context Context
	 */
	public GeneralCtrl(Context context){
		// Each new instance overwrites this shared static field with its application context.
		mContext = context.getApplicationContext();

		// Only the first instance creates the handler, so later instances reuse it and the
		// callback built here.
		if(mServiceHandler == null)
			mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
	
		if(mServiceChecked == -1){			
            checkGeneralCtrlService();
        }
    }

	/*
	* Internal use Only
	* Check General Service Package	Name
	*/
    private void checkGeneralCtrlService(){
    	if( mServiceChecked != -1)
    		return;

        PackageManager pm = mContext.getPackageManager();
        // Scans every installed application with no flags; the loop stops at the first exact
        // package-name match.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean isFound = false;
        for (ApplicationInfo appInfo : packages) {
	    	if (appInfo.packageName.equals(PKG_API_SERVICE)) {
                isFound = true;
                break;
	    	}
         }

        if (isFound) {
        	Log.i(TAG, "GeneralCtrl, package " + PKG_API_SERVICE + " is found.");
        	mServiceChecked = 1;
        } else {
        	Log.e(TAG, "GeneralCtrl, package " + PKG_API_SERVICE + " is not found");
            mServiceChecked = 0;
        }
    }
	
	
	/*
	* Internal use Only 
	*
	*/
    private Bundle setBundleResult(int errorCode, String errorMsg){
    	// Both keys are always present, though errorMsg can be null when the service reply carried
    	// no message.
    	Bundle bundle = new Bundle();
    	bundle.putInt(BUNDLE_ERROR_CODE, errorCode);
    	bundle.putString(BUNDLE_ERROR_MSG, errorMsg);    	
		return bundle;
	}

    
	/*
	* Internal use Only 
	*
	*/
	private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
		return new ServiceHandler.ServiceConnectionCallback() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, String.format("GeneralCtrl, Service %s is connected", name.getShortClassName()));
				// From here on the public methods see a non-null interface and can call the
				// service.
				GeneralCtrlAidl = IGeneralCtrlAidl.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, String.format("GeneralCtrl, Service %s is disconnected", name.getShortClassName()));
				GeneralCtrlAidl = null;
			}
			
			@Override
			public void onBindingDied(ComponentName name) {
				// Cleared like a disconnect, so later calls report a null interface instead of
				// calling through a dead binder.
				GeneralCtrlAidl = null;
			}
		};
	}

	/*
	* Internal use Only 
	* Check was Call in main thread
	*
	*/
	private void ensureNotOnMainThread(Context context) throws IllegalStateException {
	    Looper looper = Looper.myLooper();
	    // Threads without a looper get null here and pass; only a thread running the context's
	    // main looper is rejected.
	    if (looper != null && looper == context.getMainLooper()) {
	        throw new IllegalStateException("calling this from your main thread can lead to deadlock");
	    }
	}	

	/*
	* Internal use Only 
	* Try to bind service
	*/
	private boolean tryToBindService(){

		try {
			// On the main thread the exception is caught and binding is skipped, but the calling
			// method still goes on with whatever interface is currently held.
			ensureNotOnMainThread(mContext);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			return false;
		}
		
		return mServiceHandler.bindService();

	}

	/**
	 * Set specific language
	 * 
	 * @param language           language such as "TW","CN"...
	 * @return errorCode         
	 *                           0         =     Success <br>
	 *                           1         =     Fail
	 * <b>Example</b>
	 * <pre>
	 *    Bundle rb = mGeneralCtrl.setLanguage("TW");
	 *    if(rb.getInt(GeneralCtrl.BUNDLE_ERROR_CODE) != GeneralCtrl.RESULT_CODE_SUCCESS) {
	 *   		Log.e(TAG, rb.getString(GeneralCtrl.BUNDLE_ERROR_MSG));
	 *    }
	 * </pre>
	 */
	public Bundle setLanguage(String language){
		
		Log.i(TAG, "GeneralCtrl, setLanguage(), language: " + language);

		// Null or "" is rejected before binding or taking a ticket, so nothing needs releasing on
		// this early return.
		if(TextUtils.isEmpty(language)){
			return setBundleResult(RESULT_CODE_ERROR, "GeneralCtrl, setLanguage failed: language cannot be empty.");
		}
				
		Bundle result;
	      
		tryToBindService();
		// The ticket is released after the if/else below, on both the success and the error
		// results.
		long ticket = mServiceHandler.getTicket();
		if ( GeneralCtrlAidl != null ) {
			try {
				Bundle tmpResult = GeneralCtrlAidl.setLanguage(language);			
				
		        // If the service reply has no errorCode key, getInt returns 0, which reads as
		        // RESULT_CODE_SUCCESS.
		        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
		        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
		            
		        result = setBundleResult(ServiceErrCode, ServiceErrMsg);			        
        	} catch (Exception e) {
        		e.printStackTrace();                
        		result = setBundleResult(RESULT_CODE_ERROR, String.format("GeneralCtrlAidl.setLanguage exception: %s",e.getMessage()));
        	}
		} else {
			result = setBundleResult(RESULT_CODE_ERROR, "GeneralCtrlAidl is null.");			
		}

		mServiceHandler.releaseTicket(ticket);
    	return result;			
	}
	
	/**
	 * setImeCurrentKeyboard, set specific keyboard.
	 * If only a package name is given, the first input method service of that package is used.
	 * 
	 * @param data           data such as "com.android.inputmethod.latin/.LatinIME"
	 * @return errorCode             
	 *                           0         =     Success <br>
	 *                           1         =     Fail
	 * <b>Example</b>
	 * <pre>
	 *    Bundle rb = mGeneralCtrl.setImeCurrentKeyboard("com.android.inputmethod.latin/.LatinIME");
	 *    if(rb.getInt(GeneralCtrl.BUNDLE_ERROR_CODE) != GeneralCtrl.RESULT_CODE_SUCCESS) {
	 *   		Log.e(TAG, rb.getString(GeneralCtrl.BUNDLE_ERROR_MSG));
	 *    }
	 * </pre>
	 */
	public Bundle setImeCurrentKeyboard(String data){
		
		Log.i(TAG, "GeneralCtrl, setImeCurrentKeyboard(), data: " + data);

		if(TextUtils.isEmpty(data)){
			return setBundleResult(RESULT_CODE_ERROR, "GeneralCtrl, setImeCurrentKeyboard failed: data cannot be empty.");
		}
		
		Bundle result;
	      
		tryToBindService();
		long ticket = mServiceHandler.getTicket();
		if ( GeneralCtrlAidl != null ) {
			
			// A value without "/" is treated as a bare package name and expanded; if that package
			// has no input method service the expansion is null and null is sent to the service.
			if(!data.contains("/")){
				data = getFullInputMethodString(data);
			}

			
			try {
				Bundle tmpResult = GeneralCtrlAidl.setImeCurrentKeyboard(data);			
				
		        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
		        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
		            
		        result = setBundleResult(ServiceErrCode, ServiceErrMsg);			        
        	} catch (Exception e) {
        		e.printStackTrace();                
        		result = setBundleResult(RESULT_CODE_ERROR, String.format("GeneralCtrlAidl.setImeCurrentKeyboard exception: %s",e.getMessage()));
        	}
		} else {
			result = setBundleResult(RESULT_CODE_ERROR, "GeneralCtrlAidl is null.");			
		}

		mServiceHandler.releaseTicket(ticket);
    	return result;			
	}

	/**
	 * Builds "package/service" for the first input method service in pkgName after sorting by
	 * display label; returns null for a null or empty name or when no service resolves.
	 */
	private String getFullInputMethodString(String pkgName){
		
		if(pkgName==null)return null;
		if(pkgName.length()<1)return null;
		
		String imeStr = null;
		
		final PackageManager pm = mContext.getPackageManager();
        // Services offering an input method declare this action in their intent filter, and
        // setPackage limits the query to the given package.
        Intent imeIntent = new Intent(InputMethod.SERVICE_INTERFACE, null);
        imeIntent.setPackage(pkgName);
        List<ResolveInfo> appList = pm.queryIntentServices(imeIntent, 0);

        // Sort the list by display name.
        Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo temp : appList) {
			 if (temp.serviceInfo!=null){
				 // replaceAll treats pkgName as a regular expression and strips it from the class
				 // name, so "com.example.ime" with service "com.example.ime.MyIme" gives
				 // "com.example.ime/.MyIme", while a class outside the package such as
				 // "com.other.Ime" gives "com.example.ime/com.other.Ime".
				 String tmpcmp = pkgName + "/" + temp.serviceInfo.name.replaceAll(pkgName, "");
				 Log.v(TAG, "getFullInputMethodString: cmp = " + tmpcmp);
				 imeStr = tmpcmp;
				 break;
			 }
		}
		
		return imeStr;
	}
	
	/**
	 * getDeviceSerialNumber, get device serial number
	 * 
	 * @return errorCode             
	 *                           0         =     Success <br>
	 *                           1         =     Fail
	 *        plus the values returned by the service
	 * <b>Example</b>
	 * <pre>
	 *    Bundle rb = mGeneralCtrl.getDeviceSerialNumber();
	 *    if(rb.getInt(GeneralCtrl.BUNDLE_ERROR_CODE) != GeneralCtrl.RESULT_CODE_SUCCESS) {
	 *   		Log.e(TAG, rb.getString(GeneralCtrl.BUNDLE_ERROR_MSG));
	 *    }
	 * </pre>
	 */
	public Bundle getDeviceSerialNumber(){
		
		Bundle result;
		tryToBindService();
		long ticket = mServiceHandler.getTicket();
		
		if ( GeneralCtrlAidl != null ) {
			try {
				Bundle tmpResult = GeneralCtrlAidl.getDeviceSerialNumber();			
				
		        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
		        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
		            
		        result = setBundleResult(ServiceErrCode, ServiceErrMsg);
		        // putAll copies every key from the service reply, so extra values such as the
		        // serial number reach the caller; errorCode and errorMsg are replaced by the
		        // service's own entries where it sent them.
		        result.putAll(tmpResult);
        	} catch (Exception e) {
        		e.printStackTrace();                
        		result = setBundleResult(RESULT_CODE_ERROR, String.format("GeneralCtrlAidl.getDeviceSerialNumber exception: %s",e.getMessage()));
        	}
			
		} else {				
			result = setBundleResult(RESULT_CODE_ERROR, "GeneralCtrlAidl is null.");
		}

		mServiceHandler.releaseTicket(ticket);
    	return result;			
	}
	
	/**
	 * getDeviceBuildNumber, get device build number
	 * 
	 * @return errorCode             
	 *                           0         =     Success <br>
	 *                           1         =     Fail
	 *        plus the values returned by the service
	 * <b>Example</b>
	 * <pre>
	 *    Bundle rb = mGeneralCtrl.getDeviceBuildNumber();
	 *    if(rb.getInt(GeneralCtrl.BUNDLE_ERROR_CODE) != GeneralCtrl.RESULT_CODE_SUCCESS) {
	 *   		Log.e(TAG, rb.getString(GeneralCtrl.BUNDLE_ERROR_MSG));
	 *    }
	 * </pre>
	 */
	public Bundle getDeviceBuildNumber(){
		
		Bundle result;
		tryToBindService();
		long ticket = mServiceHandler.getTicket();
		
		if ( GeneralCtrlAidl != null ) {
			try {
				Bundle tmpResult = GeneralCtrlAidl.getDeviceBuildNumber();			
				
		        int ServiceErrCode = tmpResult.getInt(BUNDLE_ERROR_CODE);
		        String ServiceErrMsg = tmpResult.getString(BUNDLE_ERROR_MSG);
		            
		        result = setBundleResult(ServiceErrCode, ServiceErrMsg);
		        // Same merge as for the serial number: every key the service returned, including
		        // the build number, is copied into the result.
		        result.putAll(tmpResult);
        	} catch (Exception e) {
        		e.printStackTrace();                
        		result = setBundleResult(RESULT_CODE_ERROR, String.format("GeneralCtrlAidl.getDeviceBuildNumber exception: %s",e.getMessage()));
        	}
			
		} else {				
			result = setBundleResult(RESULT_CODE_ERROR, "GeneralCtrlAidl is null.");
		}

		// Released on both branches, matching the ticket taken right after the bind attempt.
		mServiceHandler.releaseTicket(ticket);
    	return result;			
	}
}
