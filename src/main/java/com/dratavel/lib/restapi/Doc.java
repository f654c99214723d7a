package com.dratavel.lib.restapi;

/**
 * One element of the document array of the REST replies; the JSON keys are the field names.
 */
public class Doc {
    private long docId;
    private String docTitle;
    private String docPath;
    private String docDate;
    private String studentName;

    public long getDocId() {
        return docId;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public String getDocPath() {
        return docPath;
    }

    public String getDocDate() {
        return docDate;
    }

    public String getStudentName() {
        return studentName;
    }
}
