/*
 * Model kind named by rcaModel; a request without it fails isValid.
 */
package com.snc.sa.analytics.common.model;

public enum RCAModelEnum {
    MULTI_STATE_MODEL, CONFIGURABLE_STATE_MODEL
}
