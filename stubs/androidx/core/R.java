/*
 * Stand-in for androidx.core's generated R class. A Gradle build writes it from the AAR's R.txt with
 * the app's ids; Debian's aapt cannot link that AAR's resources (they name attributes newer than
 * its Android 10 framework), so this holds only the ids that androidx.core reads on this app's
 * paths: ViewCompat's accessibility action ids, loaded when MainActivity sets its insets listener.
 * They sit in the app's id type, just below the ids that androidx/viewpager/R.java gives.
 */
package androidx.core;

public final class R {
  private R() {}

  public static final class id {
    public static int accessibility_custom_action_0 = 2131296257;

    public static int accessibility_custom_action_1 = 2131296258;

    public static int accessibility_custom_action_10 = 2131296259;

    public static int accessibility_custom_action_11 = 2131296260;

    public static int accessibility_custom_action_12 = 2131296261;

    public static int accessibility_custom_action_13 = 2131296262;

    public static int accessibility_custom_action_14 = 2131296263;

    public static int accessibility_custom_action_15 = 2131296264;

    public static int accessibility_custom_action_16 = 2131296265;

    public static int accessibility_custom_action_17 = 2131296266;

    public static int accessibility_custom_action_18 = 2131296267;

    public static int accessibility_custom_action_19 = 2131296268;

    public static int accessibility_custom_action_2 = 2131296269;

    public static int accessibility_custom_action_20 = 2131296270;

    public static int accessibility_custom_action_21 = 2131296271;

    public static int accessibility_custom_action_22 = 2131296272;

    public static int accessibility_custom_action_23 = 2131296273;

    public static int accessibility_custom_action_24 = 2131296274;

    public static int accessibility_custom_action_25 = 2131296275;

    public static int accessibility_custom_action_26 = 2131296276;

    public static int accessibility_custom_action_27 = 2131296277;

    public static int accessibility_custom_action_28 = 2131296278;

    public static int accessibility_custom_action_29 = 2131296279;

    public static int accessibility_custom_action_3 = 2131296280;

    public static int accessibility_custom_action_30 = 2131296281;

    public static int accessibility_custom_action_31 = 2131296282;

    public static int accessibility_custom_action_4 = 2131296283;

    public static int accessibility_custom_action_5 = 2131296284;

    public static int accessibility_custom_action_6 = 2131296285;

    public static int accessibility_custom_action_7 = 2131296286;

    public static int accessibility_custom_action_8 = 2131296287;

    public static int accessibility_custom_action_9 = 2131296288;

    private id() {}
  }
}
