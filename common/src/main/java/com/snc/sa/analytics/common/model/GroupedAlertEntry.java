package com.snc.sa.analytics.common.model;

/**
 * The alerts of one CI in one observation: the rule that fired and the combined alert state.
 */
public class GroupedAlertEntry {
    /**
     * An unset ruleIndex reads 0, the same as rule 0, and combinedState reads null.
     */
    private int ruleIndex;
    private String combinedState;

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public String getCombinedState() {
        return combinedState;
    }

    public void setCombinedState(String combinedState) {
        this.combinedState = combinedState;
    }
}
