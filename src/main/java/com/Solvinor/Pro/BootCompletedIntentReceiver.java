/*
 * Opens the login screen in a new task after the device finishes booting, but only when the
 * "autostart" flag in the "user_info" preferences is true.
 */
package com.Solvinor.Pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Solvinor.model.Global;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Sets the shared Global.spGlobal here, so the flag can be read without any activity
        // having run.
        Global.spGlobal = context.getSharedPreferences("user_info",Context.MODE_PRIVATE);

        Boolean autostart =Global.spGlobal.getBoolean("autostart", false);
         if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED) && autostart) {
            Intent i = new Intent(context, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

    }

}
