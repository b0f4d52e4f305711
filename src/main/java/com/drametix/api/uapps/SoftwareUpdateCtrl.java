/*
 * Drives the settings of a separate package, com.drametix.usus, by sending explicit broadcasts
 * that name an export, import or reset function and, for export and import, a file path. Each
 * public method returns a Bundle holding an int error code and a message. updateConfig chains the
 * others: it exports to a temporary file, decrypts it with Encryption, rewrites matching key=value
 * lines, encrypts and writes the file back, then imports it. The application context lives in a
 * static field set by the constructor, so every instance shares the one from the latest
 * construction.
 */
package com.drametix.api.uapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.drametix.api.file.FileCtrl;
import com.drametix.api.file.helper.FileHelper;
import com.drametix.api.util.Encryption;

import java.io.File;

/**
 * U-apps Software update management
 */
@SuppressWarnings("unused")
public class SoftwareUpdateCtrl
{
	/** log tag */
	private static final String TAG = "DrametixSDK";

	/** error code, result is OK */
	public static final int RESULT_CODE_SUCCESS = 0;
	/** error code, result is failed */
	public static final int RESULT_CODE_ERROR = 1;
	/** result bundle, error code index */
	public static final String BUNDLE_ERROR_CODE = "errorCode";
	/** result bundle, error message index */
	public static final String BUNDLE_ERROR_MSG = "errorMsg";

	/** send broadcast to usus function - settings import */
	static final String FUNC_IMPORT = "import";
	/** send broadcast to usus function - settings export */
	static final String FUNC_EXPORT = "export";
	/** send broadcast to usus function - settings reset */
	static final String FUNC_RESET = "reset";

	/** package name of usus */
	private static final String PKG_USUS = "com.drametix.usus";
	/** broadcast receiver of usus (Android manifest) */
	private static final String CLS_USUS_API = "com.drametix.usus.ApiReceiver";
	/** broadcast action of usus */
	private static final String ACTION_USUS_API = "usus.API";
	/** server url */
	private static final String CONF_KEY_SERVER_URL = "ServerUrl";
	/** policy of current installed bundle */
	private static final String CONF_KEY_POLICY_INSTALLED = "AppUpdatesPolicy";
	/** policy of new bundle */
	private static final String CONF_KEY_POLICY_NEW = "NewAppsPolicy";
	/** operation mode */
	private static final String CONF_KEY_OP_MODE = "OperationMode";
	/** passcode */
	private static final String CONF_KEY_PASSCODE = "Passcode";
	/** selected apps */
	private static final String CONF_KEY_POLICY_INSTALLED_LIST = "SelectedApps";
	/** internal config file name */
	private static final String CONF_FILE = "/usus_config.stxt";

	/** usus step */
	public static final String KEY_STEP = "ususStep";
	/** usus action */
	public static final String KEY_ACTION = "ususAction";
	/** usus config file */
	public static final String KEY_CONF_FILE_PATH = "ususConfFilePath";
	/** usus update operation mode */
	public static final String KEY_OP_MODE = "ususOpMode";
	/** usus update policy of installed app */
	public static final String KEY_POLICY_INSTALLED = "ususUpdatePolicyInstalled";
	/** usus update policy of newly app */
	public static final String KEY_POLICY_NEW = "ususUpdatePolicyNew";
	/** usus passcode */
	public static final String KEY_PASSCODE = "ususPasscode";
	/** usus default server URL */
	public static final String KEY_SERVER_URL = "ususServerURL";
	/** usus apps list when installed app selected */
	public static final String KEY_POLICY_INSTALLED_LIST = "ususUpdatePolicyInstalledAppList";

	/** Context object */
	@SuppressWarnings("FieldCanBeLocal")
	private static Context mContext = null;

	/**
	 * Constructor
	 *
	 * @param context
	 *            Application context
	 */
	public SoftwareUpdateCtrl(Context context)
	{
		// Only the application context is kept, so no Activity or Service passed in is held by the
		// static field.
		mContext = context.getApplicationContext();
	}

