/*
 * A plain mutable record of one earthquake: the place and date are kept as text, the coordinates
 * as doubles.
 */
package com.valvizo.sismografo.Pojo;

/**
 * One earthquake from the event service: place, date as shown, position and magnitude.
 */
public class TerremotoInfo
{
	private String location;
	private String date;
	private double latitude;
	private double longitude;
	/**
	 * The magnitude is a string, so any code that sorts or compares quakes by size must parse it
	 * first.
	 */
	private String magnitudo;

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getMagnitudo()
	{
		return magnitudo;
	}

	public void setMagnitudo(String magnitudo)
	{
		this.magnitudo = magnitudo;
	}
}
