/*
 * Process-wide static state shared across the app: account and status values, preference handles,
 * the category lists for each content group, search and selection positions, alert text and UI
 * flags. Every field is public and static, so any class can read or overwrite it with no
 * synchronization. Nothing here initializes spGlobal or edGlobal, so they are null until assigned.
 */
package com.Solvinor.model;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Global {
	
	public static String hash;
	public static int    status;
	public static String mac;
	public static String expire;
	public static String model;
	public static String msg;
	public static String code;
	public static int    version;
	public static int    alert;
	public static int    nblives;
	public static int    nbmovies;
	public static int    nbseries;
	/**
	 * Mutable ints starting at 0, unlike the final MODE_ constants below.
	 */
	public static int MODE_FAV = 0;
	public static int MODE_list = 0;
	
	public static Boolean Start_Activity = false;
	public static SharedPreferences spGlobal;
	public static SharedPreferences.Editor edGlobal;
	
	public static int poschn;
	public static long posvod;
	public static String SERVER_URL = "magcamevilbWFnY2FtZXZpbGFIUjBjRG92TDJsd2RIWXVibTkyWVd4bGNuUjJMbU52YlRvNE9EQXg";
	/**
	 * Each list starts empty. Being static, the same instance is seen by every reader until the
	 * field is reassigned.
	 */
	public static ArrayList<Category> liveList = new ArrayList<Category>();
	public static ArrayList<Category> movieList = new ArrayList<Category>();
	public static ArrayList<Category> serieAr= new ArrayList<Category>();
	public static ArrayList<Category> serieFr= new ArrayList<Category>();
	public static ArrayList<Category> infoList= new ArrayList<Category>();
	
	
	
	
	// alert update
	public static String alertTitle = null;
	public static String alertMsg = null;
	public static String alertUrl = null;

	
	
    public static String search = "";
    public static int serie_id=0;
    public static int movie_id=0;
    public static int playcat_p=0;
    
    
    /**
     * These are boxed Booleans, but each is initialized, so none starts null.
     */
    public static Boolean showcatlist=true;
    public static Boolean RecyclerOnscroll = false;
    public static Boolean RecyclerOnkeyup = false;
    public static Boolean RecyclerOnLongClick = false;
    public static Boolean Cat_replay=false;
    
    public static Boolean mode_serie=false;
    /**
     * Constants numbering the five content groups 0 to 4, in the same order as the five category
     * lists above.
     */
    public static final int MODE_LIVE = 0;
    public static final int MODE_MOVIE = 1;
    public static final int MODE_SERIEAR = 2;
    public static final int MODE_SERIEFR = 3;
    public static final int MODE_INFO = 4;
    
    
    
}
