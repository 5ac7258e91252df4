/*
 * Names the two backup history outcomes and converts them to and from their integer codes;
 * getEnumFromInt accepts only 0 and 1 and throws IllegalArgumentException for anything else.
 */
package de.sydevia.smartdrive.business.state;

public enum BackupHistoryState
{
    INCOMPLETE(0),
    COMPLETE(1);
	
	private int mType;
	
	private BackupHistoryState(int type)
	{
		mType = type;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public static BackupHistoryState getEnumFromInt(int type)
	{
		BackupHistoryState state;
		switch (type)
		{
			case 0:
				state = BackupHistoryState.INCOMPLETE; break;
			case 1:
				state = BackupHistoryState.COMPLETE; break;
			default:
				throw new IllegalArgumentException("Int Value not accepted!");
		}
		
		return state;
	}
}
