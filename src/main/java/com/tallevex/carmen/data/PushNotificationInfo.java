/*
 * Gathers what a received push notification carries: type, title, message, an application URL
 * string, a silent flag, an invitation and a contact. The text fields start null and are filled by
 * setters after the empty constructor.
 */
package com.tallevex.carmen.data;

public class PushNotificationInfo
{
	private MomentInvitationInfo momentInvitationInfo;

	private String notificationType = null;
	private String notificationTitle = null;
	private String notificationMessage = null;
	private String applicationURLString = null;

	private boolean isSilent = false;

	/**
	 * Created when the object is built, so getContactInfo never returns null on a fresh object.
	 */
	private ContactInfo contactInfo = new ContactInfo();

	public PushNotificationInfo()
	{
	}



	public MomentInvitationInfo getMomentInvitationInfo()
	{
		return momentInvitationInfo;
	}

	public void setNotificationType(String notificationType)
	{
		this.notificationType = notificationType;
	}

	public String getNotificationType()
	{
		return notificationType;
	}

	public void setNotificationTitle(String notificationTitle)
	{
		this.notificationTitle = notificationTitle;
	}

	public String getNotificationTitle()
	{
		return notificationTitle;
	}

	public void setNotificationMessage(String notificationMessage)
	{
		this.notificationMessage = notificationMessage;
	}

	public String getNotificationMessage()
	{
		return notificationMessage;
	}

	public boolean isSilent()
	{
		return isSilent;
	}

	public void setApplicationURLString(String applicationURLString)
	{
		this.applicationURLString = applicationURLString;
	}

	public String getApplicationURLString()
	{
		return applicationURLString;
	}

	
	/**
	 * An inner, non-static class, so each ContactInfo holds a reference to its enclosing
	 * PushNotificationInfo; contactNumber is protected, which in Java also opens it to this
	 * package.
	 */
	public class ContactInfo
	{
		protected String contactNumber;

		public String getContactNumber()
		{
			return contactNumber;
		}
	}
	
	public ContactInfo getContactInfo()
	{
		return contactInfo;
	}
}