	/** SDK fixed return */
	private Bundle setBundleResult(int errorCode, String msg)
	{
		// Every return path of the public methods builds its result here, so callers can always
		// read both BUNDLE_ERROR_CODE and BUNDLE_ERROR_MSG from the returned Bundle.
		Bundle rtn = new Bundle();
		rtn.putInt(BUNDLE_ERROR_CODE, errorCode);
		rtn.putString(BUNDLE_ERROR_MSG, msg);
		return rtn;
	}

	/**
	 * Update Software update settings: exports the current settings, rewrites the
	 * given keys in the decrypted config and imports it again
	 *
	 * @return SDK fixed return
	 */
	@SuppressLint("NewApi")
	public Bundle updateConfig(String serverUrl, int opmode, int policyInstalled, String selectedApps, int policyNew,
							   String passcode)
	{
		Bundle rtn = null;
		Log.i(TAG, "SoftwareUpdateCtrl, updateConfig(), serverUrl:" + serverUrl + ", opmode:" + opmode
				+ ", policyInstalled:" + policyInstalled + ", selectedApps:" + selectedApps + ", policyNew:"
				+ policyNew + ", passcode:" + (passcode == null ? "null" : "***"));
		// A null or empty serverUrl or selectedApps returns an error before anything is sent or
		// written.
		if (TextUtils.isEmpty(serverUrl))
		{
			rtn = setBundleResult(RESULT_CODE_ERROR,
					"SoftwareUpdateCtrl, updateConfig() failed: serverUrl cannot be empty.");
			return rtn;
		}
		if (TextUtils.isEmpty(selectedApps))
		{
			rtn = setBundleResult(RESULT_CODE_ERROR,
					"SoftwareUpdateCtrl, updateConfig() failed: selectedApps cannot be empty.");
			return rtn;
		}
		rtn = setBundleResult(RESULT_CODE_SUCCESS, "StageGoCtrl, setReportPath success");

		// The nested switches accept only opmode 0 to 3, policyInstalled 0 to 2 and policyNew 0 to
		// 1; any other value reaches a default branch and returns an error. For example, opmode 4
		// falls to the outer default, and policyNew 2 with valid others falls to the innermost
		// default.
		switch (opmode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
				switch (policyInstalled)
				{
					case 0:
					case 1:
					case 2:
						switch (policyNew)
						{
							case 0:
							case 1:
								// getExternalCacheDir returns null when shared storage is
								// unavailable, and in that case the method stops before any
								// broadcast.
								File cacheDir = mContext.getExternalCacheDir();
								if (cacheDir == null)
									return setBundleResult(RESULT_CODE_ERROR,
											"SoftwareUpdateCtrl, updateConfig failed: external storage is not available.");
								// The cache directory path is joined with CONF_FILE, which already
								// begins with a slash.
								String tmpConfPath = cacheDir.getPath() + CONF_FILE;
								File tmpConf = new File(tmpConfPath);
								// A leftover file from an earlier run is removed first, so the
								// existence wait below only succeeds once a fresh export has been
								// written.
								if (tmpConf.exists())
									tmpConf.delete();
								// The Bundle from exportSettings is not checked. The loop then
								// sleeps up to 11 times at 100 ms, since count must exceed 10,
								// which adds about 1.1 s, and reading goes ahead whether or not
								// the file has appeared.
								exportSettings(tmpConfPath);
								int count = 0;
								while (!tmpConf.exists())
								{
									try
									{
										Thread.sleep(100);
									}
									catch (Exception ignored)
									{
									}
									count++;
									if (count > 10)
										break;
								}
								String plain = null;
								FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
								try
								{
									// The encrypted content is taken from the "Data" byte array of
									// FileCtrl's result, decrypted, and decoded as UTF-8. Any
									// exception on this path returns an error carrying its
									// message.
									byte[] cipher = fileCtrl.readFromFile(tmpConfPath).getByteArray("Data");
									plain = new String(Encryption.Decrypt(cipher), "UTF-8");
								}
								catch (Exception e)
								{
									e.printStackTrace();
									rtn = setBundleResult(RESULT_CODE_ERROR, String.format(
											"SoftwareUpdateCtrl, updateConfig IOException: %s", e.getMessage()));
									return rtn;
								}
								if (plain == null)
								{
									Log.e(TAG, "Plain text is null");
									rtn = setBundleResult(RESULT_CODE_ERROR,
											"SoftwareUpdateCtrl, updateConfig, Plain text is null");
									return rtn;
								}
								// Each config line is matched to a key by prefix, and the first
								// matching branch wins. For example, "OperationMode=1" with opmode
								// 2 becomes "OperationMode=2". Lines that match no key are kept
								// unchanged, and keys absent from the file are not added. The
								// NewAppsPolicy line is always replaced, while the Passcode line
								// is replaced only when passcode is non-null.
								String[] confs = plain.split("\n");
								for (int i = 0; i < confs.length; i++)
									if (confs[i].startsWith(CONF_KEY_SERVER_URL) && serverUrl != null)
										confs[i] = String.format("%s=%s", CONF_KEY_SERVER_URL, serverUrl);
									else if (confs[i].startsWith(CONF_KEY_OP_MODE) && opmode != -1)
										confs[i] = String.format("%s=%d", CONF_KEY_OP_MODE, opmode);
									else if (confs[i].startsWith(CONF_KEY_POLICY_INSTALLED) && policyInstalled != -1)
										confs[i] = String.format("%s=%d", CONF_KEY_POLICY_INSTALLED, policyInstalled);
									else if (confs[i].startsWith(CONF_KEY_POLICY_INSTALLED_LIST) && selectedApps != null)
										confs[i] = String.format("%s=%s", CONF_KEY_POLICY_INSTALLED_LIST,
												selectedApps);
									else if (confs[i].startsWith(CONF_KEY_POLICY_NEW))
										confs[i] = String.format("%s=%d", CONF_KEY_POLICY_NEW, policyNew);
									else if (confs[i].startsWith(CONF_KEY_PASSCODE) && passcode != null)
										confs[i] = String.format("%s=%s", CONF_KEY_PASSCODE, passcode);
								// String.split drops trailing empty strings, so plain text made
								// only of newlines, such as "\n\n", gives zero elements and lands
								// here. An empty string still gives one element.
								if (confs.length < 1)
								{
									rtn = setBundleResult(RESULT_CODE_ERROR,
											"SoftwareUpdateCtrl, updateConfig failed. config is empty");
									return rtn;
								}
								// The lines are rejoined with "\n". Trailing newlines that split
								// removed are not restored.
								StringBuilder sb = new StringBuilder(confs[0]);
								if (confs.length > 1)
									for (int i = 1; i < confs.length; i++)
									{
										sb.append("\n");
										sb.append(confs[i]);
									}
								String updated = sb.toString();
								try
								{
									// The same temporary file is overwritten with the re-encrypted
									// text, and that file is the one handed to importSettings.
									byte[] cipher = Encryption.Encrypt(updated.getBytes("UTF-8"));
									fileCtrl.writeToFile(tmpConfPath, cipher);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									rtn = setBundleResult(RESULT_CODE_ERROR, String
											.format("SoftwareUpdateCtrl, updateConfig Exception: %s", e.getMessage()));
									return rtn;
								}
								// A success result here only means the file existed and the import
								// broadcast was sent. The import itself is not awaited.
								Bundle importResult = importSettings(tmpConfPath);
								if (importResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
									rtn = setBundleResult(RESULT_CODE_SUCCESS,
											"SoftwareUpdateCtrl, updateConfig success");
								else
									rtn = setBundleResult(RESULT_CODE_ERROR,
											"SoftwareUpdateCtrl, updateConfig failed");
								return rtn;
							default:
								rtn = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
								return rtn;
						}
					default:
						rtn = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
						return rtn;
				}
			default:
				rtn = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, updateConfig failed");
				return rtn;
		}
	}

	/**
	 * Export Software update settings
	 *
	 * @param filepath
	 *            Settings file path
	 * @return SDK fixed return
	 */
	public Bundle exportSettings(String filepath)
	{
		Bundle rtn = null;
		Log.i(TAG, "SoftwareUpdateCtrl, exportSettings(), filepath:" + filepath);
		if (TextUtils.isEmpty(filepath))
		{
			rtn = setBundleResult(RESULT_CODE_ERROR,
					"SoftwareUpdateCtrl, exportSettings() failed: filepath cannot be empty.");
			return rtn;
		}
		rtn = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, exportSettings success");
		try
		{
			// The converted path is used both in the broadcast and in the existence polling, so
			// the sender and the checker look at the same location.
			String convertedPath = FileHelper.getPathForPA760A9AndEA630A9(mContext, filepath);
			Intent intent = new Intent(ACTION_USUS_API);
			intent.putExtra("function", FUNC_EXPORT);
			intent.putExtra("path", convertedPath);
			// Setting an explicit package and class name sends the intent only to that receiver
			// instead of to every receiver of the action.
			intent.setClassName(PKG_USUS, CLS_USUS_API);
			mContext.sendBroadcast(intent);
			// The deadline is 5000 ms after sending. Each pass sleeps 100 ms before checking, so
			// there are roughly 50 checks, and the caller's thread is blocked for up to about 5 s.
			long timeout = System.currentTimeMillis() + 5 * 1000;
			FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
			Bundle tempResult;
			// wait for usus to write the exported file, up to the timeout
			do
			{
				Thread.sleep(100);
				tempResult = fileCtrl.exists(convertedPath);
				// The loop leaves by returning on success or on timeout. If exists returns a code
				// other than the two defined here, the while test fails and the preset success
				// result is returned.
				if (tempResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_SUCCESS)
					return rtn;
				if (System.currentTimeMillis() > timeout)
				{
					rtn = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, exportSettings failed");
					return rtn;
				}
			}
			while (tempResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR);
		}
		catch (Exception e)
		{
			// An interrupted sleep also lands here and is reported as an error.
			e.printStackTrace();
			rtn = setBundleResult(RESULT_CODE_ERROR,
					String.format("SoftwareUpdateCtrl, exportSettings Exception: %s", e.getMessage()));
		}
		return rtn;
	}

	/**
	 * Import Software update settings
	 *
	 * @param filepath
	 *            Settings file path
	 * @return SDK fixed return
	 */
	public Bundle importSettings(String filepath)
	{
		Bundle rtn = null;
		Log.i(TAG, "SoftwareUpdateCtrl, importSettings(), filepath:" + filepath);
		if (TextUtils.isEmpty(filepath))
		{
			rtn = setBundleResult(RESULT_CODE_ERROR,
					"SoftwareUpdateCtrl, importSettings() failed: filepath cannot be empty.");
			return rtn;
		}
		rtn = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, importSettings success");
		try
		{
			String convertedPath = FileHelper.getPathForPA760A9AndEA630A9(mContext, filepath);
			FileCtrl fileCtrl = FileCtrl.getInstance(mContext);
			// Checking that the file exists first means a missing file fails at once without any
			// broadcast.
			Bundle tempResult = fileCtrl.exists(convertedPath);
			if (tempResult.getInt(BUNDLE_ERROR_CODE) == RESULT_CODE_ERROR)
			{
				rtn = setBundleResult(RESULT_CODE_ERROR, "SoftwareUpdateCtrl, importSettings failed");
				return rtn;
			}

			Intent intent = new Intent(ACTION_USUS_API);
			intent.putExtra("function", FUNC_IMPORT);
			intent.putExtra("path", convertedPath);
			intent.setClassName(PKG_USUS, CLS_USUS_API);
			// sendBroadcast returns immediately, so the success result reflects only that the
			// intent was sent, not whether the receiving package applied the file.
			mContext.sendBroadcast(intent);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			rtn = setBundleResult(RESULT_CODE_ERROR,
					String.format("SoftwareUpdateCtrl, importSettings Exception: %s", e.getMessage()));
		}
		return rtn;
	}

	/**
	 * Reset Software update settings
	 *
	 * @return SDK fixed return
	 */
	public Bundle resetSettings()
	{
		Bundle rtn = null;
		// Reset carries no path and waits for nothing, so success only means sendBroadcast did not
		// throw.
		rtn = setBundleResult(RESULT_CODE_SUCCESS, "SoftwareUpdateCtrl, resetSettings success");
		Log.i(TAG, "SoftwareUpdateCtrl, resetSettings()");
		try
		{
			Intent intent = new Intent(ACTION_USUS_API);
			intent.putExtra("function", FUNC_RESET);
			intent.setClassName(PKG_USUS, CLS_USUS_API);
			mContext.sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rtn = setBundleResult(RESULT_CODE_ERROR,
					String.format("SoftwareUpdateCtrl, resetSettings Exception: %s", e.getMessage()));
		}
		return rtn;
	}
}
