package com.adobe.fmdita.dita.replace;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO for the results of a Replace operation. Contains the number of paths of the files that have been modified by this code and a Map
 * of paths of the files where there has been errors and their corresponding error messages.
 */
public class ReplaceResult {

    /**
     * Maps each failed path to its error message.
     */
    public Map<String, String> errors;
    public Integer countReplaced = 0;

    /**
     * An empty error string counts as a success; a null one is recorded as an unknown error.
     */
    public ReplaceResult(Map<String, String> replaceMap) {
        this.errors = new HashMap<>();
        replaceMap.forEach((path, error) -> {

            if (error != null && error.isEmpty()) {
                countReplaced++;
            } else {
                errors.put(path, error != null ? error : "Unknown error");
            }
        });
    }

}
