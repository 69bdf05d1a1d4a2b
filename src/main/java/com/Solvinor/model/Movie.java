/*
 * Minimal movie record: a name, an id and a start time defaulting to 0.
 */
package com.Solvinor.model;

public class Movie {
    public String	name;
    public int		id;
    public Long     start_current = (long) 0;
}
