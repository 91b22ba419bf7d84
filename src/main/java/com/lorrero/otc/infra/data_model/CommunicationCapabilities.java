/*
 * Holds twelve boolean flags saying which actions are currently possible on a call, such as
 * answering, rejecting, diverting, merging or releasing, plus whether it is an audio call. Every
 * flag starts false and changes only through its setter, and equals compares every flag one by
 * one. The switch-device setter is the one place that reads shared application state: it asks the
 * application singleton's user for switch destinations and forces the flag to false when that list
 * is empty, so the singleton and its user must already be available when it is called.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.application.OtcApplication;

/**
 * Mutable holder with no explicit constructor, so a new instance reports every capability as
 * unavailable until setters turn flags on.
 */
public class CommunicationCapabilities
{
	// to answer a call using IM
	private boolean		ableToAnswerUsingIM	= false;
	// to answer a call
	private boolean		ableToAnswer		= false;
	// to reject a call
	private boolean		ableToReject		= false;
	// to divert to voice mail a call
	private boolean		ableToDivertToVoiceMail	= false;
	// to divert to a device a call
	private boolean		ableToDivertToDevice= false;
	// to use speaker
	private boolean		ableToUseSpeaker	= false;
	// to use microphone
	private boolean		ableToUseMicro		= false;
	// to switch on an other device
	private boolean		ableToSwitchOtherDevice	= false;
	// to release a call
	private boolean ableToRelease			= false;
	
	//to get back a call (that is put on hold)
	private boolean		ableToGetCall		= false;
	
	//to merge two calls
	private boolean		ableToMerge		= false;
	
	//with an audio call
	private boolean		audioCall		= false;

	@Override
	public String toString()
	{
		// The release flag is printed under the label ableToReleaseCall, so log text does not
		// match the field name.
		return "CommunicationCapabilities [ableToAnswerUsingIM=" + ableToAnswerUsingIM + ", ableToAnswer=" + ableToAnswer + ", ableToReject="
				+ ableToReject + ", ableToDivertToVoiceMail=" + ableToDivertToVoiceMail + ", ableToDivertToDevice=" + ableToDivertToDevice + 
				", ableToUseSpeaker=" + ableToUseSpeaker + ", ableToUseMicro=" + ableToUseMicro + ", ableToSwitchOtherDevice="
				+ ableToSwitchOtherDevice + ", ableToGetCall=" + ableToGetCall + ", ableToMerge=" + ableToMerge +
				", ableToReleaseCall=" + ableToRelease + "]";
		
	}

	/**
	 * Returns true for every instance, since no combination of flags is rejected.
	 */
	public boolean isValid()
	{
		return true;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean b = true;
		
		// Same reference is equal at once; null and objects that are not CommunicationCapabilities
		// are unequal, while subclass instances pass the instanceof test and are compared flag by
		// flag.
		if (this == obj)
			b = true;
		else if (obj == null)
			b = false;
		else if (!(obj instanceof CommunicationCapabilities))
			b =  false;
		else
		{
			CommunicationCapabilities other = (CommunicationCapabilities) obj;
			
			// The first differing flag sets false and skips the remaining checks; because all
			// twelve must match, the order of the checks does not change the result.
			if (ableToAnswer != other.ableToAnswer)
				b =  false;
			else if (ableToAnswerUsingIM != other.ableToAnswerUsingIM)
				b =  false;
			else if (ableToDivertToDevice != other.ableToDivertToDevice)
				b =  false;
			else if (ableToDivertToVoiceMail != other.ableToDivertToVoiceMail)
				b =  false;
			else if (ableToReject != other.ableToReject)
				b =  false;
			else if (ableToSwitchOtherDevice != other.ableToSwitchOtherDevice)
				b =  false;
			else if (ableToGetCall != other.ableToGetCall)
				b =  false;
			else if (ableToUseMicro != other.ableToUseMicro)
				b =  false;
			else if (ableToUseSpeaker != other.ableToUseSpeaker)
				b =  false;
			else if (ableToMerge != other.ableToMerge)
				b =  false;
			else if (audioCall != other.audioCall)
				b =  false;
			else if (ableToRelease != other.ableToRelease)
				b =  false;
		}
		
		return b;
	}
	
	public boolean isAbleToAnswerUsingIM()
	{
		return ableToAnswerUsingIM;
	}

