/*
 * Lets callers query or switch device modules (camera, GPS, USB, keyboards, doze mode and others)
 * through DCMO_Get and DCMO_Set, which return a Bundle, by calling one of several AIDL binder
 * interfaces chosen from the Machine flags and from which service packages are installed. The
 * constructor builds static ServiceHandlers once per process, and each handler's callback stores
 * or clears a static binder field. Package checks fill the shared mServiceChecked flag that both
 * public calls gate on. Each call renames the item with correctItemName, diverts DozeMode, binds
 * off the main thread, takes tickets, picks a ready binder, stamps errorCode and errorMsg into the
 * reply and then releases the tickets.
 */
package com.drametix.api.dmi;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.machine.Machine;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmi.IDmiAidl;
import com.drametix.dmi.IDmilAidl;
import com.drametix.dmservice.IDmiCtrlAidl;

import java.util.ArrayList;
import java.util.List;

public class DmiCtrl {
	private static final String TAG = "DrametixSDK";
	
	/**
	 * Keys and values stamped into every reply by setBundleResult; RESULT_CODE_SUCCESS or
	 * RESULT_CODE_ERROR goes under errorCode.
	 */
	public static final String BUNDLE_ERROR_CODE = "errorCode";
	public static final String BUNDLE_ERROR_MSG = "errorMsg";
	public static final int RESULT_CODE_SUCCESS = 0;
	public static final int RESULT_CODE_ERROR = 1;

	/**
	 * Keys read from the services' reply bundles; KEY_RESULT and KEY_STATUS are also rewritten
	 * into DCMO_Set replies.
	 */
	public static final String KEY_MODULE = "Module";
	public static final String KEY_STATUS = "Status";
	public static final String KEY_RESULT = "Result";
	public static final String KEY_MESSAGE = "Message";	
	
	/**
	 * Capitalized item names used on WD200, on HT730 and when the new package is present;
	 * correctItemName maps them to and from the lowercase names below.
	 */
	public static final String DMI_CAMERA = "Camera";
	public static final String DMI_TOUCH = "Touch";
	public final static String DMI_FLASHLIGHT = "Flashlight";
	public final static String DMI_PHYSICAL_KEYBOARD = "PhysicalKeyboard";
	public final static String DMI_VIRTUAL_KEYBOARD = "VirtualKeyboard";
	public final static String DMI_USB = "USB";
	public final static String DMI_USB_MTP_MODE = "UsbMtpMode";
	public final static String DMI_GPS = "GPS";
	public final static String DMI_BLUETOOTH = "Bluetooth";
	public final static String DMI_WLAN = "WLAN";
	public static final String DMI_WWAN = "WWAN";
	public final static String DMI_DOZE_MODE = "DozeMode";

	/**
	 * DCMO_Set accepts only ENABLE or DISABLE; NOT_SUPPORT is the status reported when no service
	 * supplied one.
	 */
	public static final int ENABLE = 1;
	public static final int DISABLE = 0;
	public static final int NOT_SUPPORT = 2;
	
	/**
	 * Bound with ACTION_BIND_SERVICE for DmiCtrlAidl and with ACTION_BIND_SERVICE_DCMO for
	 * DmiCtrlAidlOld.
	 */
	private static final String PKG_API_SERVICE = "com.drametix.dmservice";

	// New DMI service package
	private static final String PKG_API_SERVICE_NEW_DMI = "com.drametix.dmiservice";
	/**
	 * Used only on models other than WD200 and HT730, to bind the new package by explicit
	 * component.
	 */
	private static final String CLS_API_SERVICE_NEW_DMI = "com.drametix.dmiservice.DmiService";

	private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.dmi";
	private static final String ACTION_BIND_SERVICE_DCMO = "com.drametix.dmservice.action.Dcmo";
	private static final String ACTION_BIND_SERVICE_NEW_DMI = "com.drametix.dmiservice.action.bind";

	/**
	 * Lowercase names that the older service expects; correctItemName converts the public names to
	 * these when the new package is absent.
	 */
	private static final String DMI_USB_MTP_MODE_OLD = "usb_mtp_mode";
	private static final String DMI_GPS_OLD = "gps";
	private static final String DMI_VIRTUAL_KEYBOARD_OLD = "ime";
	private static final String DMI_USB_OLD = "usb";
	private static final String DMI_PHYSICAL_KEYBOARD_OLD = "keyboard";
	private static final String DMI_FLASHLIGHT_OLD = "flash";

