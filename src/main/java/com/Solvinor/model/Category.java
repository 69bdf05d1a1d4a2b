/*
 * Mutable holder for a named group of channels with an id, type and image; toString returns the
 * title for display.
 */
package com.Solvinor.model;

import java.util.ArrayList;

public class Category {
	
	public String title;
    public int    id;
    public int    type;
    public String image;
    public ArrayList<Channel> pChannels = new ArrayList<Channel>();
    public long infoTime = 0;
    
    public String toString() {
        return title;
    }
}
