/*
 * Handles a broadcast by saving a URL-decoded "referrer" extra when the action is the Play Store
 * install-referrer one, and hands the same intent to every other enabled, exported receiver of
 * this package that matches it. retrieveCSIReferrer reads the saved value back later. Both helpers
 * must keep the same preferences name ("appon_insall_" plus the package name) and the same key
 * "referrer".
 */
package net.brivevio.unilocalnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class AppOnInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Appon_Install_Receiver : " + intent.toString());
        try {
            // other package forwarding
            intent.setComponent(null);

            PackageManager packMan = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packMan.queryBroadcastReceivers(intent,0);
            for ( ResolveInfo resolveInfo : resolveInfos ) {
                ActivityInfo receiverInfo = resolveInfo.activityInfo;
                // Only receivers in this app's own package are considered, and disabled or
                // unexported ones are skipped.
                if (receiverInfo.enabled && receiverInfo.exported && receiverInfo.packageName.equals( context.getPackageName() )){
                    String receiverName = receiverInfo.name;
                    // This class also matches the query, so it handles the referrer here and
                    // continues past the forwarding below, which would otherwise re-enter this
                    // method.
                    if (receiverInfo.name.equals(this.getClass().getName() )) {
                        // for myself
                        String action = intent.getAction();
                        if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
                            continue;
                        }
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            for (String key: bundle.keySet()) {
                                Object value = bundle.get(key);
                                System.out.println(String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
                            }
                        }

                        // An absent or empty referrer leaves any value saved earlier untouched.
                        String qs = intent.getStringExtra("referrer");
                        if (qs == null || qs.length() == 0) {
                            continue;
                        }
                        try {
                            // For example, "utm_source%3Dabc" is saved as "utm_source=abc". A
                            // decoding failure skips saving.
                            qs = URLDecoder.decode(qs, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            continue;
                        }
                        saveCSIReferrer(context, qs);

                        System.out.println("Reffere: " + qs);


                        continue;
                    }
                    try {
                        Class<?> receiverClass = Class.forName(receiverName);
                        // Each target is built through its no-argument constructor and called
                        // directly in this process. Any Throwable is swallowed so the remaining
                        // receivers still run.
                        BroadcastReceiver receiver = (BroadcastReceiver)receiverClass.newInstance();
                        // The one intent object is retargeted to each receiver in turn before its
                        // call.
                        intent.setClassName(context, receiverName);
                        receiver.onReceive(context, intent);
                    }
                    catch (Throwable e) {
                    }
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Returns the saved referrer, or the package name when nothing was saved, "organic" for a null
     * context, or null if reading the preferences throws.
     */
    public static String retrieveCSIReferrer(Context mContext) {
        System.out.println("EVENTG: retrieveCSIReferrer");
        String referrerValue = null;
        String packageName = null;
        try {
            if (mContext != null) {
                packageName = mContext.getPackageName();


                SharedPreferences myPrefs = mContext.getSharedPreferences("appon_insall_" + packageName, Context.MODE_PRIVATE);

                referrerValue = myPrefs.getString("referrer", packageName);

                System.out.println("REFF-=========: " + referrerValue);

            } else {
                referrerValue = "organic";
            }
        } catch (Exception e) {
            e.printStackTrace();
            referrerValue = null;
        }

        return referrerValue;
    }

    /**
     * commit writes synchronously, so the value is stored before onReceive goes on. A null context
     * writes nothing.
     */
    public static void saveCSIReferrer(Context mContext, String referrerVal) {
        try {


            if (mContext != null) {
                String packageName = mContext.getPackageName();
                SharedPreferences myPrefs = mContext.getSharedPreferences("appon_insall_" + packageName, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putString("referrer", referrerVal);
                editor.commit();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