	/**
	 * Shared by checkDMIService and checkDmiCtrlService: -1 means not yet checked, 1 means the
	 * package was found, 0 means it was not. It is static, so it is process-wide and set by the
	 * first constructor call.
	 */
	private static int mServiceChecked = -1;

	/**
	 * Application context, because the static handlers built from it outlive this instance.
	 */
	private Context mContext;
	/**
	 * Guards only the package scans in checkDmiCtrlService and checkDMIService; the binder fields
	 * are read and written without it.
	 */
	private static final Object DmiCtrlLock = new Object();

	/**
	 * Static binders, each set by one connection callback and set back to null on disconnect or
	 * binding death: DmiCtrlAidl by the dmservice dmi action, DmiCtrlAidlOld by its Dcmo action,
	 * wd200DmilAidl by dmiservice on WD200, and dmiAidl by dmiservice on other models.
	 */
	private static IDmiCtrlAidl DmiCtrlAidl;
	private static IDmiCtrlAidl DmiCtrlAidlOld;
	private static IDmilAidl wd200DmilAidl;
	private static IDmiAidl dmiAidl;
	private static IDmilAidl dmilAidl;

	/**
	 * mServiceHandler binds the service each model uses first, mDmServiceHandler binds dmservice
	 * and may be the same object, and mServiceHandlerOld binds the Dcmo action.
	 */
	private static ServiceHandler mServiceHandler;
	private static ServiceHandler mDmServiceHandler;
	private static ServiceHandler mServiceHandlerOld;

	/**
	 * Recomputed on each construction on models other than WD200 and HT730; it decides which way
	 * correctItemName renames items.
	 */
	private static boolean NewPackageFlag = false;

	/**
	 * Handlers are created only while null, so the first instance in the process fixes them and
	 * the callbacks they carry.
	 */
	public DmiCtrl(Context context) {
		mContext = context.getApplicationContext();
		if (Machine.WD200) {
			if (mServiceHandler == null) {
				mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE_NEW_DMI, ACTION_BIND_SERVICE_NEW_DMI,
						createWD200DMIServiceConnectionCallback());
			}
			if (mServiceChecked == -1) {
				// On WD200 this value is kept: the check at the end of the constructor sees it
				// already set and returns at once.
				checkDMIService();
			}
		} else if (Machine.HT730) {
			if (mServiceHandler == null) {
				mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE_NEW_DMI, ACTION_BIND_SERVICE_NEW_DMI,
						createDMIServiceConnectionCallback());
			}
			if (mServiceChecked == -1) {
				checkDMIService();

				// Resets the flag so that checkDmiCtrlService below scans again; on HT730 the
				// stored value therefore ends up saying whether dmservice is installed, and the
				// dmiservice result is only logged.
				mServiceChecked = -1;
			}

