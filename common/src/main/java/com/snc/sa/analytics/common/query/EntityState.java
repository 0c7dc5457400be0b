package com.snc.sa.analytics.common.query;

/**
 * A CI in a state: the CI's index in the learned map and the index of its state.
 */
public class EntityState {
    /**
     * Both indexes are 0 until set, and nothing here checks them against the learned map.
     */
    private int keyIndex;
    private int conditionsIndex;

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public int getConditionsIndex() {
        return conditionsIndex;
    }

    public void setConditionsIndex(int conditionsIndex) {
        this.conditionsIndex = conditionsIndex;
    }
}
