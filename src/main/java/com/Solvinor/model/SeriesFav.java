/*
 * Plain record pairing a series id with its title.
 */
package com.Solvinor.model;

public class SeriesFav {
	
	public int 		serie_id;
    public String	serie_title;

}