			if (mDmServiceHandler == null) {
				mDmServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE,
						createServiceConnectionCallback());
			}
			if (mServiceChecked == -1) {
				checkDmiCtrlService();
			}
		} else {
			// Scans every installed package on each construction, unlike the one-time checks
			// guarded by mServiceChecked.
			NewPackageFlag = checkPkgExist(PKG_API_SERVICE_NEW_DMI);
			if (mServiceHandler == null) {
				if (NewPackageFlag) {
					Log.i(TAG, "DmiCtrl, com.drametix.dmiservice is Exist...");
					ComponentName componentName = new ComponentName(PKG_API_SERVICE_NEW_DMI, CLS_API_SERVICE_NEW_DMI);
					mServiceHandler = new ServiceHandler(mContext, componentName, ACTION_BIND_SERVICE_NEW_DMI,
							createDMIServiceConnectionCallback());
				} else {
					mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE,
							createServiceConnectionCallback());
					// Aliasing stops tryToBindDMService from creating a second handler for the
					// same package and action.
					mDmServiceHandler = mServiceHandler;
				}
			}

			if (mServiceChecked == -1) {
				checkDmiCtrlService();
			}
		}

		// The shared flag is not reset here: on WD200 it keeps whether com.drametix.dmiservice is
		// installed, elsewhere whether com.drametix.dmservice is, and DCMO_Get and DCMO_Set both
		// gate on that value while other threads may be calling them.
		if (mServiceHandlerOld == null) {
			// Built on every model; DCMO_Get, DCMO_Set and the doze methods fall back to this Dcmo
			// binding when the primary binder is not connected.
			mServiceHandlerOld = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE_DCMO,
					createServiceConnectionCallbackOld());
		}
		if (mServiceChecked == -1) {
			checkDmiCtrlService();
		}
	}

	/**
	 * Linear membership test on the full list of installed package names.
	 */
	private boolean checkPkgExist(String packageName) {
		boolean bResult = false;

		if (getAllInstalledPkgNameList().contains(packageName)) {
			bResult = true;
		} else {
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Flag 0 asks for no extra metadata; each branch of the flag test adds the app, so the list
	 * holds every installed application.
	 */
	private List<String> getAllInstalledPkgNameList() {
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);

		List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();

		for (ApplicationInfo app : apps) {
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
				// System application
				installedApps.add(app);
			} else if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
				// Updated system application
				installedApps.add(app);
			} else {
				// User application
				installedApps.add(app);
			}
		}

		List<String> installedAppList = new ArrayList<String>();

		for (ApplicationInfo appInfo : installedApps) {
			try {
				// Empty names are skipped, and a null name throws NullPointerException, which is
				// caught so the loop goes on with the next entry.
				if (!appInfo.packageName.equals("")) {
					installedAppList.add(appInfo.packageName);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return installedAppList;
	}

	/**
	 * Double-checked: callers read mServiceChecked without the lock, so the value is tested again
	 * inside it and only the first thread scans; the outcome is 1 if com.drametix.dmservice is
	 * installed, else 0.
	 */
	private void checkDmiCtrlService() {
		synchronized (DmiCtrlLock) {
			if (mServiceChecked != -1)
				return;

			PackageManager pm = mContext.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			boolean isFound = false;
			for (ApplicationInfo appInfo : packages) {
				if (appInfo.packageName.equals(PKG_API_SERVICE)) {
					isFound = true;
					break;
				}
			}
			if (isFound) {
				Log.i(TAG, "DmiCtrl, package " + PKG_API_SERVICE + " is found.");
				mServiceChecked = 1;
			} else {
				Log.e(TAG, "DmiCtrl, package " + PKG_API_SERVICE + " is not found");
				mServiceChecked = 0;
			}
		}
	}

	/**
	 * Same one-time scan as checkDmiCtrlService, but for com.drametix.dmiservice, and it writes
	 * the same shared flag.
	 */
	private void checkDMIService() {
		synchronized (DmiCtrlLock) {
			if (mServiceChecked != -1)
				return;

			PackageManager pm = mContext.getPackageManager();
			List<ApplicationInfo> packages = pm.getInstalledApplications(0);
			boolean isFound = false;
			for (ApplicationInfo appInfo : packages) {
				if (appInfo.packageName.equals(PKG_API_SERVICE_NEW_DMI)) {
					isFound = true;
					break;
				}
			}
			if (isFound) {
				Log.i(TAG, "DmiCtrl, package " + PKG_API_SERVICE_NEW_DMI + " is found.");
				mServiceChecked = 1;
			} else {
				Log.e(TAG, "DmiCtrl, package " + PKG_API_SERVICE_NEW_DMI + " is not found");
				mServiceChecked = 0;
			}
		}
	}

	/**
	 * Builds a fresh bundle that holds only errorCode and errorMsg; used when no service reply is
	 * available.
	 */
	private Bundle setBundleResult(int errorCode, String errorMsg) {
		Bundle b = new Bundle();
		b.putInt(BUNDLE_ERROR_CODE, errorCode);
		b.putString(BUNDLE_ERROR_MSG, errorMsg);
		return b;
	}
	
	/**
	 * Writes into the service's own reply and returns that same object, overwriting any errorCode
	 * or errorMsg it carried; a null source throws, which the callers' try blocks turn into an
	 * error bundle.
	 */
	private Bundle setBundleResult(Bundle source, int errorCode, String errorMsg) {
		source.putInt(BUNDLE_ERROR_CODE, errorCode);
		source.putString(BUNDLE_ERROR_MSG, errorMsg);
		return source;
	}

	/**
	 * The connected binder is stored in static DmiCtrlAidl, so every DmiCtrl instance sees it;
	 * clearing it on disconnect sends later calls to the fallback or error branches.
	 */
	private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
		return new ServiceHandler.ServiceConnectionCallback() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, String.format("DmiCtrl, Service %s is connected", name.getShortClassName()));
				DmiCtrlAidl = IDmiCtrlAidl.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, String.format("DmiCtrl, Service %s is disconnected", name.getShortClassName()));
				DmiCtrlAidl = null;
			}

			@Override
			public void onBindingDied(ComponentName name) {
				DmiCtrlAidl = null;
			}
		};
	}

	/**
	 * Feeds DmiCtrlAidlOld, the binder used by the fallback branches and by the doze methods when
	 * DmiCtrlAidl is null.
	 */
	private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallbackOld() {
		return new ServiceHandler.ServiceConnectionCallback() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, String.format("DmiCtrl, Service %s is connected", name.getShortClassName()));
				DmiCtrlAidlOld = IDmiCtrlAidl.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, String.format("DmiCtrl, Service %s is disconnected", name.getShortClassName()));
				DmiCtrlAidlOld = null;
			}

			@Override
			public void onBindingDied(ComponentName name) {
				DmiCtrlAidlOld = null;
			}
		};
	}

	/**
	 * Only the WD200 branch of the constructor creates this callback, so wd200DmilAidl can be
	 * non-null only on WD200.
	 */
	private ServiceHandler.ServiceConnectionCallback createWD200DMIServiceConnectionCallback() {
		return new ServiceHandler.ServiceConnectionCallback() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, String.format("DmiCtrl, DMIService %s is connected", name.getShortClassName()));
				wd200DmilAidl = IDmilAidl.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, String.format("DmiCtrl, DMIService %s is disconnected", name.getShortClassName()));
				wd200DmilAidl = null;
			}

			@Override
			public void onBindingDied(ComponentName name) {
				wd200DmilAidl = null;
			}
		};
	}

	/**
	 * Feeds dmiAidl, which serves HT730 items other than Scanner and is also tried in the fallback
	 * branches.
	 */
	private ServiceHandler.ServiceConnectionCallback createDMIServiceConnectionCallback() {
		return new ServiceHandler.ServiceConnectionCallback() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(TAG, String.format("DmiCtrl, DMIService %s is connected", name.getShortClassName()));
				dmiAidl = IDmiAidl.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName name) {
				Log.i(TAG, String.format("DmiCtrl, DMIService %s is disconnected", name.getShortClassName()));
				dmiAidl = null;
			}

			@Override
			public void onBindingDied(ComponentName name) {
				dmiAidl = null;
			}
		};
	}

	/**
	 * Threads without a Looper pass; only a caller whose Looper is the main one is rejected.
	 */
	private void ensureNotOnMainThread(Context context) throws IllegalStateException {
		Looper looper = Looper.myLooper();
		if (looper != null && looper == context.getMainLooper()) {
			throw new IllegalStateException("calling this from your main thread can lead to deadlock");
		}
	}

	/**
	 * On the main thread no bind is attempted and false is returned; the calling code then relies
	 * on a binder that is already connected.
	 */
	private boolean tryToBindService() {
		try {
			ensureNotOnMainThread(mContext);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			return false;
		}

		return mServiceHandler.bindService();
	}

	// Creates the dmservice handler on demand if it does not exist yet
	private boolean tryToBindDMService() {
		if (mDmServiceHandler == null) {
			mDmServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE,
					createServiceConnectionCallback());
		}

		return mDmServiceHandler.bindService();
	}

	/**
	 * Same main-thread guard as tryToBindService, applied to the Dcmo handler.
	 */
	private boolean tryToBindServiceOld() {
		try {
			ensureNotOnMainThread(mContext);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			return false;
		}

		return mServiceHandlerOld.bindService();
	}

	@SuppressLint("NewApi")
	public Bundle DCMO_Get(String cmdData) {
		Log.i(TAG, "DmiCtrl, DCMO_Get(" + cmdData + ").." + "..");

		cmdData = correctItemName(cmdData);
		// for doze mode
		if (cmdData.equals(DMI_DOZE_MODE)) {
			// DozeMode is checked after renaming, and no mapping changes that name, so it always
			// goes through dmservice.
			return getDozeMode();
		}

		// The outcome of the bind attempt is not checked; readiness is decided below from the
		// binder fields alone.
		tryToBindService();
		// The ticket is taken before any binder call and released at the end; no return lies
		// between them and service exceptions are caught, so each path reaches the release.
		long ticket = mServiceHandler.getTicket();
		long ht730Ticket = -1;

		// On HT730 the Scanner item is served by dmservice (DmiCtrlAidl) rather than dmiservice,
		// so that handler is bound and holds its own ticket.
		if (Machine.HT730 && cmdData.equals("Scanner")) {
			tryToBindDMService();
			ht730Ticket = mDmServiceHandler.getTicket();
		}

		Bundle result;

		// Exactly one route is picked below, in this order: the dmservice binder, then the WD200
		// binder, then the HT730 dmiservice binder.
		boolean ht730ScannerAidlReady = Machine.HT730 && cmdData.equals("Scanner") && DmiCtrlAidl != null;
		boolean ht730NotScannerAidlReady = Machine.HT730 && !cmdData.equals("Scanner") && dmiAidl != null;
		boolean wd200AidlReady = wd200DmilAidl != null;
		boolean othersAidlReady = !Machine.HT730 && DmiCtrlAidl != null;
		// Fallback case for models other than WD200 and HT730: dmservice is installed but its dmi
		// binder is not connected, so the Dcmo binding is tried instead.
		boolean NewDmServiceAidlNotReady = DmiCtrlAidl == null && !Machine.WD200 && !Machine.HT730
				&& !cmdData.isEmpty() && mServiceChecked == 1;

		// Error branch: no binder is ready for this model and item, the item is empty, or
		// the module service (dmiservice on WD200, else dmservice) was not found.
		if ((!ht730ScannerAidlReady && !ht730NotScannerAidlReady && !wd200AidlReady && !othersAidlReady)
				|| cmdData.isEmpty() || mServiceChecked != 1)
		{
			if (NewDmServiceAidlNotReady) {
				tryToBindServiceOld();
				long ticketOld = mServiceHandlerOld.getTicket();
				try {
					Bundle tempResult = null;
					Boolean ServiceResult = false;
					int ServiceStatus = NOT_SUPPORT;
					// If both binders are connected, the dmiAidl reply replaces the Dcmo reply; if
					// neither is, tempResult stays null and setBundleResult throws, which yields
					// the exception error bundle.
					if (DmiCtrlAidlOld != null) {
						tempResult = DmiCtrlAidlOld.GetModuleStatus(cmdData);
						ServiceResult = tempResult.getBoolean("Result");
						ServiceStatus = tempResult.getInt("Status");
					}

					if (dmiAidl != null) {
						tempResult = dmiAidl.GetModuleStatus(cmdData);
						// New-service replies carry no boolean Result, so success is inferred from
						// the Module and Status keys and written back; {Module, Status=1} becomes
						// Result=true.
						if (tempResult.containsKey("Module") && tempResult.containsKey("Status")) {
							ServiceResult = true;
						} else {
							ServiceResult = false;
						}
						tempResult.putBoolean("Result", ServiceResult);
						ServiceStatus = tempResult.getInt("Status");
					}
					Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus="
							+ ServiceStatus);
					if (ServiceResult) {
						result = setBundleResult(tempResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");						
					} else {
						result = setBundleResult(tempResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");						
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));					
				}

				mServiceHandlerOld.releaseTicket(ticketOld);
			} else {
				Log.e(TAG, "DmiCtrl, DmiCtrlAidl = null");
				result = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");				
			}
		} else {
			Bundle tempResult = null;
			Boolean ServiceResult = false;
			int ServiceStatus = NOT_SUPPORT;

			try {
				// Dmservice replies carry Result as a boolean and are read as they stand.
				if (ht730ScannerAidlReady || othersAidlReady) {
					tempResult = DmiCtrlAidl.GetModuleStatus(cmdData);
					ServiceResult = tempResult.getBoolean("Result");
					ServiceStatus = tempResult.getInt("Status");
				} else if (wd200AidlReady) {
					tempResult = wd200DmilAidl.GetModuleStatus(cmdData);

					// A reply without both Module and Status is marked Result=false and returned
					// with errorCode 1.
					if (tempResult.containsKey("Module") && tempResult.containsKey("Status")) {
						ServiceResult = true;
					} else {
						ServiceResult = false;
					}
					tempResult.putBoolean("Result", ServiceResult);
					ServiceStatus = tempResult.getInt("Status");
				} else if (ht730NotScannerAidlReady) {
					tempResult = dmiAidl.GetModuleStatus(cmdData);
					if (tempResult.containsKey("Module") && tempResult.containsKey("Status")) {
						ServiceResult = true;
					} else {
						ServiceResult = false;
					}
					tempResult.putBoolean("Result", ServiceResult);
					ServiceStatus = tempResult.getInt("Status");
				}

				Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);

				if (ServiceResult) {
					result = setBundleResult(tempResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");					
				} else {
					result = setBundleResult(tempResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Get fail");					
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));				
			}
		}

		// The Scanner ticket is released under the same condition that took it at the top.
		mServiceHandler.releaseTicket(ticket);
		if (Machine.HT730 && cmdData.equals("Scanner")) {
			mDmServiceHandler.releaseTicket(ht730Ticket);
		}

		return result;
	}

	@SuppressLint("NewApi")
	public Bundle DCMO_Set(String cmdData, int enable) {
		Log.i(TAG, "DmiCtrl, DCMO_Set, CmdData = " + cmdData + ", enable=" + enable);		
		if (TextUtils.isEmpty(cmdData)) {
			return setBundleResult(RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set failed: cmdData cannot be empty.");					
		}
		
		// For example, enable = 2 (NOT_SUPPORT) is rejected here, so the doze and binder calls
		// below see only 0 or 1.
		if (enable != ENABLE && enable != DISABLE) {
			return setBundleResult(RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set failed, parameter enable is out of range (0 or 1).");			
		}
		
		cmdData = correctItemName(cmdData);

		Log.d(TAG, "DCMO_Set: cmdData after correction: " + cmdData);

		// for doze mode
		if (cmdData.equals(DMI_DOZE_MODE)) {
			return setDozeMode(enable);
		}

		tryToBindService();
		long ticket = mServiceHandler.getTicket();
		long ht730Ticket = -1;

		if (Machine.HT730 && cmdData.equals("Scanner")) {
			tryToBindDMService();
			ht730Ticket = mDmServiceHandler.getTicket();
		}

		Bundle result;
		boolean ht730ScannerAidlReady = Machine.HT730 && cmdData.equals("Scanner") && DmiCtrlAidl != null;
		boolean ht730NotScannerAidlReady = Machine.HT730 && !cmdData.equals("Scanner") && dmiAidl != null;
		boolean wd200AidlReady = wd200DmilAidl != null;
		boolean othersAidlReady = !Machine.HT730 && DmiCtrlAidl != null;
		boolean NewDmServiceAidlNotReady = DmiCtrlAidl == null && !Machine.WD200 && !Machine.HT730 && !cmdData.isEmpty()
				&& mServiceChecked == 1;

		if ((!ht730ScannerAidlReady && !ht730NotScannerAidlReady && !wd200AidlReady && !othersAidlReady) || cmdData.isEmpty() || mServiceChecked != 1)
		{
			if (NewDmServiceAidlNotReady) {
				tryToBindServiceOld();
				long ticketOld = mServiceHandlerOld.getTicket();
				// Filled only from a dmiAidl reply; an empty value means the default success or
				// fail message is used.
				String strMessage = "";
				try {
					Bundle tempResult = null;
					Boolean ServiceResult = false;
					int ServiceStatus = NOT_SUPPORT;

					if (DmiCtrlAidlOld != null) {
						if (enable == ENABLE) {
							tempResult = DmiCtrlAidlOld.EnableModule(cmdData);
						} else {
							tempResult = DmiCtrlAidlOld.DisableModule(cmdData);
						}

						ServiceResult = tempResult.getBoolean("Result");
						ServiceStatus = tempResult.getInt("Status");
					}

					if (dmiAidl != null) {
						if (enable == ENABLE) {
							tempResult = dmiAidl.EnableModule(cmdData);
						} else {
							tempResult = dmiAidl.DisableModule(cmdData);
						}

						// New-service set replies hold Result as an int where 0 means success, and
						// carry no status, so the status is fetched with a second GetModuleStatus
						// call and defaults to NOT_SUPPORT.
						if (tempResult.containsKey("Module") && tempResult.containsKey("Result")) {
							if (tempResult.getInt("Result") == 0) {
								ServiceResult = true;
							}
							strMessage = tempResult.getString("Message");
							Bundle status = dmiAidl.GetModuleStatus(cmdData);
							ServiceStatus = status.getInt("Status", NOT_SUPPORT);
						} else {
							// A reply without both keys is read as a dmservice-style reply with a
							// boolean Result.
							ServiceResult = tempResult.getBoolean("Result");
							ServiceStatus = tempResult.getInt("Status");
						}
					}

					Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + ServiceResult + ", ServiceStatus="
							+ ServiceStatus);

					if (ServiceResult) {
						if (TextUtils.isEmpty(strMessage))
						{
							result = setBundleResult(tempResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");														
						} else {							
							result = setBundleResult(tempResult, RESULT_CODE_SUCCESS, strMessage);
						}
					} else {
						if (TextUtils.isEmpty(strMessage)) {
							result = setBundleResult(tempResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");							
						} else {							
							result = setBundleResult(tempResult, RESULT_CODE_ERROR, strMessage);
						}
					}
					// Overwrites the reply's int Result with a boolean, so callers read KEY_RESULT
					// with one type whatever service answered.
					result.putBoolean(KEY_RESULT, ServiceResult);
					result.putInt(KEY_STATUS, ServiceStatus);
				} catch (Exception e) {
					e.printStackTrace();
					result = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.GetModuleStatus exception: %s", e.getMessage()));					
				}

				mServiceHandlerOld.releaseTicket(ticketOld);
			} else {
				Log.e(TAG, "DmiCtrl, DCMO_Set, DmiCtrlAidl = null");
				result = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");				
			}
		} else {
			Bundle tempResult = null;
			Boolean ServiceResult = false;
			int ServiceStatus = NOT_SUPPORT;

			try {
				if (ht730ScannerAidlReady || othersAidlReady) {
					if (enable == ENABLE) {
						tempResult = DmiCtrlAidl.EnableModule(cmdData);
					} else {
						tempResult = DmiCtrlAidl.DisableModule(cmdData);
					}

					ServiceResult = tempResult.getBoolean("Result");
					ServiceStatus = tempResult.getInt("Status");
				} else if (wd200AidlReady) {
					if (enable == ENABLE) {
						tempResult = wd200DmilAidl.EnableModule(cmdData);

					} else {
						tempResult = wd200DmilAidl.DisableModule(cmdData);

					}

					// If Module or Result is missing, ServiceResult stays false and the status
					// stays NOT_SUPPORT, so the reply goes back with errorCode 1.
					if (tempResult.containsKey("Module") && tempResult.containsKey("Result")) {
						if (tempResult.getInt("Result") == 0) {
							ServiceResult = true;
						}

						Bundle status = wd200DmilAidl.GetModuleStatus(cmdData);
						ServiceStatus = status.getInt("Status", NOT_SUPPORT);
					}
				} else if (ht730NotScannerAidlReady) {
					if (enable == ENABLE) {
						tempResult = dmiAidl.EnableModule(cmdData);
					} else {
						tempResult = dmiAidl.DisableModule(cmdData);
					}

					if (tempResult.containsKey("Module") && tempResult.containsKey("Result")) {
						if (tempResult.getInt("Result") == 0) {
							ServiceResult = true;
						}

						Bundle status = dmiAidl.GetModuleStatus(cmdData);
						ServiceStatus = status.getInt("Status", NOT_SUPPORT);
					}
				}

				Log.i(TAG, "DmiCtrl, DCMO_Set, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);

				if (ServiceResult) {
					result = setBundleResult(tempResult, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");	
				} else {
					result = setBundleResult(tempResult, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");					
				}
				// Same normalization as in the fallback branch: KEY_RESULT becomes boolean and
				// KEY_STATUS holds the fetched or default status.
				result.putBoolean(KEY_RESULT, ServiceResult);
				result.putInt(KEY_STATUS, ServiceStatus);
			} catch (Exception e) {
				e.printStackTrace();
				result = setBundleResult(RESULT_CODE_ERROR, String.format("DmiCtrlAidl.DCMO_Set exception: %s", e.getMessage()));				
			}
		}

		// Released in the same order and under the same condition as in DCMO_Get.
		mServiceHandler.releaseTicket(ticket);
		if (Machine.HT730 && cmdData.equals("Scanner")) {
			mDmServiceHandler.releaseTicket(ht730Ticket);
		}

		return result;
	}

	/**
	 * Tries the dmservice binder first and then the Dcmo binder; whenever the call returns,
	 * errorCode is 0, and the Result and Status values are only logged.
	 */
	private Bundle getDozeMode() {
		tryToBindDMService();
		Bundle result;
		if (DmiCtrlAidl != null) {
			try {
				result = DmiCtrlAidl.GetModuleStatus(DMI_DOZE_MODE);
				boolean ServiceResult = result.getBoolean(KEY_RESULT);
				int ServiceStatus = result.getInt(KEY_STATUS);

				Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);
				result = setBundleResult(result, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");				
			} catch (Exception e) {
				e.printStackTrace();
				// The message can be null when the exception carries none.
				result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());				
			}
		} else {
			tryToBindServiceOld();
			if (DmiCtrlAidlOld != null) {
				try {
					result = DmiCtrlAidlOld.GetModuleStatus(DMI_DOZE_MODE);
					boolean ServiceResult = result.getBoolean(KEY_RESULT);
					int ServiceStatus = result.getInt(KEY_STATUS);

					Log.i(TAG, "DmiCtrl, DCMO_Get, ServiceResult= " + ServiceResult + ", ServiceStatus=" + ServiceStatus);
					result = setBundleResult(result, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Get success");					
				} catch (Exception e) {
					e.printStackTrace();
					result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());					
				}
			} else {
				Log.e(TAG, "DmiCtrl, getDozeMode, DmiCtrlAidl = null");
				result = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");				
			}
		}
		return result;
	}

	/**
	 * ServiceStatus starts at -1, so the success code and keys are added only when the service
	 * reported a true Result. Otherwise the service's bundle is returned with the error code.
	 */
	private Bundle setDozeMode(int enable) {
		tryToBindDMService();
		Bundle result;
		if (DmiCtrlAidl != null) {
			try {
				boolean ServiceResult = false;
				int ServiceStatus = -1;
				if (enable == ENABLE) {
					result = DmiCtrlAidl.EnableModule(DMI_DOZE_MODE);
					ServiceResult = result.getBoolean(KEY_RESULT);
					ServiceStatus = result.getInt(KEY_STATUS);
				} else if (enable == DISABLE) {
					result = DmiCtrlAidl.DisableModule(DMI_DOZE_MODE);
					ServiceResult = result.getBoolean(KEY_RESULT);
					ServiceStatus = result.getInt(KEY_STATUS);
				} else {
					result = setBundleResult(RESULT_CODE_ERROR, "enable is invalid: " + enable);					
				}

				// A status of -1, whether from the service or left from the start, also counts as
				// failure even when Result is true.
				if (ServiceResult && ServiceStatus != -1) {
					result = setBundleResult(result, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");					
					result.putBoolean(KEY_RESULT, ServiceResult);
					result.putInt(KEY_STATUS, ServiceStatus);
				} else {
					result = setBundleResult(result, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());				
			}
		} else {
			// Fallback through the Dcmo binder, with the same success test as above.
			tryToBindServiceOld();
			if (DmiCtrlAidlOld != null) {
				try {
					boolean ServiceResult = false;
					int ServiceStatus = -1;
					if (enable == ENABLE) {
						result = DmiCtrlAidlOld.EnableModule(DMI_DOZE_MODE);
						ServiceResult = result.getBoolean(KEY_RESULT);
						ServiceStatus = result.getInt(KEY_STATUS);
					} else if (enable == DISABLE) {
						result = DmiCtrlAidlOld.DisableModule(DMI_DOZE_MODE);
						ServiceResult = result.getBoolean(KEY_RESULT);
						ServiceStatus = result.getInt(KEY_STATUS);
					} else {
						result = setBundleResult(RESULT_CODE_ERROR, "enable is invalid: " + enable);
					}

					if (ServiceResult && ServiceStatus != -1) {
						result = setBundleResult(result, RESULT_CODE_SUCCESS, "DmiCtrl, DCMO_Set success");
						result.putBoolean(KEY_RESULT, ServiceResult);
						result.putInt(KEY_STATUS, ServiceStatus);
					} else {
						result = setBundleResult(result, RESULT_CODE_ERROR, "DmiCtrl, DCMO_Set fail");
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());					
				}
			} else {
				Log.e(TAG, "DmiCtrl, setDozeMode, DmiCtrlAidl = null");
				result = setBundleResult(RESULT_CODE_ERROR, "DmiCtrlAidl = null");				
			}
		}
		return result;
	}

	/**
	 * Names that match no case, such as Camera, Scanner or DozeMode, are returned unchanged; a
	 * null item throws NullPointerException.
	 */
	private String correctItemName(String item) {
		if (Machine.WD200 || Machine.HT730 || NewPackageFlag) {

			// WD200, HT730 and the new package use the capitalized module names
			switch (item.toLowerCase()) {
				case DMI_FLASHLIGHT_OLD:
					item = DMI_FLASHLIGHT;
					break;
				case DMI_GPS_OLD:
					item = DMI_GPS;
					break;
				case DMI_PHYSICAL_KEYBOARD_OLD:
					item = DMI_PHYSICAL_KEYBOARD;
					break;
				case DMI_USB_OLD:
					item = DMI_USB;
					break;
				case DMI_VIRTUAL_KEYBOARD_OLD:
					item = DMI_VIRTUAL_KEYBOARD;
					break;
				case DMI_USB_MTP_MODE_OLD: {
					item = DMI_USB_MTP_MODE;
					break;
				}
			}
		} else {
			// the old service uses the lowercase module names
			switch (item) {
				case DMI_FLASHLIGHT:
					item = DMI_FLASHLIGHT_OLD;
					break;
				case DMI_GPS:
					item = DMI_GPS_OLD;
					break;
				case DMI_PHYSICAL_KEYBOARD:
					item = DMI_PHYSICAL_KEYBOARD_OLD;
					break;
				case DMI_USB:
					item = DMI_USB_OLD;
					break;
				case DMI_VIRTUAL_KEYBOARD:
					item = DMI_VIRTUAL_KEYBOARD_OLD;
					break;
				case DMI_USB_MTP_MODE:
					item = DMI_USB_MTP_MODE_OLD;
					break;
			}
		}

		return item;
	}
}
