/*
 * Maps each power state to the single byte that carries it, 0x01 for on and 0x00 for off, and maps
 * a byte back to its state.
 */
package entities;

public class Types {
	public static enum PowerState {
		ON((byte) 0x01), OFF((byte) 0x00);

		private byte state;

		PowerState(byte state) {
			this.state = state;
		}

		public byte getByte() {
			return state;
		}

		/**
		 * Scans every constant; any byte other than 0x00 or 0x01 yields null.
		 */
		public static PowerState getPowerState(byte state) {
			for (PowerState powerState : PowerState.values()) {
				if (powerState.getByte() == state) {
					return powerState;
				}
			}
			return null;
		}
	}
}
