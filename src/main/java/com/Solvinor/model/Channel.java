/*
 * Public mutable record for one playable channel plus its current and next programme titles,
 * descriptions and times; toString returns the title.
 */
package com.Solvinor.model;

public class Channel {
    public String  title;
    public int		id;
    public String  url;
    public String  image;
    public int 	   fav = 0;
    
    public String  current;
    public String  next;
    public String  desc_current;
    public String  desc_next;
    public long    infoTime = 0;
    /**
     * The start times default to 0, while end_current and end_next stay null until assigned.
     */
    public Long    start_current = (long) 0;
    public Long    end_current;
    public Long    start_next= (long) 0;
    public Long    end_next;
    
    
    public String toString() {
        return title;
    }
    

}
