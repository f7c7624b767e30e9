/*
 * Holds a device id, application id and status, and offers static lookups for the installing
 * store, the app category from the service config and the version name, each giving "NotAvailable"
 * when the lookup fails.
 */
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;

class AppInfo {
  private String deviceId;
  private String applicationId;
  private String status;

  public AppInfo(String deviceId, String applicationId, String status) {
    super();
    this.deviceId = deviceId;
    this.applicationId = applicationId;
    this.status = status;
  }

  public final String getDeviceId() {
    return deviceId;
  }

  public final String getApplicationId() {
    return applicationId;
  }

  public final String getStatus() {
    return status;
  }

  AppInfo() {
  }

  /**
   * Asks the package manager who installed this app, uppercasing the answer, e.g.
   * "com.android.vending" becomes "COM.ANDROID.VENDING"; a null answer or any exception gives
   * "NotAvailable".
   */
  static String lookupInstaller(Context context) {
    String installer = null;
    try {
      String pkg = context.getPackageName();
      installer = context.getPackageManager().getInstallerPackageName(pkg);
    } catch (Exception e) {
      // installer stays unknown
    }

    return installer == null ? "NotAvailable" : installer.toUpperCase();
  }

  static String lookupCategory(Context context) {
    try {
      String application_category = null;
      // The config may not be loaded yet, in which case the category is reported as
      // "NotAvailable".
      if (OCService.config != null) {
        application_category = OCService.config.getString("category");
      }
      return application_category != null ? application_category : "NotAvailable";
    } catch (Exception e) {
    	e.printStackTrace();
    	WelrenexSDK.reportError(context, e);
      return "NotAvailable";
    }
  }

  static String lookupVersion(Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // A package with no versionName returns null here rather than "NotAvailable".
      return pInfo.versionName;
    } catch (Exception e) {
      return "NotAvailable";
    }
  }
}
