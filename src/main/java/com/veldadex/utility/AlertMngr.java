package com.veldadex.utility;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.veldadex.R;

import java.util.List;

/**
 * Posts reminder notifications and decides whether to open the alert screen directly. Call the
 * setters before setAlertNotification.
 */
public class AlertMngr {

    private boolean f_notification = false;
    private boolean f_forceopen = false;

    public void setNotification(boolean l_flag) {
        f_notification = l_flag;
    }

    public void setForceOpen(boolean l_flag) {
        f_forceopen = l_flag;
    }

    /**
     * When the app or the launcher is on top, or force-open is set, l_int is started at once.
     * Otherwise l_id is remembered in "alert_notification_list".
     */
    public void setAlertNotification(Context context, String contentTitle, String contentText, Intent l_int, int l_id) {
        try {
            if (f_notification) {
                createNotification(context, contentTitle, contentText, l_int, l_id);
            }
            // This flag will control if we need to forcefully open the
            // notification window in a popup
            boolean l_showalert;

            if (f_forceopen) {
                l_showalert = true;
            } else {
                // here we check if our apps activity is not yet running and
                // needs to be opened
                l_showalert = checkRunningTasks(context);
            }

            if (l_showalert) {
                context.startActivity(l_int);
            } else {
                AppSharedPreference f_pref = new AppSharedPreference(context);

                String l_anlist = f_pref.getString("alert_notification_list");
                // Ids are wrapped in "sep", e.g. "sep" then "sep5sep" then "sep5sep12sep".
                // Searching "sep5sep" keeps 5 from matching 15.
                if (l_anlist == null || l_anlist.equals("")) l_anlist = "sep";

                // If our identifier is not part of the list we will add it
                if (l_anlist.indexOf("sep" + l_id + "sep") == -1) {
                    l_anlist = l_anlist + l_id + "sep";
                }
                // save everything back to the shared preferences
                f_pref.strictPutString("alert_notification_list", l_anlist);
            }
        } catch (Exception ignored) {
        }
    }

    public void cancelAlertNotification(Context context, int l_id) {
        // Need to remove the notification id from the list of notification ids
        try {

            AppSharedPreference f_pref = new AppSharedPreference(context);

            String l_anlist = f_pref.getString("alert_notification_list");
            if (l_anlist == null || l_anlist.equals("")) l_anlist = "sep";

            // Removing 5 from "sep5sep12sep" leaves "sep12sep". The pattern is a regex, but an int
            // id only adds digits and an optional minus sign.
            l_anlist = l_anlist.replaceAll("sep" + l_id + "sep", "sep");

            f_pref.strictPutString("alert_notification_list", l_anlist);
        } catch (Exception l_e1) {
            // In case of exception clear everything from the list
            AppSharedPreference f_pref = new AppSharedPreference(context);
            // On any error the whole list is reset to the empty "sep" form.
            f_pref.strictPutString("alert_notification_list", "sep");
        }

        // The notification is cancelled even if updating the list failed.
        destroyNotification(context, l_id);
        return;
    }

    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    public void updateAlertNotification(Context context, String contentTitle, String contentText, Intent l_int, int l_id) {
        createNotification(context, contentTitle, contentText, l_int, l_id);
    }

    /**
     * Creates a normal notification
     */
    private void createNotification(Context context, String contentTitle, String contentText, Intent l_int, int l_id) {

        try {
            NotificationManager l_nmngr = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // The id is passed as a string so the delete receiver knows which notification was
            // swiped away.
            Intent l_cint = new Intent(context, NotificationDeleteReceiver.class);
            l_cint.putExtra("alert_notify_id", "" + l_id);

            // The notification id is the request code, so FLAG_CANCEL_CURRENT cancels only the
            // PendingIntent of the notification this one replaces, and the newest extras take its
            // place.
            PendingIntent l_pi = PendingIntent.getActivity(context, l_id, l_int, PendingIntent.FLAG_CANCEL_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.customnotification);
            int iconImage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iconImage = R.drawable.ic_launcher_notif1;
            } else {
                iconImage = R.drawable.ic_launcher;
            }
            NotificationCompat.Builder l_notify = new NotificationCompat.Builder(context).setSmallIcon(iconImage).setContentTitle(contentTitle)
                    .setContent(remoteViews)
                    .setContentIntent(l_pi).setDeleteIntent(PendingIntent.getBroadcast(context, l_id, l_cint, PendingIntent.FLAG_CANCEL_CURRENT)).setAutoCancel(true);

            remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
            remoteViews.setTextViewText(R.id.title, contentTitle);
            remoteViews.setTextViewText(R.id.text, contentText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                remoteViews.setTextColor(R.id.title, Color.BLACK);
                remoteViews.setTextColor(R.id.text, Color.BLACK);
            }
            l_nmngr.notify(l_id, l_notify.build());
        } catch (Exception l_e1) {
        }
    }

    /**
     * Cancels an existing notification
     */
    private void destroyNotification(Context context, int l_id) {
        try {
            NotificationManager l_nmngr = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
            l_nmngr.cancel(l_id);
        } catch (Exception l_e1) {
        }

    }

    // This will check if our current package is the activated one and
    // returns true if our activity is already running
    private boolean checkRunningTasks(Context context) {
        boolean l_showalert = false;

        try {
            ActivityManager l_am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Since Lollipop this only reports the caller's own tasks.
            List<ActivityManager.RunningTaskInfo> l_taskInfo = l_am.getRunningTasks(1);

            ComponentName componentInfo = l_taskInfo.get(0).topActivity;
            String l_comp_pack_name = "" + componentInfo;

            // The component text is matched by substring. A launcher on top counts as well as this
            // app.
            if (l_comp_pack_name.indexOf("com.veldadex") != -1 || l_comp_pack_name.indexOf("android.launcher") != -1) {
                l_showalert = true;
            }
        } catch (Exception l_e) {
        }
        return l_showalert;
    }
}