	public boolean isAbleToAnswer()
	{
		return ableToAnswer;
	}

	public boolean isAbleToReject()
	{
		return ableToReject;
	}

	public boolean isAbleToDivertToVoiceMail()
	{
		return ableToDivertToVoiceMail;
	}

	public boolean isAbleToDivertToDevice()
	{
		return ableToDivertToDevice;
	}

	public boolean isAbleToUseSpeaker()
	{
		return ableToUseSpeaker;
	}

	public boolean isAbleToUseMicro()
	{
		return ableToUseMicro;
	}

	public boolean isAbleToGetCall()
	{
		return ableToGetCall;
	}

	public boolean isAbleToSwitchOtherDevice()
	{
		return ableToSwitchOtherDevice;
	}

	public boolean isAbleToMerge()
	{
		return ableToMerge;
	}
	
	public boolean isAbleToRelease()
	{
		return ableToRelease;
	}
	
	public boolean isAudioCall()
	{
		return audioCall;
	}

	public void setAbleToAnswerUsingIM(boolean ableToAnswerUsingIM)
	{
		// Skipping an unchanged value only avoids a redundant write, and the final state is the
		// same as a plain assignment; the other setters except the switch-device one follow this
		// pattern.
		if (this.ableToAnswerUsingIM == ableToAnswerUsingIM)
			return;
		
		this.ableToAnswerUsingIM = ableToAnswerUsingIM;
	}

	public void setAbleToAnswer(boolean ableToAnswer)
	{
		if (this.ableToAnswer == ableToAnswer)
			return;
		
		this.ableToAnswer = ableToAnswer;
	}

	public void setAbleToReject(boolean ableToReject)
	{
		if (this.ableToReject == ableToReject)
			return;
		
		this.ableToReject = ableToReject;
	}

	public void setAbleToDivertToVoiceMail(boolean ableToDivertToVoiceMail)
	{
		if (this.ableToDivertToVoiceMail == ableToDivertToVoiceMail)
			return;
		
		this.ableToDivertToVoiceMail = ableToDivertToVoiceMail;
	}

	public void setAbleToDivertToDevice(boolean ableToDivertToDevice)
	{
		if (this.ableToDivertToDevice == ableToDivertToDevice)
			return;
		
		this.ableToDivertToDevice = ableToDivertToDevice;
	}
	
	public void setAbleToUseSpeaker(boolean ableToUseSpeaker)
	{
		if (this.ableToUseSpeaker == ableToUseSpeaker)
			return;
		
		this.ableToUseSpeaker = ableToUseSpeaker;
	}

	public void setAbleToUseMicro(boolean ableToUseMicro)
	{
		if (this.ableToUseMicro == ableToUseMicro)
			return;
		
		this.ableToUseMicro = ableToUseMicro;
	}

	/**
	 * The caller's value is only a request: the stored flag can come out false even when true is
	 * passed, depending on the user's available destinations.
	 */
	public void setAbleToSwitchOtherDevice(boolean ableToSwitchOtherDevice)
	{
		// switching is impossible when the user has no other destination
		if(OtcApplication.getInstance().getUser_2().getAvailableDestinationForSwitchDevice().isEmpty())
			ableToSwitchOtherDevice = false;
		
		// Example: with an empty destination list, a call with true is rewritten to false, so a
		// flag that is already false returns here unchanged and a flag that was true is cleared.
		if (this.ableToSwitchOtherDevice == ableToSwitchOtherDevice)
			return;
		
		this.ableToSwitchOtherDevice = ableToSwitchOtherDevice;
	}

	public void setAbleToGetCall(boolean ableToGetCall)
	{
		if (this.ableToGetCall == ableToGetCall)
			return;
		
		this.ableToGetCall = ableToGetCall;
	}

	public void setAbleToMerge(boolean ableToMerge)
	{
		if (this.ableToMerge == ableToMerge)
			return;
		
		this.ableToMerge = ableToMerge;
	}
	
	public void setAbleToRelease(boolean ableToRelease)
	{
		if (this.ableToRelease == ableToRelease)
			return;
		
		this.ableToRelease = ableToRelease;
	}
	
	public void setAudioCall(boolean audioCall)
	{
		if (this.audioCall == audioCall)
			return;
		
		this.audioCall = audioCall;
	}
}
