// Stand-in for mapsforge 0.3's FileOpenResult (the outcome of opening a map file), written from the app's callers.
package org.mapsforge.map.reader.header;

public class FileOpenResult {

    public static final FileOpenResult SUCCESS = new FileOpenResult(null);

    private final String errorMessage;

    public FileOpenResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage == null ? "SUCCESS" : "FileOpenResult: " + errorMessage;
    }
}
