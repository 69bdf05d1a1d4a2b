/*
 * Plain record tying a favourite's title to a channel id and category id.
 */
package com.Solvinor.model;

public class Favorite {
    public String	title;
    public int		chnid;
    public int		catid;

}
