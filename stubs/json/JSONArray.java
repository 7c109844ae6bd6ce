/*
 * Stand-in for the json package the sources import: no registry serves it under this name.
 * Each member hands the work on to org.json.JSONArray; only the members the program calls.
 */
package json;

public class JSONArray {
	final org.json.JSONArray a;

	JSONArray(org.json.JSONArray a) {
		this.a = a;
	}

	public JSONArray() {
		this(new org.json.JSONArray());
	}

	public int length() {
		return a.length();
	}

	public JSONObject getJSONObject(int index) {
		try {
			return new JSONObject(a.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray put(JSONObject value) {
		a.put(value.o);
		return this;
	}

	public JSONArray put(int value) {
		a.put(value);
		return this;
	}

	public int getInt(int index) {
		try {
			return a.getInt(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public String toString() {
		return a.toString();
	}
}
