/*
 * A JSONObject that describes one experiment: the constructor keeps the experiment and fills in
 * its group set's JSON, its name and its id under keys from a table built at class load. Because
 * it extends JSONObject, the payload can go anywhere a plain JSON object is expected.
 */
package com.apptimize;

import lombok.SneakyThrows;
import org.json.JSONObject;

class ExperimentPayload extends JSONObject {
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        lookupStrings = strings;
    }

    final Experiment experiment;

    /**
     * SneakyThrows lets put's checked JSONException escape unchecked, so callers need no try
     * block.
     */
    @SneakyThrows
    ExperimentPayload(Experiment experiment) {
        int counter = Experiment.flowCounter;
        this.experiment = experiment;
        put(lookupStrings[1], this.experiment.groupSet.toJson());
        put(lookupStrings[0], this.experiment.name);
        put(lookupStrings[2], this.experiment.id);
        if (SdkLog.flowFlag) {
            counter++;
            Experiment.flowCounter = counter;
        }
    }

    // Each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
