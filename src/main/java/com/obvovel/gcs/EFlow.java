package com.obvovel.gcs;

/**
 * The sign-in flow an account page runs.
 */
public enum EFlow {
    FLOW_ONE_TAP
}
