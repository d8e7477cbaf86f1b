/*
 * Holds the choices made while setting up a moment: its tag, whether to post to Facebook and
 * Twitter, whether the invite is locked to private, a username to invite and the moment type.
 * Values come in through the constructor and are read back through getters with no setters, and
 * the tag is final.
 */
package com.tallevex.carmen.data;

import com.tallevex.carmen.app.MomentActivity;

import java.util.ArrayList;

public class MomentSetupInfo
{
	private final String momentTag;
	private ArrayList<ContactData> selectedContacts;
	private boolean facebookPost = false;
	private boolean twitterPost = false;
	private boolean inviteLock = false;
	private String usernameToInvite;
	private MomentActivity.TypeOfMoment typeOfMoment;
	
	
	public MomentSetupInfo(String momentTag, boolean facebookPost,
			boolean twitterPost, boolean inviteLock,
			String usernameToInvite, MomentActivity.TypeOfMoment typeOfMoment) {
		super();
		this.momentTag = momentTag;
		this.facebookPost = facebookPost;
		this.twitterPost = twitterPost;
		this.inviteLock = inviteLock;
		this.usernameToInvite = usernameToInvite;
		this.typeOfMoment = typeOfMoment;
	}

	public String getMomentTag()
	{
		return momentTag;
	}
	
	public ArrayList<ContactData> getSelectedContacts()
	{
		return selectedContacts;
	}
	
	public boolean isFacebookPostSelected()
	{
		return facebookPost;
	}
	
	
	public boolean isTwitterPostSelected()
	{
		return twitterPost;
	}
	
	/**Return true for private invite */
	public boolean isPrivateInviteSelected() 
	{
		// Returns the inviteLock choice under the private-invite name.
		return inviteLock;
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
