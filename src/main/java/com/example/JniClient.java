/*
 * Declares a static JNI bridge in which every method is native and static, takes only String
 * arguments and returns a byte array, so all processing of these strings happens in a native
 * library. The class has no fields and no static initializer, so any call throws
 * UnsatisfiedLinkError unless a library binding these method names was loaded beforehand.
 */
package com.example;

public class JniClient {
    public static native byte[] Test();

    /**
     * Amounts and flags such as needTAC and autoTripsflow cross the boundary as text rather than
     * numbers or booleans, so their format is left entirely to the native side.
     */
    public static native byte[] DataValid(String merchantID, String termID, String operatorID, String batchID,
                                          String amount, String needTAC, String autoTripsflow);

    /**
     * Pay, GetAuthCode, VerifyCard, UnbindCard and SaleRever each take their whole request as one
     * string, unlike the field-by-field methods.
     */
    public static native byte[] Pay(String rjson);

    public static native byte[] GetAuthCode(String rjson);

    public static native byte[] VerifyCard(String rjson);

    public static native byte[] UnbindCard(String rjson);

    public static native byte[] SignIn(String merchantID, String termID, String operatorID, String batchID,
                                       String needTAC, String autoTripsflow,String needParamDownload,String needSignInParam,
                                       String extra);

    public static native byte[] UpdateKey(String needTAC, String autoTripsflow);

    public static native byte[] Sale(String merchantID, String termID, String operatorID, String batchID,
                                     String amount, String cardNo, String expirationDate, String posDataCode, String trackData,
                                     String trackData3);

    /**
     * Repeats Sale's ten parameters in the same order and appends PAN and needQR, so the native
     * side must keep both argument lists aligned.
     */
    public static native byte[] SaleSDK(String merchantID, String termID, String operatorID, String batchID,
                                        String amount, String cardNo, String expirationDate, String posDataCode, String trackData,
                                        String trackData3, String PAN, String needQR);

    public static native byte[] CancelSale(String merchantID, String termID, String operatorID, String batchID,
                                           String origOperatorID, String origBatchID, String origTermID, String amount,
                                           String cardNo, String origVoucherNo, String origSysRefNo, String origAuthCode,
                                           String extra);

    /**
     * Ends with the same qrPayload and needQR pair that VerifyFirm takes.
     */
    public static native byte[] BalanceInquiry(String cardNo, String amount, String merchantID, String termID, String operatorID, String batchID, String origSysRefNo, String qrPayload, String needQR);

    public static native byte[] EncodeData(String data, String key, String logTag, String logSize);

    public static native byte[] GetParam(String date,String logPath, String logTag);

    public static native byte[] ReturnGoods(String returnNo, String trackData, String amount, String orderNo,
                                            String expirationDate, String operatorID, String batchID, String origSysRefNo,
                                            String origVoucherNo, String genAdv, String genEmv, String trackData3, String saleAndMacFlag,
                                            String qRPayLoad);

    public static native byte[] Settlement(String merchantID, String termID, String operatorID, String batchID);

    public static native byte[] SaleRever(String rjson);

    /**
     * Takes the same request string as SaleRever plus two key strings that the Java side only
     * forwards.
     */
    public static native byte[] SaleReverSDK(String rjson, String privateKey, String publicKey);

    public static native byte[] VerifyFirm(String date, String cardNo, String qrPayload, String needQR);
}
