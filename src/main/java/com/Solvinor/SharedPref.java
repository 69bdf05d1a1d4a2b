/*
 * Keeps one MAC string in a preferences file named after the app package. getMac returns an empty
 * string until saveMac stores one.
 */
package com.Solvinor;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private SharedPreferences sharedPreferences;

    public SharedPref(Context context){
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void saveMac(String mac){
        sharedPreferences.edit().putString("mac", mac).apply();
    }

    public String getMac(){
        return sharedPreferences.getString("mac", "");
    }
}
