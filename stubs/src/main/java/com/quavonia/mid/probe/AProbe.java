// Stand-in for the probe host's probe base class: parameters in, results out. Results are kept in
// order; setError and setAttribute act on the current result and start one when there is none.
package com.quavonia.mid.probe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AProbe {
    protected Map<String, String> fParameters;
    private final List<Result> fResults = new ArrayList<>();

    public AProbe(Map<String, String> parameters) {
        fParameters = parameters;
    }

    public abstract void probe();

    public String getParameter(String name) {
        return fParameters.get(name);
    }

    public boolean hasParameter(String name) {
        return fParameters.containsKey(name);
    }

    public void newResult() {
        fResults.add(new Result());
    }

    public void setError(String error) {
        current().fError = error;
    }

    public void setAttribute(String name, Object value) {
        current().fAttributes.put(name, String.valueOf(value));
    }

    public List<Result> getResults() {
        return fResults;
    }

    private Result current() {
        if (fResults.isEmpty()) {
            newResult();
        }
        return fResults.get(fResults.size() - 1);
    }

    /** One result of a probe run: an error, or null, and the attributes by name. */
    public static class Result {
        private String fError;
        private final Map<String, String> fAttributes = new LinkedHashMap<>();

        public String getError() {
            return fError;
        }

        public Map<String, String> getAttributes() {
            return fAttributes;
        }
    }
}
