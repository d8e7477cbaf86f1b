/*
 * Pairs a moment invitation with an Android CountDownTimer, each exposed through a getter.
 */
package com.tallevex.carmen.data;

import android.os.CountDownTimer;

public class NotificationUnit
{
	private MomentInvitationInfo momentInvitationInfo;
	private CountDownTimer countDownTimer;

	public CountDownTimer getCountDownTimer()
	{
		return countDownTimer;
	}
	
	public MomentInvitationInfo getMomentInvitationInfo()
	{
		return momentInvitationInfo;
	}
}
