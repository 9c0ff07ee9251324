package com.april;

/** The activity and paths that the native engine and the store code share. */
public class NativeInterface {
  public static Activity aprilActivity;
  public static android.app.Activity activity;
  /** The app's apk, set on create. */
  public static String apkPath;
  /** The archive the native engine reads its data from. */
  public static String archivePath;
}
