package com.transsion.hippo.base.ip2location;

/**
 * What Ip2locationDatabase.find returns for an address. The ISP name is empty when the data came
 * from a city-only file.
 */
public class Location
{
	private String countryCode;
	private String countryName;
	private String region;
	private String city;
	private String ispName;

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public String getCountryName()
	{
		return countryName;
	}

	public void setCountryName(String countryName)
	{
		this.countryName = countryName;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getIspName()
	{
		return ispName;
	}

	public void setIspName(String ispName)
	{
		this.ispName = ispName;
	}

}
