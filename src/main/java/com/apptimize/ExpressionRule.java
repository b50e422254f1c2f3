/*
 * Represents one targeting rule read from JSON: an optional condition that supplies the compared
 * operand, an operator, and a value whose shape is fixed by the operator through typeByOperator.
 * fromJson builds the rule, recursing into child rules for groups. toJson writes it back and the
 * filter helpers run evaluate over lists. evaluate dispatches on the value type to resolve the
 * operand from an EvalContext and compare it, returning TRUE, FALSE or null when the rule cannot
 * be decided. A separate path turns property conditions into URLs by filling attribute
 * placeholders and appending a version parameter. Literal keys and messages are read by index
 * through s().
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Every field is assigned only in the private constructor, and the list, set and map values that
 * fromJson builds are wrapped unmodifiable, so a built rule does not change as it is evaluated
 * repeatedly.
 */
public class ExpressionRule {
    static final String logTag = ExpressionRule.class.getSimpleName();

    /**
     * Compiled once at class load; compareVersions walks each version string by calling find() on
     * this pattern repeatedly.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));

    /**
     * Decides for each operator how fromJson parses the value and which evaluate branch runs; an
     * operator absent from this map gets ValueType.UNKNOWN from typeOf, and evaluate then returns
     * null for that rule.
     */
    private static final Map<Operator, ValueType> typeByOperator = new HashMap<>();
    static {
        typeByOperator.put(Operator.EQUALS, ValueType.SINGLE);
        typeByOperator.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        typeByOperator.put(Operator.MATCHES, ValueType.SINGLE);
        typeByOperator.put(Operator.NOT_MATCHES, ValueType.SINGLE);
        typeByOperator.put(Operator.GREATER_THAN, ValueType.SINGLE);
        typeByOperator.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SINGLE);
        typeByOperator.put(Operator.LESS_THAN, ValueType.SINGLE);
        typeByOperator.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SINGLE);
        typeByOperator.put(Operator.IS_TRUE, ValueType.SINGLE);
        typeByOperator.put(Operator.MATCHES_ANY, ValueType.MAP);
        typeByOperator.put(Operator.IN, ValueType.LIST);
        typeByOperator.put(Operator.NOT_IN, ValueType.LIST);
        typeByOperator.put(Operator.INTERSECTS, ValueType.SET);
        typeByOperator.put(Operator.AND, ValueType.GROUP);
        typeByOperator.put(Operator.OR, ValueType.GROUP);
        typeByOperator.put(Operator.NOT, ValueType.GROUP);
        typeByOperator.put(Operator.IS_UNDEFINED, ValueType.GROUP);
        typeByOperator.put(Operator.IS_DEFINED, ValueType.GROUP);
        typeByOperator.put(Operator.IS_NULL, ValueType.PRESENCE);
        typeByOperator.put(Operator.IS_NOT_NULL, ValueType.PRESENCE);
        typeByOperator.put(Operator.EXISTS, ValueType.PRESENCE);
        typeByOperator.put(Operator.NOT_EXISTS, ValueType.PRESENCE);
        typeByOperator.put(Operator.IS_OPERATOR, ValueType.PRESENCE);
        typeByOperator.put(Operator.IS_NOT_OPERATOR, ValueType.PRESENCE);
    }

    /**
     * Source of the left-hand operand. It is null when the JSON names none; group and presence
     * rules never read it, but for SINGLE, LIST, SET and MAP a null here makes evaluate return
     * null.
     */
    private Condition condition;

    private Operator operator;
    /**
     * Right-hand side, shaped by valueType: a String or Number for SINGLE and PRESENCE, a List of
     * String, Number or null for LIST, a Set of String or null for SET, a map for MAP, and a List
     * of child rules for GROUP, with null for each child that failed to parse.
     */
    private Object value;

    /**
     * Chosen from the operator at parse time; evaluate and toJson use it to decide how value is
     * cast.
     */
    private ValueType valueType;

    private SdkContext ctx;

    private ExpressionRule(ValueType valueType, Condition condition, Operator operator, Object value, SdkContext ctx) {
        this.valueType = valueType;
        this.condition = condition;
        this.operator = operator;
        this.value = value;
        this.ctx = ctx;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions such as JSONException leave without a throws
     * clause. A malformed child therefore surfaces as an exception that the group loop in the
     * parent call catches.
     */
    @SneakyThrows
    public static ExpressionRule fromJson(JSONObject json, SdkContext ctx) {
        // Each of the five condition keys is read with a null default, and a later key replaces
        // the condition built from an earlier one. The count check after parsing rejects a rule
        // that names more than one, so a rule that passes ends up with exactly the one condition
        // it names, or none.
        String targetPropertyName = json.optString(s(59), null);
        Condition condition = targetPropertyName == null ? null : new ValueCondition(targetPropertyName);

        String named = json.optString(s(45), null);
        condition = named == null ? condition : new NamedAttribute(named);

        String pattern = json.optString(s(46), null);
        condition = pattern == null ? condition : new PatternCondition(pattern);

        String script = json.optString(s(48), null);
        condition = script == null ? condition : new ScriptCondition(script, ctx);

        String propertyName = json.optString(s(53), null);
        condition = propertyName == null ? condition : new PropertyCondition(propertyName);

        String operatorString = json.optString(s(54));
        Operator operator = parseOperator(operatorString);
        // The operator alone picks the value type; an operator that typeOf does not know falls
        // through to the final else branch, which stores the raw value.
        ValueType valueType = typeOf(operator);

        Object computedValue = null;
        // Each child is parsed recursively, and a child that throws is stored as null instead of
        // failing the parent. This keeps positions aligned with the JSON array and lets
        // evaluateGroup treat that child as undecidable.
        if (valueType == ValueType.GROUP) {
            JSONArray vals = json.optJSONArray(s(51));
            if (vals != null) {
                List<ExpressionRule> sub = new ArrayList<>();
                for (int i = 0; i != vals.length(); i += 1) {
                    try {
                        sub.add(fromJson(vals.getJSONObject(i), ctx));
                    }
                    catch (Exception e) {
                        sub.add(null);
                    }
                }
                computedValue = Collections.unmodifiableList(sub);
            }
        } else if (valueType == ValueType.LIST) {
            // Only strings and numbers are kept. JSON null and other types, such as booleans or
            // nested objects, become null entries, which evaluateList treats as unknown members.
            // For example, ["a", true, 3] is stored as ["a", null, 3].
            JSONArray vals = json.optJSONArray(s(56));
            if (vals != null) {
                List newList = new ArrayList();
                for (int i = 0; i != vals.length(); i += 1) {
                    if (vals.isNull(i)) {
                        newList.add(null);
                    } else {
                        Object item = vals.get(i);
                        if (item instanceof String || item instanceof Number) {
                            newList.add(vals.get(i));
                        } else {
                            newList.add(null);
                        }
                    }
                }
                computedValue = Collections.unmodifiableList(newList);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            // Members are normalised to strings so they compare by equals against the resolved
            // string set: ["x", 5] becomes {"x", "5"}. Because this is a set, [1, "1"] collapses
            // to {"1"}, and every null or non-scalar item collapses into a single null member.
            JSONArray vals = json.optJSONArray(s(49));
            if (vals != null) {
                Set newSet = new HashSet();
                for (int i = 0; i != vals.length(); i += 1) {
                    if (vals.isNull(i)) {
                        newSet.add(null);
                    } else {
                        Object item = vals.get(i);
                        if (item instanceof String) {
                            newSet.add(vals.get(i));
                        } else if(item instanceof Integer || item instanceof Number) {
                            newSet.add(vals.get(i).toString());
                        } else {
                            newSet.add(null);
                        }
                    }
                }
                computedValue = Collections.unmodifiableSet(newSet);
            }
        } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY){
            // optJSONObject gives null for a missing key or a non-object value; either way the
            // value stays null, which makes evaluateMap return null.
            JSONObject rawMap = json.optJSONObject(s(58));
            if (rawMap == null) {
                computedValue = null;
            } else {
                Map<String,?> mapValues = JsonUtils.toMap(rawMap);
                computedValue = Collections.unmodifiableMap(DeviceIdentity.castValues(mapValues, String.class));
            }
        } else if (valueType == ValueType.SINGLE || valueType == ValueType.PRESENCE) {
            // A JSON null yields a null value. Otherwise strings and numbers are kept, and
            // anything else, such as a boolean or an array, becomes null. json.get throws when its
            // key is absent, and SneakyThrows passes that on. For PRESENCE rules a null value
            // sends evaluateWithResolver down its no-key branch.
            if (json.isNull(s(55))) {
                computedValue = null;
            } else {
                Object value = json.get(s(57));
                if (value instanceof String || value instanceof Number) {
                    computedValue = value;
                } else {
                    computedValue = null;
                }
            }
        } else {
            // Operators without a known value type keep whatever raw JSON value is present,
            // unchecked, and toJson writes it back unchanged.
            Logger.debug(logTag, s(52));
            computedValue = json.opt(s(47));
        }

        // This check runs after the value is parsed, so nested children are built even for a rule
        // that is then rejected. Naming two condition keys at once throws instead of silently
        // keeping the last one.
        if (DeviceIdentity.countNonNull(targetPropertyName, named, pattern, script, propertyName) > 1) {
            throw new JSONException(s(50));
        }

        return new ExpressionRule(valueType, condition, operator, computedValue, ctx);
    }

    @SneakyThrows
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();

        // The condition writes its own key or keys through writeTo; the operator name and the
        // value, encoded by value type, follow.
        if (condition != null) {
            condition.writeTo(json);
        }

        json.put(s(24), operatorName(operator));

        // A rule without a value, such as a group whose array was missing, is written with no
        // value key at all.
        if (value == null) {
            return json;
        } else if (valueType == ValueType.GROUP) {
            JSONArray jsonValue = new JSONArray();
            List<ExpressionRule> expressionRules = (List<ExpressionRule>) value;
            for (ExpressionRule rule: expressionRules) {
                // Null children, which come from entries that failed to parse, are written as JSON
                // null so the array keeps its length and order.
                if (rule == null) {
                    jsonValue.put(JSONObject.NULL);
                } else {
                    jsonValue.put(rule.toJson());
                }
            }
            json.put(s(25), jsonValue);
        } else if (valueType == ValueType.LIST) {
            JSONArray jsonValue = new JSONArray();
            List objValue = (List)value;
            for (Object item: objValue) {
                jsonValue.put(item);
            }
            json.put(s(23), jsonValue);
        } else if (valueType == ValueType.SET) {
            JSONArray jsonValue = new JSONArray();
            Set objValue = (Set)value;
            for (Object item: objValue) {
                jsonValue.put(item);
            }
            json.put(s(20), jsonValue);
        } else if (valueType == ValueType.MAP && operator == Operator.MATCHES_ANY){
            Map mapValue = (Map)value;
            json.put(s(21), new JSONObject(mapValue));
        } else {
            // SINGLE, PRESENCE and UNKNOWN values are written as the scalar or raw object they
            // hold.
            json.put(s(22), value);
        }

        return json;
    }

    public static JSONArray toJsonArray(List<ExpressionRule> rules) {
        JSONArray json = new JSONArray();
        // Rules are serialised in list order; each element is dereferenced, so the list must not
        // contain null.
        for (ExpressionRule rule : rules) {
            json.put(rule.toJson());
        }
        return json;
    }

    @SneakyThrows
    public JSONObject toJsonIfApplicable(final EvalContext evalContext) {
        // Only SINGLE and LIST rules are described. The result is the rule's own toJson plus the
        // operand as currently resolved, so a caller can see what the rule was compared against.
        // When the operand resolves to null the key is absent, because JSONObject.put with a null
        // value removes the key.
        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST) {
            final JSONObject json = toJson();
            Object resolved = resolveOperand(evalContext);
            json.put(s(81), resolved);
            return json;
        } else {
            return null;
        }
    }

    public static Set<ExpressionRule> filterMatching(List<ExpressionRule> rules, EvalContext context) {
        // Collects the rules whose evaluate returned TRUE; FALSE and null (undecidable) are both
        // left out. ExpressionRule does not override equals, so the HashSet compares by identity
        // and an instance listed twice appears once.
        Set<ExpressionRule> results = new HashSet<>();
        for (ExpressionRule rule : rules) {
            Boolean result = rule.evaluate(context);
            if (result != null && result) {
                results.add(rule);
            }
        }
        return results;
    }

    public static Set<ExpressionRule> filterNotMatching(List<ExpressionRule> rules, EvalContext context) {
        // Complement of filterMatching: it holds the rules that evaluated to FALSE or null.
        Set<ExpressionRule> results = new HashSet<>(rules);
        results.removeAll(filterMatching(rules, context));
        return results;
    }

    public static JSONArray toJsonArrayFor(Collection<ExpressionRule> rules, EvalContext context) {
        // Rules for which toJsonIfApplicable returns null, meaning every rule that is not SINGLE
        // or LIST, are skipped, so the array can be shorter than the input.
        JSONArray json = new JSONArray();
        for (ExpressionRule rule : rules) {
            JSONObject desc = rule.toJsonIfApplicable(context);
            if(desc != null) {
                json.put(desc);
            }
        }
        return json;
    }

    /**
     * Three-valued result: TRUE or FALSE when the rule can be decided, and null when the value
     * type is unknown, the condition or operand is missing, or a comparison is undefined for the
     * types involved.
     */
    public Boolean evaluate(final EvalContext evalContext) {
        if (valueType == ValueType.UNKNOWN) {
            Logger.debug(logTag, s(43));
            return null;
        }

        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST || valueType == ValueType.MAP || valueType == ValueType.SET) {
            if (condition == null) {
                Logger.error(logTag, s(42));
                return null;
            }

            // Computed before the operand is resolved; only compareStrings uses it, to switch
            // ordering and equality to version comparison.
            final boolean asVersions = condition.comparesAsVersions(evalContext);

            final Object resolved = resolveOperand(evalContext);
            // An operand that cannot be resolved makes the whole rule undecidable rather than
            // false, so NOT_IN and NOT_EQUALS also return null here.
            if (resolved == null) {
                return null;
            } else if (valueType == ValueType.SINGLE) {
                return evaluateSingle(resolved, asVersions);
            } else if (valueType == ValueType.LIST) {
                return evaluateList(resolved, asVersions);
            } else if (valueType == ValueType.SET) {
                return evaluateSet(resolved);
            } else {
                return evaluateMap(resolved);
            }
        }
        else if (valueType == ValueType.GROUP) {
            return evaluateGroup(evalContext);
        }
        else if (valueType == ValueType.PRESENCE) {
            // Presence checks bypass the condition and ask the context's resolver directly about
            // the key stored in value.
            return evaluateWithResolver(evalContext.getResolver());
        } else {
            Logger.error(logTag, s(44) + valueType);
            return null;
        }
    }

    private Boolean evaluateSingle(Object resolved, boolean asVersions) {
        if (valueType != ValueType.SINGLE) {
            throw new IllegalStateException();
        }
        if (resolved == null) {
            Logger.debug(logTag, s(41));
            return null;
        }

        // The stored value is always the right-hand side, so the resolved operand decides the
        // coercion direction in compareValues.
        return compareValues(resolved, operator, this.value, asVersions);
    }

    private static Boolean compareValues(Object left, Operator op, Object right, boolean asVersions) {
        if (left == null) {
            return null;
        }

        // Mismatched string and number operands are coerced first: a string next to a number is
        // parsed with Double.valueOf, and if parsing fails the string stays, so the type checks
        // below return null. For example, left 3 and right "3.0" both become 3.0 and EQUALS gives
        // TRUE, while left "abc" and right 5 stay mismatched and give null.
        if ((left instanceof Number) && (right instanceof String)) {
            try {
                right = Double.valueOf((String)right);
            } catch (NumberFormatException e) {}
        }

        if ((left instanceof String) && (right instanceof Number)) {
            try {
                left = Double.valueOf((String)left);
            } catch (NumberFormatException e) {}
        }

        if (left instanceof String) {
            if (right == null) {
                Logger.warn(logTag, s(74));
            } else if (right instanceof String) {
                return compareStrings((String)left, op, (String)right, asVersions);
            } else {
                Logger.warn(logTag, s(80) + right + s(77) + right.getClass() + s(76));
            }
            return null;
        } else if (left instanceof Number) {
            if (right == null) {
                Logger.warn(logTag, s(72));
            } else if (right instanceof Number) {
                return compareNumbers(((Number)left).doubleValue(), op, ((Number)right).doubleValue());
            } else {
                Logger.warn(logTag, s(71) + right + s(78) + right.getClass() + s(70));
            }
            return null;
        } else if (left instanceof Boolean) {
            // With no right value, only IS_TRUE has an answer, and that answer is the boolean
            // operand itself.
            if (right == null) {
                if (op == Operator.IS_TRUE) {
                    return (Boolean)left;
                }
                return null;
            }
            else if (right instanceof String) {
                // A string right value must equal one of the two fixed strings to be read as true
                // or false; any other text is undecidable.
                boolean rightIsTrue = right.equals(s(75));
                boolean rightIsFalse = right.equals(s(79));
                if (rightIsTrue) {
                    right = true;
                }
                else if (rightIsFalse) {
                    right = false;
                }
                else {
                    Logger.warn(logTag, s(73) + right);
                    return null;
                }
            }
            else {
                return null;
            }

            return compareBooleans((Boolean)left, op, (Boolean)right);
        } else {
            // Any other operand type, such as a Set or a List, is not comparable here.
            return null;
        }
    }

    private static Boolean compareBooleans(boolean left, Operator operator, boolean right) {
        Logger.verbose(logTag, s(14) + operatorName(operator) + s(15) + left + s(13) + right);
        // Only EQUALS is defined for booleans; every other operator logs and returns null.
        if (operator == Operator.EQUALS) {
            return left == right;
        } else {
            Logger.warn(logTag, s(12) + operator);
            return null;
        }
    }

    private static Boolean compareNumbers(double left, Operator operator, double right) {
        Logger.verbose(logTag, s(65) + operatorName(operator) + s(66) + left + s(64) + right);
        // Comparisons allow a tolerance of 1e-8 so floating-point noise does not flip results. For
        // example, 0.1 + 0.2 against 0.3 differs by about 5.6e-17, so EQUALS is TRUE and
        // GREATER_THAN is FALSE. Inclusive bounds widen by the tolerance: 2 >= 2.000000005 is TRUE
        // because the difference, -5e-9, exceeds -1e-8.
        double epsilon = 0.00000001;
        double difference = left - right;
        if (operator == Operator.EQUALS) {
            return ((Math.abs(difference) < epsilon) ? Boolean.TRUE : Boolean.FALSE);
        } else if (operator == Operator.NOT_EQUALS) {
            return ((Math.abs(difference) > epsilon) ? Boolean.TRUE : Boolean.FALSE);
        } else if (operator == Operator.GREATER_THAN) {
            return ((difference > epsilon) ? Boolean.TRUE : Boolean.FALSE);
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return ((difference > -epsilon) ? Boolean.TRUE : Boolean.FALSE);
        } else if (operator == Operator.LESS_THAN) {
            return ((difference < -epsilon) ? Boolean.TRUE : Boolean.FALSE);
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return ((difference < epsilon) ? Boolean.TRUE : Boolean.FALSE);
        } else {
            return null;
        }
    }

    private static Boolean compareStrings(String left, Operator operator, String right, boolean asVersions) {
        Logger.verbose(logTag, s(32) + operatorName(operator) + s(33) + left + s(31) + right);
        // Regex operators apply to any pair of strings. EQUALS and NOT_EQUALS ignore case through
        // toLowerCase in the default locale unless the condition asks for versions, and ordering
        // operators are defined only for versions, returning null otherwise.
        if (operator == Operator.MATCHES) {
            return matchesRegex(left, right);
        } else if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(left, right);
            if (matches == null) {
                return null;
            } else {
                return !matches;
            }
        } else if (!asVersions && operator == Operator.EQUALS) {
            return left.toLowerCase().equals(right.toLowerCase());
        } else if (!asVersions && operator == Operator.NOT_EQUALS) {
            return !left.toLowerCase().equals(right.toLowerCase());
        } else if (!asVersions) {
            return null;
        } else {
            // A piece matched by numberPattern that Integer.parseInt rejects, for instance one
            // beyond int range, raises NumberFormatException, which is logged and reported as
            // null.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(left, right) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(left, right) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(left, right) > 0;
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(left, right) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(left, right) < 0;
                } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(left, right) <= 0;
                } else {
                    return null;
                }
            } catch (NumberFormatException e) {
                Logger.error(logTag, s(30), e);
                return null;
            }
        }
    }

    private static Boolean matchesRegex(String subject, String expression) {
        try {
            // matches() requires the whole subject to match, not just a substring, and case is
            // ignored. The pattern is compiled on every call, and an invalid expression yields
            // null instead of an exception.
            return Pattern.compile(expression, Pattern.CASE_INSENSITIVE).matcher(subject).matches();
        } catch (PatternSyntaxException e) {
            Logger.warn(logTag, s(11) + expression);
            return null;
        }
    }

    private String resolveTarget(EvalContext evalContext) throws SdkException, MalformedURLException, UnsupportedEncodingException {
        String url = null;

        // Only a PropertyCondition produces a target. Its key selects a URL template from the
        // config, and a missing key or template is an error rather than an empty result. Every
        // other condition yields null, which getValues turns into an empty set.
        if (condition instanceof PropertyCondition) {
            final String key = ((PropertyCondition)condition).getKey();
            if (key != null) {
                url = evalContext.getConfig().getUrls().get(key);
            }
            if (url == null) {
                throw new SdkException(s(2));
            }

            return buildUrl(url, evalContext.getAttributes(), evalContext.getVersion());
        }

        return null;
    }

    public static String buildUrl(final String updatedUrl, final Map<String, Object> attributes, final int version) throws MalformedURLException, UnsupportedEncodingException {
        // Returns null when any placeholder names an attribute that is absent or mapped to null;
        // otherwise the version is appended as a query parameter.
        String url = substitutePlaceholders(updatedUrl, attributes);
        if (url == null) {
            return null;
        } else {
            return appendParams(new URL(url), s(10), Integer.toString(version)).toString();
        }
    }

    static String substitutePlaceholders(String updatedUrl, Map<String, Object> attributes) throws UnsupportedEncodingException {
        // The first group of each match is looked up in attributes and replaced by the URL-encoded
        // text of its value; URLEncoder turns spaces into plus signs, so "a b" is inserted as
        // "a+b". A single missing or null attribute abandons the whole URL and returns null.
        Pattern p = Pattern.compile(s(8));
        Matcher m = p.matcher(updatedUrl);
        while (m.find()) {
            final String attributeName = m.group(1);
            final Object value = attributes.get(attributeName);
            if (value == null) {
                return null;
            }
            final String encoded = URLEncoder.encode(value.toString(), s(9));
            updatedUrl = updatedUrl.substring(0, m.start()) + encoded + updatedUrl.substring(m.end());
            // Continue searching after the inserted value rather than from the beginning
            final int start = m.start(0);
            // Because the fresh matcher's region starts past the inserted text, placeholder-like
            // text inside a value is never substituted and the loop cannot keep rewriting its own
            // output. The matcher must be recreated because updatedUrl is now a new string.
            final int searchStart = start + encoded.length();
            m = p.matcher(updatedUrl);
            m.region(searchStart, updatedUrl.length());
        }

        return updatedUrl;
    }

    static URL appendParams(final URL updatedUrl, String name, String value) throws MalformedURLException, UnsupportedEncodingException {
        final String query = updatedUrl.getQuery();
        String delimiter = query == null || query.length() == 0 ? "" : "";
        String params = delimiter
                + URLEncoder.encode(name.toString(), s(16)) + ""
                + URLEncoder.encode(value.toString(), s(17));
        // The URL-encoded name and value are concatenated onto the existing URL text and parsed
        // again, so a result the URL constructor rejects raises MalformedURLException.
        return new URL(updatedUrl.toString() + params);
    }


    public Set<String> getValues(EvalContext context) throws SdkException, MalformedURLException, UnsupportedEncodingException {
        // Yields at most one URL: the resolved target, added only when it is non-null and not an
        // empty string. Resolution failures, such as a missing URL template, propagate as
        // SdkException.
        Set<String> results = new HashSet<>();
        String target = resolveTarget(context);
        if(target != null && "".compareTo(target) != 0) {
            results.add(target);
        }
        return results;
    }

    // Compares the numeric parts of two version strings one after another.
    static int compareVersions(String thisValue, String thatValue) {
        // The loop takes the next match from each string in step, counts an exhausted side as 0,
        // and returns at the first difference. With matches 1, 2 on one side and 1, 2, 0 on the
        // other, the third round compares 0 with 0 and the fourth finds nothing, giving 0. With 1,
        // 10 against 1, 9 it returns 1, because the pieces compare as integers, not text.
        Pattern numberPattern = ExpressionRule.numberPattern;
        Matcher thisMatcher = numberPattern.matcher(thisValue);
        Matcher thatMatcher = numberPattern.matcher(thatValue);

        while (true) {
            int thisNumber = 0;
            boolean thisMatches = thisMatcher.find();
            if (thisMatches) {
                thisNumber = Integer.parseInt(thisMatcher.group());
            }
            int thatNumber = 0;
            boolean thatMatches = thatMatcher.find();
            if (thatMatches) {
                thatNumber = Integer.parseInt(thatMatcher.group());
            }
            if (!thisMatches && !thatMatches) {
                // Exit the loop if we've reached the end of both strings.
                break;
            }
            if (thisNumber < thatNumber) {
                return -1;
            }
            if (thisNumber > thatNumber) {
                return 1;
            }
        }
        return 0;
    }

    private Boolean evaluateList(Object resolved, boolean asVersions) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        List list = (List)value;

        if (resolved == null) {
            Logger.debug(logTag, s(82));
            return null;
        }

        Logger.verbose(logTag, s(85) + operatorName(operator) + s(87) + resolved + s(86) + list);

        // An exact equals match is tried first; otherwise compareValues with EQUALS applies the
        // same number and string coercion and case-insensitive equality as a single comparison. A
        // null member or an undecidable comparison marks the result unknown, but a later match
        // still makes it TRUE: with ["A", null] and operand "a" the result is TRUE, while [null,
        // "b"] gives null.
        Boolean result = Boolean.FALSE;
        for (Object value: list) {
            if (value == null) {
                result = null;
                Logger.verbose(logTag, s(84) + resolved + s(89));
            } else {
                if (resolved.equals(value)) {
                    result = Boolean.TRUE;
                    Logger.verbose(logTag, s(83) + resolved + s(88) + value);
                    break;
                }

                Boolean innerResult = compareValues(resolved, Operator.EQUALS, value, asVersions);
                if (innerResult == null) {
                    result = null;
                } else if (innerResult) {
                    result = Boolean.TRUE;
                    break;
                }
            }
        }

        if (result == null) {
            return null;
        }

        // An unknown result is returned as null before this point, so NOT_IN negates only a
        // decided answer.
        if (operator == Operator.NOT_IN) {
            return !result;
        } else if (operator == Operator.IN) {
            return result;
        } else {
            return null;
        }
    }

    private Boolean evaluateSet(Object resolved) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        // TRUE when the rule's set and the resolved operand share a member. The operand is cast to
        // a Set of strings, so the condition of a SET rule must resolve to one. Numbers in the
        // rule were stored as strings, so a rule value [5] matches a resolved {"5"}.
        Set<String> set = (Set<String>)value;

        if (resolved == null) {
            Logger.debug(logTag, s(28));
            return null;
        }

        Logger.verbose(logTag, s(29) + operatorName(operator) + s(26) + resolved + s(27) + set);

        Set<String> resolvedSet = (Set<String>)resolved;
        // The stored set is unmodifiable and reused by later evaluations, so the intersection is
        // computed on a copy.
        Set<String> rest = new HashSet<>(set);
        rest.retainAll(resolvedSet);

        return rest.isEmpty()?Boolean.FALSE:Boolean.TRUE;
    }

    private Boolean evaluateMap(Object resolved) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator != Operator.MATCHES_ANY) {
            Logger.error(logTag, s(38) + operator);
            return null;
        }
        if (value == null) {
            return null;
        }

        Map<String,String> map = (Map<String,String>)value;

        // The operand must be a list of string maps. The result is TRUE at the first entry whose
        // ViewKey comparison against the rule's map, using default ComparisonOptions, is zero or
        // more, and FALSE when none is, including for an empty list.
        List<Map<String,String>> list = (List<Map<String,String>>)resolved;

        if (list == null) {
            Logger.debug(logTag, s(36));
            return null;
        }

        Logger.verbose(logTag, s(40) + operatorName(operator) + s(37) + list + s(39) + map);

        ViewKey mapVk = new ViewKey(map);
        for (Map<String,String> aMap : list) {
            ViewKey listVk = new ViewKey(aMap);
            if (mapVk.compare(listVk, new ComparisonOptions()) >= 0) {
                return true;
            }
        }

        return false;
    }

    private Boolean evaluateGroup(final EvalContext evalContext) {
        if (valueType != ValueType.GROUP) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        List<ExpressionRule> rules = (List<ExpressionRule>)value;
        // An empty group is undecidable, not vacuously true or false.
        if (rules.size() < 1) {
            Logger.info(logTag, s(63));
            return null;
        }

        Boolean result;
        // Children are evaluated in order with short-circuiting. A null child or an undecidable
        // result makes the outcome null unless a later child decides it: for AND, [TRUE, null,
        // FALSE] gives FALSE and [TRUE, null] gives null. OR mirrors this, with TRUE deciding.
        if (operator == Operator.AND) {
            result = Boolean.TRUE;
            for (ExpressionRule rule: rules) {
                if (rule == null) {
                    result = null;
                } else {
                    Boolean ruleResult = rule.evaluate(evalContext);
                    if (ruleResult == null) {
                        result = null;
                    } else if (!ruleResult) {
                        result = Boolean.FALSE;
                        break;
                    }
                }
            }
        } else if (operator == Operator.OR) {
            result = Boolean.FALSE;
            for (ExpressionRule rule : rules) {
                if (rule == null) {
                    result = null;
                } else {
                    Boolean ruleResult = rule.evaluate(evalContext);
                    if (ruleResult == null) {
                        result = null;
                    } else if (ruleResult) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
            }
        } else if (operator == Operator.NOT) {
            // NOT needs exactly one child; any other count is an error reported as null.
            if (rules.size() == 1) {
                ExpressionRule rule = rules.get(0);
                if (rule == null) {
                    result = null;
                } else {
                    Boolean opResult = rule.evaluate(evalContext);
                    if (opResult == null) {
                        result = null;
                    } else {
                        result = !opResult;
                    }
                }
            } else {
                Logger.error(logTag, s(60));
                result = null;
            }
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            // These operators test whether the single child can be decided at all, not whether it
            // holds. A child that evaluates to FALSE still counts as defined, while a missing
            // child or a null result counts as undefined.
            if (rules.size() == 1) {
                ExpressionRule rule = rules.get(0);
                if(rule == null) {
                    return operator == Operator.IS_UNDEFINED;
                }
                Boolean ruleResult = rule.evaluate(evalContext);
                if(ruleResult == null) {
                    return operator == Operator.IS_UNDEFINED;
                }
                return operator != Operator.IS_UNDEFINED;
            } else {
                Logger.error(logTag, s(61)
                        + operatorName(operator)
                        + s(62));
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    private Boolean evaluateWithResolver(ValueResolver resolver) {
        // For presence rules, value holds the key to look up. IS_NULL is TRUE both when the key is
        // absent and when it maps to null, whereas NOT_EXISTS is TRUE only when the key is absent.
        // IS_OPERATOR checks whether the key text parses as an operator and never consults the
        // resolver.
        if (value != null && value instanceof String) {
            final String key = (String)value;

            if (operator == Operator.IS_NULL) {
                return lookupValue(key, resolver) == null;
            } else if (operator == Operator.IS_NOT_NULL) {
                return lookupValue(key, resolver) != null;
            } else if (operator == Operator.EXISTS) {
                return hasKey(key, resolver);
            } else if (operator == Operator.NOT_EXISTS) {
                return !hasKey(key, resolver);
            } else if (operator == Operator.IS_OPERATOR) {
                return parseOperator(key) != Operator.UNKNOWN;
            } else if (operator == Operator.IS_NOT_OPERATOR) {
                return parseOperator(key) == Operator.UNKNOWN;
            } else {
                Logger.warn(logTag, s(7) + operatorName(operator));
                return null;
            }
        }

        // Without a string key only the negative checks hold
        if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS || operator == Operator.IS_NOT_OPERATOR) {
            return Boolean.TRUE;
        } else if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS || operator == Operator.IS_OPERATOR) {
            return Boolean.FALSE;
        } else {
            Logger.warn(logTag, s(6) + operatorName(operator));
            return null;
        }
    }

    private Object resolveOperand(final EvalContext evalContext) {
        // Only the comparison types have an operand. evaluate and toJsonIfApplicable call this
        // only for those types, so the exception marks a call from any other path. An unresolved
        // operand has the condition log itself.
        if (valueType == ValueType.SINGLE || valueType == ValueType.LIST || valueType == ValueType.MAP || valueType == ValueType.SET) {
            final Object resolved = condition.resolve(evalContext);
            if (resolved == null) {
                condition.log();
            }
            return resolved;
        } else {
            throw new IllegalStateException(s(5));
        }
    }

    private static Object lookupValue(String key, ValueResolver resolver) {
        // hasKey runs first, so an absent key and a key mapped to null both come back as null. A
        // RuntimeException from the resolver is logged and also treated as null.
        if (!hasKey(key, resolver)) {
            return null;
        }
        try {
            Object value = resolver.getValue(key);
            if (value == null) {
                Logger.info(logTag, s(67) + key);
            }
            return value;
        } catch (RuntimeException e) {
            Logger.error(logTag, s(68) + key, e);
            Logger.info(logTag, s(69) + key);
            return null;
        }
    }

    private static boolean hasKey(String key, ValueResolver resolver) {
        boolean hasKey = resolver.hasValue(key);
        if (!hasKey) {
            Logger.info(logTag, s(34) + key + s(35));
        }
        return hasKey;
    }

    static Operator parseOperator(String operatorString) {
        // Logs an error when Operator.fromString gives UNKNOWN. The IS_OPERATOR checks rely on
        // that UNKNOWN result, so a key that is not an operator also produces this log.
        Operator result = Operator.fromString(operatorString);
        if (result == Operator.UNKNOWN) {
            Logger.error(logTag, s(0) + operatorString + s(1));
        }
        return result;
    }

    static String operatorName(Operator operator) {
        // UNKNOWN still returns its toString, with a warning, so log and JSON output keep a value.
        if (operator == Operator.UNKNOWN) {
            Logger.warn(logTag, s(4) + operator + s(3));
        }
        return operator.toString();
    }

    static ValueType typeOf(Operator operator) {
        if (typeByOperator.containsKey(operator)) {
            return typeByOperator.get(operator);
        } else {
            Logger.warn(logTag, s(18) + operator + s(19));
            return ValueType.UNKNOWN;
        }
    }

    /**
     * Holds every decoded key and message, read by index through s(). Static initialisers run in
     * textual order, so a static field initialised above the block that fills this array would get
     * null from s(); numberPattern calls decode directly instead.
     */
    private static final String[] strings = new String[90];
    static String s(int i) { return strings[i]; }
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once at class load and cached for every later s() call.
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Each character is XORed with a key that repeats every five characters.
    private static String decode(String encoded) {
        // XOR with the same key cancels out, so running this routine twice restores the input and
        // it can encode as well as decode. The result is interned, so equal decoded strings share
        // one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 66;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
