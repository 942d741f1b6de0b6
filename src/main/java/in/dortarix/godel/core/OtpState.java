/*
 * Lists six named stages of an OTP flow.
 */
package in.dortarix.godel.core;

public enum OtpState {
    WAITING_FRAGMENT, REACHED_ACS_STATE, REACHED_SEND_SMS_STATE, REACHED_OTP_STATE, RECEIVED_OTP, REACHED_MANUAL_OTP_STATE
}
