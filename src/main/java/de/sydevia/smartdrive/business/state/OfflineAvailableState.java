/*
 * Names the offline availability states with codes 1 to 5, converts codes back to states, and
 * offers two checks: one for the fully available state and one for the not-available state.
 */
package de.sydevia.smartdrive.business.state;

public enum OfflineAvailableState
{
	OFFLINE_AVAILABLE(1),
	PREPARE(2),
	ERROR(3),
	LOADING(4),
	NOT_OFFLINE_AVAILABLE(5);

	private int type;

	private OfflineAvailableState(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * There is no code 0, so getEnumFromInt(0) throws; the message includes the rejected value.
	 */
	public static OfflineAvailableState getEnumFromInt(int type)
	{
		OfflineAvailableState state;
		switch (type)
		{
		case 1:
			state = OfflineAvailableState.OFFLINE_AVAILABLE; break;
		case 2:
			state = OfflineAvailableState.PREPARE; break;
		case 3:
			state = OfflineAvailableState.ERROR; break;
		case 4:
			state = OfflineAvailableState.LOADING; break;
		case 5:
			state = OfflineAvailableState.NOT_OFFLINE_AVAILABLE; break;
		default:
			throw new IllegalArgumentException("Int Value not accepted: " + type);
		}

		return state;
	}
	
	public boolean isOfflineAvailable()
	{
		// Each constant has a different code, so comparing codes gives the same result as
		// comparing the constants.
		if (this.type == OfflineAvailableState.OFFLINE_AVAILABLE.type)
		{
			return true;
		}
		return false;
	}
	
	public boolean isNotOfflineAvailable()
	{
		if (this.type == OfflineAvailableState.NOT_OFFLINE_AVAILABLE.type)
		{
			return true;
		}
		return false;
	}
}
