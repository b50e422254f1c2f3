/*
 * Turns a typed value source into experiment variants and named variables. createRecords maps each
 * source kind to a record list: one bool, string, int or double variable named after the request,
 * or segment variables built from the groups of a group source's experiments. buildExperiment
 * wraps those records in an ExperimentInfo keyed by a table prefix plus the source id,
 * buildVariant pairs that with the request details, and the put and cache helpers store the result
 * in maps owned by the caller. collectVariables applies createRecords to the chosen entries of a
 * config list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentVariants {
    /**
     * Index 0 is the prefix of every variant key; index 1 is the message for an unsupported source
     * type.
     */
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        lookupStrings = strings;
    }

    // Each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Stores the built variant under the source id, replacing any earlier entry for that id; when
     * buildVariant returns null the map is left untouched.
     */
    public static void putVariantById(VariantRequest req, Map<Long, VariantResult> outMap) {
        long id = req.source.getId();

        VariantResult variantResult = buildVariant(req);
        try {
            if (variantResult != null) {
                outMap.put(id, variantResult);
            }

        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Only the first record of the built variant counts: when it is a NamedVariable it is stored
     * by name, and variableTimestamps gets the source id under that same name. Nothing is stored
     * when there is no variant, the variable list is empty, or the first record is not named.
     */
    public static void cacheVariantAndTime(VariantRequest req, Map<String, NamedVariable> variables, Map<String, Long> variableTimestamps) {
        long id = req.source.getId();
        VariantResult variantResult = buildVariant(req);
        try {
            if (variantResult != null && !variantResult.variant.getVariables().isEmpty()) {
                Constants v = variantResult.variant.getVariables().get(0);
                if (v instanceof NamedVariable) {
                    NamedVariable namedVariable = (NamedVariable) v;
                    String name = namedVariable.getName();
                    variables.put(name, namedVariable);
                    variableTimestamps.put(name, id);
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }


    }

    /**
     * Returns null when the source yields no records, as a string, int or double source with a
     * null value does; an unsupported source type throws IllegalArgumentException from
     * createRecords.
     */
    public static VariantResult buildVariant(VariantRequest req) {
        ExperimentSource source = req.source;
        String name = req.name;
        ExperimentInfo experiment = buildExperiment(source, name);
        try {
            if (experiment != null) {
                return new VariantResult(experiment, req.details);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return null;
    }

    private static ExperimentInfo buildExperiment(ExperimentSource source, String name) {
        long id = source.getId();

        // The key is the table prefix followed by the decimal id, so id 42 gives the prefix plus
        // "42".
        String variantKey = lookupStrings[0] + String.valueOf(id);
        List recordList = createRecords(source, name);
        try {
            if (recordList != null) {
                // Built whenever createRecords returned a list, even an empty one from a group
                // source.
                return new ExperimentInfo(PrimaryVariableSet.DEFAULT, SecondaryVariableSet.DEFAULT, id, null, name, variantKey, recordList, null, 1, 1);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return null;
    }

    /**
     * Dispatch is by runtime type, tested in the order bool, string, int, double, group, so an
     * object matching two of these tests takes the earlier branch.
     */
    public static List<Constants> createRecords(ExperimentSource source, String name) {
        boolean flowFlag = ExperimentSource.flowFlag;
        String key;
        if (source instanceof BoolSource) {
            BoolSource boolSource = (BoolSource) source;
            key = name;
            BoolVariable boolVariable = new BoolVariable(key, boolSource.getValue(), false, PrimaryVariableSet.DEFAULT, SecondaryVariableSet.DEFAULT);
            // singletonList gives an immutable one-element list, so callers cannot add records to
            // it.
            return Collections.singletonList(boolVariable);
        } else if (source instanceof StringSource) {
            StringSource stringSource = (StringSource) source;
            key = name;
            String value = stringSource.getValue();
            try {
                // A null value yields null instead of a list, and buildExperiment and buildVariant
                // then return null as well.
                if (value != null) {
                    StringVariable stringVariable = new StringVariable(key, value, false, PrimaryVariableSet.DEFAULT, SecondaryVariableSet.DEFAULT);
                    return Collections.singletonList(stringVariable);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            return null;
        } else if (source instanceof IntSource) {
            IntSource intSource = (IntSource) source;
            key = name;
            Integer value = intSource.getValue();
            try {
                if (value != null) {
                    IntVariable intVariable = new IntVariable(key, value, false, PrimaryVariableSet.DEFAULT, SecondaryVariableSet.DEFAULT);
                    return Collections.singletonList(intVariable);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            return null;
        } else if (source instanceof DoubleSource) {
            DoubleSource doubleSource = (DoubleSource) source;
            key = name;
            Double value = doubleSource.getValue();
            try {
                if (value != null) {
                    DoubleVariable doubleVariable = new DoubleVariable(key, value, false, PrimaryVariableSet.DEFAULT, SecondaryVariableSet.DEFAULT);
                    return Collections.singletonList(doubleVariable);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
            return null;
        } else if (source instanceof GroupSource) {
            GroupSource groupSource = (GroupSource) source;
            // Segment variables follow the iteration order of experiments and then groups; a
            // source with no experiments or groups returns an empty, non-null list.
            List<Constants> list = new ArrayList();
            Iterator experiments = groupSource.getExperiments().iterator();

            while (experiments.hasNext()) {
                Experiment experiment = (Experiment) experiments.next();
                Iterator groups = experiment.groupSet.groups.iterator();

                while (groups.hasNext()) {
                    ExperimentGroup experimentGroup = (ExperimentGroup) groups.next();
                    SegmentVariable segmentVariable = new SegmentVariable(experimentGroup, PrimaryVariableSet.DEFAULT, SecondaryVariableSet.DEFAULT);
                    list.add(segmentVariable);
                    if (flowFlag) {
                        break;
                    }
                }

                if (flowFlag) {
                    break;
                }
            }

            return list;
        } else {
            // Any other type, including a null source, since instanceof is false for null, is
            // rejected with the table's message.
            throw new IllegalArgumentException(lookupStrings[1]);
        }
    }

    /**
     * Maps variable names to variables for config entries whose name is in variableIds; a null
     * config or an empty entry list gives an empty map.
     */
    public static Map<String, NamedVariable> collectVariables(ConfigSource configSource, Set<String> variableIds) {
        boolean flowFlag = ExperimentSource.flowFlag;
        Map<String, NamedVariable> variables = new HashMap();

        if (configSource.getConfig() instanceof ConfigList) {
            // Assigned without a cast, so getConfig is declared to return ConfigList and the
            // instanceof test above only rules out null.
            ConfigList configList = configSource.getConfig();
            Iterator entries = configList.getEntries().iterator();

            // Normally the loop leaves through the return once the iterator is exhausted.
            do {
                if (!entries.hasNext()) {
                    return variables;
                }
                ConfigEntry entry = (ConfigEntry) entries.next();
                if (variableIds.contains(entry.getName())) {
                    ExperimentSource experimentSource = entry.getSource();
                    if (experimentSource != null) {
                        // Entries with a null source are skipped, but an unsupported source type
                        // throws and aborts the whole collection.
                        List<Constants> records = createRecords(experimentSource, entry.getName());
                        // Only the first record is used; for a group source any later segment
                        // variables are ignored.
                        Constants constants = records == null || records.isEmpty() ? null : records.get(0);
                        try {
                            if (constants == null || !(constants instanceof NamedVariable)) {
                                continue;
                            }
                        } catch (IllegalArgumentException e) {
                            throw e;
                        }

                        NamedVariable namedVariable = (NamedVariable) constants;
                        String name = namedVariable.getName();
                        // Keyed by the variable's own name rather than the entry name, so a later
                        // entry with the same variable name replaces the earlier one.
                        variables.put(name, namedVariable);
                    }
                }
            } while (!flowFlag);
        }

        return variables;
    }
}
