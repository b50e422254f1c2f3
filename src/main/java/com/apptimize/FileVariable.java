package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A file variable: its value is the file's location, fileId names the file the app declared. */
public class FileVariable extends NamedVariable {
    static final String FILE_ID = "fileId";

    private final String fileId;

    public FileVariable(String name, String value, String fileId, boolean returnsDefault,
                        PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(name, TYPE_FILE, value, returnsDefault, enabledWhen, disabledWhen);
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(FILE_ID, fileId);
        return json;
    }
}
