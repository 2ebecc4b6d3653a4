/*
 * Gives each flag a fixed int code, which getValue returns unchanged; for example DEBUG_LOG yields
 * 1739 and QA yields 0.
 */
package abbi.io.abbisdk;

/**
 * Named codes for ABBI.start and ABBI.setFlag (see AbbiCore.applyDebugFlag).
 */
public enum ABBIFlags {
    QA(0),
    STAGING(1111),
    DR(2222),
    TRIGGER_WHEN_RESTRICTED(1234),
    DEBUG_LOG(1739),
    RESET(9999),
    FILE_LOG(17392),
    ROTATION_DEBUG(8888),
    ZOOM_DEBUG(1578);

    private final int value;

    ABBIFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
