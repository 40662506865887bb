/*
 * Maps numeric error codes to constants, each of which holds an Android string resource id for the
 * matching message. A static map supports looking up a constant by its number.
 */
package com.mirivio.samsung.android.response;

import com.mirivio.samsung.android.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {

	/**
	 * Unknown is returned only for code 9999. It is not a fallback for codes that are not listed.
	 */
	Unknown(9999, R.string.hU),
    BadEmail(0, R.string.fN),
    BadPassword(1, R.string.fO),
    BadUserID(2, R.string.fQ),
    InvalidLoginCredentials(3, R.string.gs),
    EmailAlreadyInUse(4, R.string.gt),
    BadDeviceID(5, R.string.gA),
    BadPlatFormType(6, R.string.gB),
    BadPlatFormVersion(7, R.string.gE),
    BadAuthorization(20, R.string.fR),
    BadUserKey(21, R.string.gb),
    BadRequest(40, R.string.gu),
    BadShortCoverOrVolumeID(41, R.string.gv),
    BadShortCoverID(42, R.string.gw),
    BadVolumeID(43, R.string.gx),
    EmptyRequestBody(44, R.string.gy),
    InvalidPagingInfo(45, R.string.gz),
    CheckPermissionError(60, R.string.gC),
    ContentRemoved(61, R.string.gD),
    BadTabName(80, R.string.gF),
    NoTabContentLoaded(81, R.string.gG),
    NoBillingInformation(201, R.string.fS),
    InvalidBillingInformation(202, R.string.fT),
    InvalidTransactionSubmitted(203, R.string.fU),
    AddressVerificationFailure(204, R.string.fV),
    SecurityCodeVerificationFailure(205, R.string.fW),
    PaymentDeclined(206, R.string.fX),
    PaymentProcessorError(207, R.string.fY),
    ItemNotPurchasableByUser(208, R.string.fZ),
    BadNameOnCard(209, R.string.ga),
    BadCardType(210, R.string.gc),
    BadCardNumber(211, R.string.gd),
    BadExpiryMonth(212, R.string.ge),
    BadExpiryYear(213, R.string.gf),
    BadTelephoneNumberDay(214, R.string.gg),
    BadTelephoneNumberEvening(215, R.string.gh),
    BadStreetAddress(216, R.string.gi),
    BadCity(217, R.string.gj),
    BadZipPostalCode(218, R.string.gk),
    BadCountry(219, R.string.gl),
    UserAlreadyHasBillingInfo(220, R.string.gm),
    CurrencyMistmatch(221, R.string.gn),
    PriceMismatch(222, R.string.go),
    BadExpriyDate(224, R.string.gq),
    GeographicRightError(230, R.string.gr),
    PlatformNotSupported(900, R.string.gH),
    DeviceModelNotSupported(901, R.string.gI),
    ApplicationVersionNoLongerSupported(902, R.string.gJ),
    ServerError(999, R.string.gK),
    TestErrorCode(1000, R.string.fP);
    
    /**
     * Filled once in the static block, which runs after all constants and this map exist. Every
     * listed code is distinct, so each constant has its own key.
     */
    private static final Map<Integer, ErrorCode> CODE_LOOKUP = new HashMap<Integer, ErrorCode>();
    
    private int messageResId;
    private int code;
    static {    
        for (ErrorCode a : EnumSet.allOf(ErrorCode.class))
            CODE_LOOKUP.put(a.getCode(), a);
    }
    
    ErrorCode(int code, int messageResourceId)
    {
        this.code = code;
        this.messageResId = messageResourceId;
    }
    
    /**
     * Returns null for any code without a constant, such as fromCode(223) or fromCode(-1), so
     * callers must handle null.
     */
    public static ErrorCode fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }
    
    /**
     * Returns an R.string id that must be resolved through Android resources, not the text itself.
     */
    public int getMessageResId() {
        return this.messageResId;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return this.code;
    }
}
