/*
 * Holds one parsed audience configuration: its criteria, primary and secondary variable sets, and
 * variants. fromJson reads these and toJson writes them back. computeBucket hashes the criteria in
 * order into a 30-bit bucket, using key text or the user id read as hex. It returns null when
 * there are no criteria, when the input is bad, or when a criterion type is unknown. The primary
 * set's rules serve as the enabled rules and the secondary set's as the disabled ones, and
 * visitors are dispatched through acceptVisitor.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class AudienceConfig implements VariantProvider, ConfigNode {
    /**
     * Constant strings filled once by the static block; the methods below read entries by index as
     * JSON keys, digest algorithm names, a charset name and log text.
     */
    private static final String[] stringTable = new String[18];

    // XOR key used to decode the string table
    private static final int[] STRING_KEY = {44, 76, 114, 46, 51};

    static {
        stringTable[0] = decode("");
        stringTable[1] = decode("");
        stringTable[2] = decode("");
        stringTable[3] = decode("");
        stringTable[4] = decode("");
        stringTable[5] = decode("");
        stringTable[6] = decode("");
        stringTable[7] = decode("");
        stringTable[8] = decode("");
        stringTable[9] = decode("");
        stringTable[10] = decode("");
        stringTable[11] = decode("");
        stringTable[12] = decode("");
        stringTable[13] = decode("");
        stringTable[14] = decode("");
        stringTable[15] = decode("");
        stringTable[16] = decode("");
        stringTable[17] = decode("");
    }

    /**
     * Tag passed to every Logger call in this class, taken from the class's simple name.
     */
    private static final String logTag = AudienceConfig.class.getSimpleName();

    /**
     * Criteria hashed in order by computeBucket; an empty list means no bucket can be computed.
     */
    private final List<Criterion> conditions;
    private final PrimaryVariableSet primaryVariables;
    private final SecondaryVariableSet secondaryVariables;
    private final List<Variant> variants;

    /**
     * XORs each char with the key entry at index i mod key length, so the five-int key repeats
     * every five chars; for example, char index 7 uses STRING_KEY[2]. The result is interned, so
     * equal strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ STRING_KEY[i % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Both lists are wrapped in unmodifiable views that still reflect the lists passed in, so
     * callers must not change those lists afterwards; fromJson passes lists it has just built.
     */
    private AudienceConfig(List<Criterion> conditions, PrimaryVariableSet primaryVariables, SecondaryVariableSet secondaryVariables, List<Variant> variants) {
        this.conditions = Collections.unmodifiableList(conditions);
        this.primaryVariables = primaryVariables;
        this.secondaryVariables = secondaryVariables;
        this.variants = Collections.unmodifiableList(variants);
    }

    /**
     * A missing conditions or variants array leaves that list empty rather than failing;
     * exceptions from the JSON and parsing calls propagate without being declared.
     */
    @SneakyThrows
    public static AudienceConfig fromJson(JSONObject object, SdkContext sdk) {
        List<Criterion> conditions = new ArrayList<Criterion>();

        JSONArray conditionsArray = object.optJSONArray(stringTable[16]);
        if (conditionsArray != null) {
            for (int i = 0; i < conditionsArray.length(); i++) {
                conditions.add(Criterion.fromJson(conditionsArray.getJSONObject(i)));
            }
        }

        // Both variable sets read their fields straight from this same object, not from a nested
        // one.
        PrimaryVariableSet primaryVariables = PrimaryVariableSet.fromJson(object, sdk);
        SecondaryVariableSet secondaryVariables = SecondaryVariableSet.fromJson(object, sdk);

        List<Variant> variants = new ArrayList<Variant>();
        JSONArray variantsArray = object.optJSONArray(stringTable[17]);
        if (variantsArray != null) {
            for (int i = 0; i < variantsArray.length(); i++) {
                variants.add(Variant.fromJson(variantsArray.getJSONObject(i), sdk));
            }
        }

        return new AudienceConfig(conditions, primaryVariables, secondaryVariables, variants);
    }

    /**
     * Empty condition and variant lists are left out of the output instead of being written as
     * empty arrays; the variable sets write their own fields into the same object.
     */
    @SneakyThrows
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        if (!(conditions.isEmpty())) {
            JSONArray conditionsArray = new JSONArray();
            for (Criterion condition : conditions) {
                conditionsArray.put(condition.toJson());
            }
            jsonObject.put(stringTable[1], conditionsArray);
        }
        primaryVariables.writeJson(jsonObject);
        secondaryVariables.writeJson(jsonObject);
        if (!(variants.isEmpty())) {
            JSONArray variantsArray = new JSONArray();
            for (Variant variant : variants) {
                variantsArray.put(variant.toJson());
            }
            jsonObject.put(stringTable[0], variantsArray);
        }
        return jsonObject;
    }

    /**
     * Each criterion is hashed alone by conditionDigester, and that per-criterion digest is fed
     * into combinedDigester, so the order of the criteria changes the result. Key criteria
     * contribute their key text and value criteria the user id parsed as hex. The result lies in 0
     * to 2^30 - 1, or is null.
     */
    public Integer computeBucket(String userId) {
        // No criteria means no bucket: the caller gets null, not zero.
        if (conditions.isEmpty()) {
            Logger.info(logTag, stringTable[8]);
            return null;
        }

        try {
            MessageDigest combinedDigester = MessageDigest.getInstance(stringTable[3]);
            MessageDigest conditionDigester = MessageDigest.getInstance(stringTable[12]);
            // Records which inputs were hashed and is used only in the log line.
            String narrative = "";

            for (Criterion condition : conditions) {
                if (condition instanceof KeyCriterion) {
                    String key = ((KeyCriterion) condition).getKey();
                    // The key's bytes use the charset named in the table; if that charset is
                    // unsupported, control reaches the UnsupportedEncodingException catch and the
                    // method returns null.
                    conditionDigester.update(key.getBytes(stringTable[2]));
                    // digest() also resets conditionDigester, so the next criterion is hashed from
                    // a fresh state.
                    combinedDigester.update(conditionDigester.digest());
                    narrative += key + stringTable[11];
                } else if (condition instanceof ValueCriterion) {
                    byte[] raw;
                    try {
                        // A user id that is not even-length hex ends bucketing with null instead
                        // of an exception.
                        raw = hexToBytes(userId);
                    } catch (IllegalArgumentException e) {
                        Logger.info(logTag, stringTable[10] + e.getMessage());
                        return null;
                    }
                    conditionDigester.update(raw);
                    combinedDigester.update(conditionDigester.digest());
                    narrative += userId + stringTable[7];
                } else {
                    // Any other criterion type stops bucketing with null.
                    Logger.info(logTag, stringTable[5]);
                    return null;
                }
            }
            byte[] bytes = combinedDigester.digest();
            // Marks the last four digest bytes, for example offset 16 for a 20-byte digest.
            // Trailing bytes C1 02 03 04 give 0xC1020304, and the mask clears the top two bits to
            // give 0x01020304, so the bucket is never negative.
            int offset = bytes.length - 4;
            // Last four digest bytes, big-endian, limited to 30 bits
            int bucket = (((0xFF & bytes[offset + 3]) << 0) | ((0xFF & bytes[offset + 2]) << 8) | ((0xFF & bytes[offset + 1]) << (8 * 2)) | ((0xFF & bytes[offset]) << (8 * 3))) & 0x3FFFFFFF;
            Logger.info(logTag, stringTable[6] + narrative + stringTable[13] + String.valueOf(bucket));
            return bucket;
        } catch (NoSuchAlgorithmException e) {
            Logger.error(logTag, stringTable[9], e);
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, stringTable[4], e);
        }
        return null;
    }

    /**
     * Parses pairs of hex digits, high digit first, into bytes; for example, "0aFf" gives 0x0A and
     * 0xFF. An odd length or any non-hex char throws IllegalArgumentException, which computeBucket
     * turns into null.
     */
    private static byte[] hexToBytes(String stringValue) {
        stringValue = stringValue.replace("", "");
        int stringValueLength = stringValue.length();
        if ((stringValueLength % 2) != 0) {
            throw new IllegalArgumentException(stringTable[15] + stringValue);
        }
        byte[] result = new byte[stringValueLength / 2];
        for (int i = 0; i < stringValueLength; i += 2) {
            int upValue = hexDigitValue(stringValue.charAt(i));
            int lowValue = hexDigitValue(stringValue.charAt(i + 1));
            if ((upValue == -1) || (lowValue == -1)) {
                throw new IllegalArgumentException(stringTable[14] + stringValue);
            }
            result[i / 2] = (byte) ((upValue * 16) + lowValue);
        }
        return result;
    }

    /**
     * Character.digit returns 0 to 15 for a hex digit in either case and -1 for anything else,
     * which hexToBytes checks for.
     */
    private static int hexDigitValue(char ch) {
        return Character.digit(ch, 16);
    }

    @Override
    public List<ExpressionRule> getEnabled() {
        return primaryVariables.getRules();
    }

    @Override
    public List<ExpressionRule> getDisabled() {
        return secondaryVariables.getRules();
    }

    /**
     * Double dispatch: the visitor's AudienceConfig overload decides, and its boolean is returned
     * unchanged.
     */
    @Override
    public boolean acceptVisitor(ConfigVisitor configVisitor) {
        return configVisitor.accept(this);
    }

    /**
     * Returns a new read-only copy, so the caller cannot change this config's variants through it.
     */
    @Override
    public List<ConfigNode> getVariants() {
        return Collections.unmodifiableList(new ArrayList<ConfigNode>(variants));
    }
}
