package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS asks for the second step of two-step verification (a security code or the answer to the
 * security question). Carries whether the user said the phone is lost and the emergency tries
 * made and allowed so far.
 */
public class QtsHttpAuthorizationFailedException extends QtsHttpException {
    private int mLostPhone = 0;
    private int mEmergencyTryCount = 0;
    private int mEmergencyTryLimit = 0;

    public QtsHttpAuthorizationFailedException() {
        super();
    }

    public QtsHttpAuthorizationFailedException(int lostPhone, int emergencyTryCount, int emergencyTryLimit) {
        super("two-step verification needed");
        mLostPhone = lostPhone;
        mEmergencyTryCount = emergencyTryCount;
        mEmergencyTryLimit = emergencyTryLimit;
    }

    public Integer getLostPhone() {
        return mLostPhone;
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }
}
