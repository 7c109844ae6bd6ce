/*
 * Stand-in for the json package the sources import: no registry serves it under this name.
 * Each member hands the work on to org.json.JSONObject; only the members the program calls.
 */
package json;

public class JSONObject {
	final org.json.JSONObject o;

	JSONObject(org.json.JSONObject o) {
		this.o = o;
	}

	public JSONObject() {
		this(new org.json.JSONObject());
	}

	public JSONObject(String source) {
		try {
			o = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String key) {
		return o.has(key);
	}

	public int getInt(String key) {
		try {
			return o.getInt(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String key) {
		try {
			return o.get(key).toString();
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String key) {
		try {
			return new JSONObject(o.getJSONObject(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key) {
		try {
			return new JSONArray(o.getJSONArray(key));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int optInt(String key, int def) {
		return o.optInt(key, def);
	}

	public long optLong(String key, long def) {
		return o.optLong(key, def);
	}

	public double optDouble(String key, double def) {
		return o.optDouble(key, def);
	}

	public String optString(String key, String def) {
		return o.has(key) && !o.isNull(key) ? o.get(key).toString() : def;
	}

	public JSONArray optJSONArray(String key) {
		org.json.JSONArray a = o.optJSONArray(key);
		return a == null ? new JSONArray() : new JSONArray(a);
	}

	public JSONObject put(String key, int value) {
		o.put(key, value);
		return this;
	}

	public JSONObject put(String key, long value) {
		o.put(key, value);
		return this;
	}

	public JSONObject put(String key, double value) {
		o.put(key, value);
		return this;
	}

	public JSONObject put(String key, String value) {
		o.put(key, value);
		return this;
	}

	public JSONObject put(String key, JSONObject value) {
		o.put(key, value.o);
		return this;
	}

	public JSONObject put(String key, JSONArray value) {
		o.put(key, value.a);
		return this;
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
