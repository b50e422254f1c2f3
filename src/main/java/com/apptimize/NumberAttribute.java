/*
 * Models a Number-typed attribute that carries a JSON options object and an enabled flag. It
 * serializes itself by taking the JSON built by the base Attribute and adding those two values.
 * Instances come only from the static factory, which always sets the flag to false. The attribute
 * name and both JSON keys come from a static string table built once when the class loads.
 */
package com.apptimize;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class NumberAttribute extends Attribute<Number> {
	private final JSONObject options;
	private final boolean enabled;

	private static final String[] STRINGS = decode(new String[] { "", "", "" });

	// Decodes the XOR-obfuscated string table
	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++) {
				int mask;
				// The mask repeats every five characters, so indexes 0 and 5 get the same mask,
				// and every table entry starts again at index 0.
				switch(j % 5) {
					case 0:
						mask = 107;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 4;
						break;
					case 3:
						mask = 50;
						break;
					default:
						mask = 93;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			// Each result is interned, so equal entries share one String instance.
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}

	private NumberAttribute(JSONObject options, boolean enabled) {
		super(STRINGS[2], Number.class);
		this.options = options;
		this.enabled = enabled;
	}

	public static NumberAttribute of(JSONObject options) {
		return new NumberAttribute(options, false);
	}

	@Override
	@SneakyThrows
	protected JSONObject toJson(String currentAlternativeName) {
		JSONObject json = super.toJson(currentAlternativeName);
		json.put(STRINGS[0], options);
		json.put(STRINGS[1], enabled);
		return json;
	}

	public JSONObject getOptions() {
		return options;
	}
}
