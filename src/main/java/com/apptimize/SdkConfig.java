package com.apptimize;

/** What start-up read from the device for pairing: the clipboard's text, which holds the SDK key. */
public class SdkConfig {
    private String clipboardText = "";

    public void setClipboardText(String clipboardText) {
        this.clipboardText = clipboardText;
    }

    /** The pairing key: the clipboard's text without surrounding white space. */
    public String getSdkKey() {
        return clipboardText == null ? "" : clipboardText.trim();
    }
}
