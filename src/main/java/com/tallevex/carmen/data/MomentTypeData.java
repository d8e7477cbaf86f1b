/*
 * Pairs a MomentActivity moment type with the username to invite; both are set in the constructor
 * and read through getters, with no setters.
 */
package com.tallevex.carmen.data;

import com.tallevex.carmen.app.MomentActivity;

public class MomentTypeData
{
	private MomentActivity.TypeOfMoment typeOfMoment;
	private String usernameToInvite;
	
	public MomentTypeData(MomentActivity.TypeOfMoment typeOfMoment, String usernameToInvite)
	{
		this.typeOfMoment = typeOfMoment;
		this.usernameToInvite = usernameToInvite;
	}
	
	public String getUsernameToInvite() 
	{
		return usernameToInvite;
	}
	
	public MomentActivity.TypeOfMoment getTypeOfMoment()
	{
		return typeOfMoment;
	}
}
