/*
 * Names the queued operations and cancel requests by integer code and maps a code back to its
 * constant; getEnumFromInt throws IllegalArgumentException for any code that belongs to no
 * constant.
 */
package de.sydevia.smartdrive.business.state;

public enum Operation
{
	UPLOAD_BACKUP(0),
	DOWNLOAD_OFFLINE_AVAILABLE(1),
	DOWNLOAD_OPEN(2),
	IMPORT(3),
	COPY_UPLOAD(5),
	MOVE_UPLOAD(6),
	MOVE_DOWNLOAD(7),
	COPY_DOWNLOAD(8),
	/**
	 * Each cancel code is its operation's code plus 9; for example, COPY_UPLOAD is 5 and
	 * CANCEL_COPY_UPLOAD is 14. Codes 4, 11, 13 and 19 to 32 belong to no constant.
	 */
	CANCEL_UPLOAD_BACKUP(9),
	CANCEL_DOWNLOAD_OFFLINE_AVAILABLE(10),
	CANCEL_IMPORT(12),
	CANCEL_COPY_UPLOAD(14),
	CANCEL_MOVE_UPLOAD(15),
	CANCEL_MOVE_DOWNLOAD(16),
	CANCEL_COPY_DOWNLOAD(17),
	CANCEL_ALL(18),
	CONNCETION_CHANGED(33),
	SPACE_FREED(34);

	private int type;

	private Operation(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * The cases must list the same codes as the constructor arguments; if a new constant is left
	 * out here, getEnumFromInt(op.getType()) throws for it.
	 */
	public static Operation getEnumFromInt(int type)
	{
		Operation operation;
		switch (type)
		{
		case 0:
			operation = Operation.UPLOAD_BACKUP; break;
		case 1:
			operation = Operation.DOWNLOAD_OFFLINE_AVAILABLE; break;
		case 2:
			operation = Operation.DOWNLOAD_OPEN; break;
		case 3: 
			operation = Operation.IMPORT; break;
		case 5:
			operation = Operation.COPY_UPLOAD; break;
		case 6:
			operation = Operation.MOVE_UPLOAD; break;
		case 7:
			operation = Operation.MOVE_DOWNLOAD; break;
		case 8:
			operation = Operation.COPY_DOWNLOAD; break;
		case 9:
			operation = Operation.CANCEL_UPLOAD_BACKUP; break;
		case 10:
			operation = Operation.CANCEL_DOWNLOAD_OFFLINE_AVAILABLE; break;
		case 12:
			operation = Operation.CANCEL_IMPORT; break;
		case 14:
			operation = Operation.CANCEL_COPY_UPLOAD; break;
		case 15:
			operation = Operation.CANCEL_MOVE_UPLOAD; break;
		case 16:
			operation = Operation.CANCEL_MOVE_DOWNLOAD; break;
		case 17:
			operation = Operation.CANCEL_COPY_DOWNLOAD; break;
		case 18:
			operation = Operation.CANCEL_ALL; break;
		case 33:
			operation = Operation.CONNCETION_CHANGED; break;
		case 34:
			operation = Operation.SPACE_FREED; break;
		default:
			throw new IllegalArgumentException("Int Value not accepted!");
		}

		return operation;
	}
}
