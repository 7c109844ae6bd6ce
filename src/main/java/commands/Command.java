/*
 * Pairs each command with a 16-bit code and looks commands up by that code.
 */
package commands;

public enum Command {

	GLOBAL_DISCOVERY(29025),
	LOCAL_DISCOVERY(29031),
	POWER_REQUEST(25699),
	POWER(29542),
	SUBSCRIBE(25452),
	LEARN(27763),
	EMIT(26979);

	private short code;

	private Command(int code) {
		this.code = (short) code;
	}

	public short getCode() {
		return this.code;
	}

	/**
	 * Scans all constants in turn; an unknown code returns null, so callers must check for it.
	 */
	public static Command getCommand(short code) {
		for (Command command : values())
			if (command.getCode() == code)
				return command;
		return null;
	}
	 
}
