/*
 * Names the five job states with integer codes 0 to 4; getType gives a state's code, and
 * getEnumFormInt turns a code back into a state, throwing IllegalArgumentException for any other
 * value.
 */
package de.sydevia.smartdrive.business.state;

public enum JobState
{
	QUEUED(0),
	DOWNLOADING(1),
	UPLOADING(2),
	ERROR(3),
	DONE(4);

	private int type;

	private JobState(int type)
	{
		this.type = type;
	}

	public int getType() 
	{
		return type;
	}

	public static JobState getEnumFormInt(int type)
	{
		JobState state;
		switch (type)
		{
		case 0:
			state = JobState.QUEUED;
			break;
		case 1:
			state = JobState.DOWNLOADING;
			break;
		case 2:
			state = JobState.UPLOADING;
			break;
		case 3:
			state = JobState.ERROR;
			break;
		case 4:
			state = JobState.DONE;
			break;
		default:
			throw new IllegalArgumentException("Int Value not accepted!");
		}

		return state;
	}
}
