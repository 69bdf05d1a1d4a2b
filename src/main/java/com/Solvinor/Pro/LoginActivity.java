/*
 * Activates the device against the server, then moves on to settings or to the live player.
 * onCreate loads the saved code and MAC and works out a MAC if none is stored. onStart or the
 * login button then runs ConnectTask, which sends code, MAC and model and copies the reply into
 * Global. A successful reply, after any server alert dialog, calls nextActivity, which opens
 * SettingActivity or runs LiveCatTask to load channels before PlayerActivity. State passes between
 * these steps through static Global fields.
 */
package com.Solvinor.Pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Solvinor.SharedPref;
import com.Solvinor.model.Category;
import com.Solvinor.model.Channel;
import com.Solvinor.model.Global;
import com.Solvinor.netutil.JsonUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity{

	private TextView loginMessage;
	private EditText loginCode;
	private Button loginButton;
	  /**
	   * Global.SERVER_URL is unwrapped in two rounds: drop its first 10 characters and
	   * Base64-decode, then drop the first 10 characters of that result and decode again.
	   */
	  String SERVER_URL =  new String(Base64.decode(new String(Base64.decode(Global.SERVER_URL.substring(10), Base64.DEFAULT)).substring(10),0));
	private ProgressBar loginLoad;
	SharedPref sharedPref;

	/**
	 * With neither the in-memory Start_Activity flag nor the saved "playerstart" preference set,
	 * it opens SettingActivity. Otherwise it loads the channel list, and LiveCatTask opens the
	 * player once parsing succeeds.
	 */
	public void nextActivity() {

		Boolean playerstart = false;
		if(Global.spGlobal != null) {
			 playerstart = Global.spGlobal.getBoolean("playerstart", false);
		}
		if(!Global.Start_Activity && !playerstart ){
			// Saving the MAC into SharedPref makes it the first choice in onCreate whenever
			// "user_info" holds no MAC.
			sharedPref.saveMac(Global.mac);
			Intent intent = new Intent(LoginActivity.this, SettingActivity.class);
			startActivity(intent);
			finish();
		}else{
			new LiveCatTask().execute();
			// Clearing the flag sends a later call to settings unless "playerstart" is saved.
			Global.Start_Activity = false ;
		}
	}



 /**
  * Counts the network as usable only when the active network has both the internet and validated
  * capabilities. Otherwise it returns false and leaves the reason in Global.msg for onStart,
  * naming the network type when a network exists but is not validated.
  */
 private boolean isNetworkConnected() {
	 boolean res;
     ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
     Network currentnetwork = cm.getActiveNetwork();
	 NetworkInfo currentnetinfo = cm.getActiveNetworkInfo();
	 if( currentnetwork != null) {
		 if (cm.getNetworkCapabilities(currentnetwork).hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				 && cm.getNetworkCapabilities(currentnetwork).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
			 res = true;
		 } else {
			 res = false;
			 Global.msg = getString(R.string.no_conect1) +" "+ currentnetinfo.getTypeName() + " " + getString(R.string.no_conect2) ;
		 }
	 }else {
	 		 res = false;
	 		 Global.msg = getString(R.string.no_net);
	 }
	 return res;
 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		loginMessage = (TextView)findViewById(R.id.loginMessage);
		loginCode = (EditText)findViewById(R.id.loginCode);
		loginButton = (Button)findViewById(R.id.loginButton);
		
		sharedPref = new SharedPref(LoginActivity.this);
		
		loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loginCode.getText().length() == 0){
                	loginMessage.setText(getResources().getString(R.string.activate_code_empty));
                } else {
                	Global.code = loginCode.getText().toString();                	
                	new ConnectTask().execute();
                }
            }
        });
		
		loginLoad = (ProgressBar)findViewById(R.id.loginLoad);
		loginLoad.setVisibility(View.GONE);
		
		// ConnectTask reuses this editor to persist a successful activation.
		Global.spGlobal = getSharedPreferences("user_info",Activity.MODE_PRIVATE);
		Global.edGlobal = Global.spGlobal.edit();

		if(Global.spGlobal.getString("active_code", "") == "")
			Global.edGlobal.commit();
		
		Global.code = Global.spGlobal.getString("active_code", "");
		Global.mac = Global.spGlobal.getString("mac", "");
		
		// When the model reads "unknown", the product name is sent instead.
		if (!(Build.MODEL.equalsIgnoreCase("unknown")))
			Global.model = Build.MODEL;
		else
			Global.model = Build.PRODUCT;
		
		// Only a device with no MAC in "user_info" looks one up. The order is a MAC saved through
		// SharedPref, then eth0, then wlan0, then the fixed fallback.
		if(Global.mac.isEmpty()) {

			String eth0Mac = null, wlan0Mac = null;

				// A failure while listing interfaces is swallowed. Both candidates stay null, so
				// the choice falls to the saved or fixed value.
				try {
					List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
					for (NetworkInterface nif : all) {
						if (nif.getName().equalsIgnoreCase("eth0")){
							byte[] macBytes = nif.getHardwareAddress();
							if (macBytes != null) {
								StringBuilder res1 = new StringBuilder();
								// The first six bytes become two uppercase hex digits each, joined
								// by colons. Bytes {0, 26, -86, 1, 2, 3} give "00:1A:AA:01:02:03".
								res1.append(String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]));
								eth0Mac = res1.toString();
							}
						}else if (nif.getName().equalsIgnoreCase("wlan0")){
							byte[] macBytes = nif.getHardwareAddress();
							if (macBytes != null) {
								StringBuilder res1 = new StringBuilder();
								res1.append(String.format("%02X:%02X:%02X:%02X:%02X:%02X", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]));
								wlan0Mac = res1.toString();
							}
						}
					}
				} catch (Exception ex) {
				}

				if(!sharedPref.getMac().isEmpty()){
					Global.mac = sharedPref.getMac();
				}else if(eth0Mac != null){
					Global.mac = eth0Mac;
				}else if(wlan0Mac != null){
					Global.mac =wlan0Mac;
				}else{
					Global.mac = "00:1a:79:00:00:00";
				}
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();

		// A stored code makes every start retry the login automatically. With no stored code, the
		// screen waits for the button.
		if (Global.code.length() != 0) {
			loginCode.setText(Global.code);
			// A code containing sixteen 1s keeps its field hidden. When the code equals that
			// value, a failed network check leaves the controls as they are.
			if(Global.code.contains("1111111111111111"))
				loginCode.setVisibility(View.INVISIBLE);
		if(isNetworkConnected()){
			new ConnectTask().execute();
		}else
		{
			loginMessage.setText(Global.msg);
			if(!"1111111111111111".equals(Global.code)) {
				loginButton.requestFocus();
				loginLoad.setVisibility(View.GONE);
				loginButton.setEnabled(true);
				loginCode.setEnabled(true);
			}
		}
		}
	}

	class ConnectTask extends AsyncTask<String, String, Boolean> {
		Resources res = getResources();
		/**
		 * Raw reply text from the background request, parsed on the UI thread.
		 */
		String Ret;
		/**
		 * Stays 1 until a reply activates the device. If it is still 1 at the end, focus returns
		 * to the login button.
		 */
		private int ErrMsg =0;
		/**
		 * The delayed check reads this to tell whether parsing reached a status.
		 */
		JSONObject objRes;

		@Override
		protected void onPreExecute() {
			loginButton.setEnabled(false);
			loginCode.setEnabled(false);
			loginLoad.setVisibility(View.VISIBLE);
			loginMessage.setText(getResources().getString(R.string.activating));
			loginButton.requestFocus();
			// -1 means no status has arrived yet, and the dialog logic in onPostExecute is skipped
			// while it stays -1.
			Global.status = -1;
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			String url;

			// The MAC is upper-cased, so a stored "0a:1b:2c:3d:4e:5f" is sent as
			// "0A:1B:2C:3D:4E:5F".
			String params1 = "code=" + Global.code + "&mac=" + Global.mac.toUpperCase() + "&model=" + Global.model;
			url = SERVER_URL + "/android/login?" + params1;

			Ret = JsonUtils.getJsonString(url);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				// If there is no reply, or one without JSON or a status, parsing throws into the
				// catch and skips the reset at the end. This delayed check re-enables the controls
				// one second later instead.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (objRes == null || !objRes.has("status")) {
							loginMessage.setText(getResources().getString(R.string.no_net));
							ErrMsg=1;
							loginButton.requestFocus();
							loginLoad.setVisibility(View.GONE);
							loginButton.setEnabled(true);
							loginCode.setEnabled(true);
						}
					}
				}, 1000);

				ErrMsg=1;
				objRes = new JSONObject(Ret);
				Global.status = objRes.getInt("status");

				if (objRes.has("status")) {
					Global.status = objRes.getInt("status");
									
					if(objRes.has("msg")) {
						
						Global.msg = objRes.getString("msg");

						// A server message containing this phrase is replaced by the app's
						// localized suspension text.
						if(Global.msg.contains("Abonnement Suspendu")) {
							Global.msg = getString(R.string.suspend_msg);
						}
					}

					if (objRes.has("alert")) {
						Global.alert = objRes.getInt("alert");
						Global.alertTitle = objRes.getString("alertTitle");
						Global.alertMsg = objRes.getString("alertMsg");
						Global.alertUrl = objRes.getString("alertUrl");						
					} else {
						// Resetting to 0 stops an alert from an earlier reply from showing again.
						Global.alert = 0;
					}
					
					// Status 1 means activated. The version, the returned code, the MAC and the
					// expiry are committed to "user_info", and the returned code and hash replace
					// the in-memory ones. LiveCatTask needs that hash.
					if(Global.status == 1 ) {
						Global.edGlobal.putInt("version", BuildConfig.VERSION_CODE);
						Global.edGlobal.putString("active_code", objRes.getString("code"));
						Global.edGlobal.putString("mac", Global.mac);
						Global.edGlobal.putString("expired_time", objRes.getString("expire"));
						Global.edGlobal.commit();

						if(!"1111111111111111".equals(Global.code)) {
							Global.msg = getString(R.string.welcome_msg) + " " + objRes.getString("expire");
						}
						ErrMsg=0;
						Global.code = objRes.getString("code");
						Global.hash = objRes.getString("hash");
						Global.expire = objRes.getString("expire");

					}
				} 
					
				// Alert 1 is an information dialog whose OK continues on success or else finishes
				// this screen. Alert 2 offers to open alertUrl, and alert 3 offers an update from
				// the Play Store or alertUrl. In alerts 2 and 3, the Cancel that continues is
				// added only on success. With no alert, success moves on at once.
				if (Global.status != -1) {
					if (Global.alert == 1) {
						AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
						alertDialog.setTitle(Global.alertTitle);
						alertDialog.setMessage(Global.alertMsg);
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
	                  	dialog.dismiss();
	                  	if(Global.status == 1) {
	                  		nextActivity();
	                  	} else {
	                  		finish();
	                  	}
	                  }
	              });					
	              alertDialog.show();
	          } else if (Global.alert == 2) {
	              AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();	  
					alertDialog.setTitle(Global.alertTitle);
	          	alertDialog.setMessage(Global.alertMsg);
	          	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Open", new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int which) {
						  dialog.dismiss();
	                  	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.alertUrl));
	                  	startActivity(browserIntent);
	                  	finish();
	                  }
	              });
				  if(Global.status == 1) {
	 
					  alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
							  dialog.dismiss();
							  nextActivity();
						  }
					  });
				  }
	          	alertDialog.show();
	          } else if (Global.alert == 3) {
	        	  AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();	  
					alertDialog.setTitle(Global.alertTitle);
					alertDialog.setMessage(Global.alertMsg);
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
					    	  dialog.dismiss();
							  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
							  startActivity(browserIntent);
							  finish();
						}
					});					
					if(Global.alertUrl != null) {
						alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Download", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						    	  dialog.dismiss();						    	  
								  Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.alertUrl));
								  startActivity(browserIntent);
								  finish();
							}
						});
					}
					if(Global.status == 1) {

						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								nextActivity();
							}
						});
					}
					alertDialog.show();
				} else if(Global.status == 1) {
					nextActivity();
				}
			}				
						
				// This runs right after a dialog is shown or nextActivity is called, so the
				// message and re-enabled controls are in place behind it.
				if (ErrMsg == 1) {
					loginButton.requestFocus();
					ErrMsg=0;
				}
				loginMessage.setText(Global.msg);
				loginButton.setEnabled(true);
				loginCode.setEnabled(true);
				loginLoad.setVisibility(View.GONE);
				
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Fetches channels for the hash from the last activation and fills Global.liveList before
	 * opening the player.
	 */
	class LiveCatTask extends AsyncTask<String, String, Boolean> {
		String url;
		String Ret;
		JSONArray objarray;
		JSONObject objCategory;
		JSONObject objChannel;
		Category category;
		Channel channel;
		JSONArray channelArray;
		int iCategory;
		int iChannel;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(final String... params) {

			url = SERVER_URL + "/android/live?action=streams&hash=" + Global.hash;
			Ret = JsonUtils.getJsonString(url);
			try {
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				// For [{"id":5,"nm":"News","list":[{"id":1,"nm":"A"},{"id":2,"nm":"B"}]}],
				// liveList becomes favorites (id 0) followed by News with two channels, and
				// nblives grows by 2.
				objarray = new JSONArray(Ret);
				// Clearing first stops a repeated load from duplicating categories, and the
				// favorites entry is always at index 0.
				Global.liveList.clear();
				category = new Category();
				category.type = 0;
				category.id = 0;
				category.title = getString(R.string.favorite);
				Global.liveList.add(category);
				for ( iCategory = 0; iCategory < objarray.length(); iCategory++) {
					category = new Category();
					objCategory = objarray.getJSONObject(iCategory);
					category.type = 0;
					category.id = objCategory.getInt("id");
					category.title = objCategory.getString("nm");
					channelArray = objCategory.getJSONArray("list");
					for (iChannel = 0; iChannel < channelArray.length(); iChannel++) {
						channel = new Channel();
						objChannel = channelArray.getJSONObject(iChannel);
						channel.id = objChannel.getInt("id");
						channel.title = objChannel.getString("nm");
						category.pChannels.add(channel);
						Global.nblives++;
					}
					Global.liveList.add(category);
				}

				// The player opens only if every element parsed. A missing key or a non-array
				// reply lands in the empty catch, and this screen stays open.
				Intent intent = new Intent(LoginActivity.this, PlayerActivity.class);
				startActivity(intent);
				finish();

			} catch (Exception e) {
				}
			if(result)
			;
		}
	}


}
