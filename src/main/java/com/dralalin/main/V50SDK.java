/*
 * Drives a card reader over a Bluetooth connection and reports every outcome to the caller as a
 * message posted to an Android Handler. init stores the socket in the application object so that
 * each later command can fetch it, and it optionally runs a firmware version check first. startPOS
 * and getCardNumber send the open command, then poll the input stream for one length-prefixed
 * reply and branch to either a chip-card flow or a magnetic-stripe flow. Work runs on background
 * threads that share the static read flag and PIN key, so setPinKey must be called before a swipe
 * that encrypts a PIN, and cancelWaitForCard stops a pending read by clearing the flag.
 */
package com.dralalin.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralalin.app.CBApplication;
import com.dralalin.bean.BankCardMagneticInfo;
import com.dralalin.bean.Update;
import com.dralalin.bean.V50ICCardBean;
import com.dralalin.bean.V50MagneticCardBean;
import com.dralalin.connection.BluetoothConnection;
import com.dralalin.util.ByteUtils;
import com.dralalin.util.DESUtil;
import com.dralalin.util.HttpPostRepay;
import com.dralalin.util.MessageDataUtil;
import com.dralalin.util.NetRequestUtil;
import com.dralalin.util.OperationUtils;
import com.dralalin.util.Utils;
import com.dralalin.util.V50TLVUtils;
import com.dralalin.util.V50Tools;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 刷卡器SDK
 */
public class V50SDK {
    /**
     * Shared stop flag for the card-wait loops in startPOS and getCardNumber. It is volatile so
     * that cancelWaitForCard, running on another thread, can end those loops on their next check.
     */
    private static volatile boolean isRead = true;
    /**
     * Key set by setPinKey and read when the PIN and the track data are encoded. It stays null
     * until setPinKey is called, so a swipe started before that encodes with a null key.
     */
    private static String mPinKey;
    /**
     * Passed as the key to OperationUtils.generate, DESUtil.decrypt and the MessageDataUtil
     * parsers for every framed command here, and also to getCpuID and beginDownloadPos.
     */
    private static final String SecretKey = "11111111";

    private static final String mCheckVersionURL = "http://update.example/PosUpdateVersion/posServlet";

    /**
     * Chooses the path taken by init: true runs checkVersion, and false reports INIT_SUCCESS at
     * once.
     */
    private static boolean mIsCheckUpdate = false;

    static {
        // Runs once when the class is first loaded, so the native library must be present before
        // any method here is used, or class loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("DralalinV90");
    }

    /**
     * Only affects later init calls, so it must be called before init to have any effect.
     */
    public static void setUpdateMode(boolean isCheckUpdate) {
        mIsCheckUpdate = isCheckUpdate;
    }

    /**
     * 存储Pin秘钥 需在开始刷卡之前存储
     */
    public static void setPinKey(String pinkey, Handler mHandler) {
        // Stores the key for later use only; nothing is sent to the reader, which is why success
        // is reported right away.
        mPinKey = pinkey;
        Utils.sendMessage(mHandler, Utils.SETKEY_SUCCESS);
    }

    //===========初始化===========

    /**
     * 调用此方法，判断是否需要更新
     */
    public static void init(final Handler mHandler, final Activity activity, BluetoothSocket bluetoothSocket) {
        // 存储蓝牙连接
        BluetoothConnection connection = new BluetoothConnection();
        // Every later command fetches this connection from the application singleton, so init must
        // run before any other method that talks to the reader.
        connection.setBluetoothSocket(bluetoothSocket);
        CBApplication.getInstance().setConnection(connection);

        // With checking on, the INIT_SUCCESS, UPDATING or INIT_FAIL result arrives later from
        // checkVersion's thread instead of being sent here.
        if (mIsCheckUpdate) {
            checkVersion(mHandler, activity);
        } else {
            Utils.sendMessage(mHandler, Utils.INIT_SUCCESS);
        }
    }

    /**
     * 开始POS机运转
     *
     * @param cash         //实际金额，需要格式化，例如 1元，转化后输入 1.00
     * @param isShowMoney //是否输入金额，即将金额同时显示在POS屏幕上.ture 显示，false 不显示
     */
    public static void startPOS(final Handler mHandler, final String cash, final boolean isShowMoney) {

        // The whole swipe runs off the caller's thread because sendData, the sleeps and the
        // polling loop all block.
        new Thread(new Runnable() {
            @SuppressLint("DefaultLocale")
            public void run() {
                // Re-arms the flag in case an earlier cancelWaitForCard cleared it; without this a
                // second swipe would skip the wait loop.
                isRead = true;
                //打开刷卡器指令
                String hex = "A3 01";
                String pass = SecretKey;
                //生成待发送消息数据
                byte[] data = OperationUtils.generate(hex, pass);

                BluetoothConnection connection = CBApplication.getInstance().getConnection();
                NetRequestUtil netRequestUtil = new NetRequestUtil();
                // A null reply means the open command itself failed, so no decryption is
                // attempted.
                byte[] result = netRequestUtil.sendData(data, connection);
                //验证结果数据,前两位为返回状态，剩余为真实数据
                if (result == null) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "POS开启刷卡失败");
                    return;
                }

                //验证是否是错误信息
                boolean te = MessageDataUtil.effectData(result);

                // effectData rejects replies that are error messages before their bytes are sliced
                // and decrypted.
                if (!te) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "打开刷卡器返回信息错误");
                    return;
                }

                //去头去尾
                byte resultArr[] = new byte[result.length - 3];
                // Drops the first two bytes and the last byte, and decrypts what is left. For
                // example, a 20-byte reply yields 17 bytes taken from indexes 2 to 18.
                System.arraycopy(result, 2, resultArr, 0, resultArr.length);
                //解密
                result = DESUtil.decrypt(resultArr, pass.getBytes());

                // The third byte of the decrypted reply must be zero for the reader to have
                // started its swipe program.
                if (result[2] != 0x00) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "启动刷卡程序失败");
                    return;
                }

                //休眠
                try {
                    // Gives the reader time to switch into card-wait mode before the input stream
                    // is polled.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The card data arrives on the raw input stream as a two-byte length followed by
                // that many bytes. Both buffers collect every byte, but only the first two bytes
                // in lengthbaos are ever decoded.
                InputStream input = connection.getInputStream();
                int temp = 0;
                Integer dataLength = null;
                int len;
                //接收数据
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ByteArrayOutputStream lengthbaos = new ByteArrayOutputStream();
                int i = 0;
                Utils.sendMessage(mHandler, Utils.WAITING_FOR_CARD);
                // Polls without blocking: when nothing is available it sleeps 200 ms and checks
                // the flag again, so a cancel takes effect within about one sleep.
                while (isRead) {
                    try {
                        // Any read error leaves dataLength null, which is then reported as no card
                        // data.
                        len = input.available();
                        if (len == 0) {
                            Thread.sleep(200);
                            continue;
                        }
                        temp = input.read();
                        lengthbaos.write(temp);
                        baos.write(temp);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        dataLength = null;
                        break;
                    }
                    // 前两位就是长度标识,后面是后面的数据大小
                    i++;
                    // Once both length bytes are in, the expected body length is decoded from
                    // them.
                    if (i == 2) {
                        dataLength = MessageDataUtil.getInt(lengthbaos.toByteArray());
                    }
                    // 前两位是长度,后面是具体数据内容
                    if (dataLength != null) {
                        // Counts body bytes as i minus the two length bytes. With dataLength 30
                        // the loop stops at i = 32, having read 32 bytes in total.
                        if (dataLength == (i - 2))
                            break;
                    }

                }
                // A null length after the loop means either a read error or a cancel before two
                // bytes arrived. The failure message is suppressed when the flag was cleared,
                // since cancelWaitForCard reports its own result.
                if (dataLength == null) {
                    if (isRead) {
                        Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没读到卡数据");
                    }
                    return;
                }
                // 刷卡结果
                byte[] cardResultTo50Byte = baos.toByteArray();
                // 截取获取刷卡结果状态
                String statusWord = MessageDataUtil.getStatusWordBeforeEncode(cardResultTo50Byte);
                //打开后 命令返回数据
                if ("00".equals(statusWord)) {
                    //有效卡数据
                    byte[] cardResultByte = MessageDataUtil.getDecodeMessage(cardResultTo50Byte);
                    // The message body decides the card type: a body of exactly 00 selects the
                    // chip-card flow, and anything else is parsed as magnetic tracks.
                    byte[] resultByteIC = MessageDataUtil.getMessageInfo(cardResultByte);
                    String icCardResult = ByteUtils.getHexStr(resultByteIC);
                    if (TextUtils.isEmpty(icCardResult)) {
                        Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没读到卡数据");
                        return;
                    }
                    // The chip flow continues on its own thread inside onHandleICcard, so this
                    // thread ends here and the card result comes from there.
                    if ("00".equals(icCardResult.trim())) {
                        //电子现金模式交易
                        onHandleICcard(mHandler, cash, isShowMoney);
                    } else {
                        //磁条卡模式交易

                        BankCardMagneticInfo info = MessageDataUtil.getCardMagneticInfo(cardResultTo50Byte, pass);
                        // The raw reply and the key are handed to getCardMagneticInfo, which
                        // yields tracks two and three, or null when they can't be parsed.
                        if (info == null) {
                            Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没读到卡数据");
                            return;
                        }
                        // 二磁道信息
                        String two = new String(info.getTwo());
                        // 3磁道信息
                        String three = new String(info.getThree());
                        // 卡号
                        String cardNumber = two.replace(";", "").replace("?", "");
                        // After the sentinels are removed, track two splits at '=' into the card
                        // number and the part that starts with the four-character expiry.
                        String[] twoArray = cardNumber.split("=");

                        // 获取输入密码结果
                        String pinNumber = getPassword(mHandler, cash, isShowMoney);

                        // A null PIN covers both a failed PIN command and a cardholder cancel;
                        // getPassword maps both to null.
                        if (pinNumber == null) {
                            Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没有获取到密码");
                            return;
                        }


                        //二磁道数据以F补齐至48位
                        cardNumber = two.replace(";", "").replace("?", "").replace("=", "D");
                        // Replaces '=' with 'D' and pads with F to 48 characters. For example,
                        // ";1234=2512?" becomes "1234D2512", 9 characters, and then gets 39 F
                        // characters appended.
                        while (cardNumber.length() < 48) {
                            cardNumber += "F";
                        }

                        // 三磁道是可选项 根据是否为空赋值
                        boolean hasTrackThree = false;
                        // Track three is optional, and an empty one is passed to encode unpadded.
                        if (!TextUtils.isEmpty(three)) {
                            hasTrackThree = true;
                        }

                        if (hasTrackThree) {
                            // Pads to the next multiple of 16, so a 37-character track grows to 48
                            // characters.
                            if (three.length() % 16 != 0) {
                                //如果不是16的倍数，以F补齐
                                while (three.length() % 16 != 0) {
                                    three += "F";
                                }
                            } else {
                                // A length that is already a multiple of 16 still gets a full
                                // 16-character block of F, so 32 characters become 48.
                                three += "FFFFFFFFFFFFFFFF";
                            }
                        }

                        V50MagneticCardBean cardBean = new V50MagneticCardBean();
                        cardBean.setCardNo(twoArray[0]);
                        cardBean.setExpireDate(twoArray[1].substring(0, 4));
                        // An empty PIN means the cardholder entered none, and it is stored as is
                        // rather than encoded with the card number.
                        if ("".equals(pinNumber)) {
                            cardBean.setPin(pinNumber);
                        } else {
                            cardBean.setPin(Utils.getEncodePin(pinNumber, twoArray[0], mPinKey));
                        }
                        // Both tracks are encoded with the PIN key, so mPinKey must have been set
                        // beforehand through setPinKey.
                        cardBean.setTrackTwo(V50Tools.encode(cardNumber, mPinKey));
                        cardBean.setTrackThree(V50Tools.encode(three, mPinKey));
                        Utils.sendMessage(mHandler, Utils.START_MAGNETIC_SUCCESS, cardBean);
                    }
                } else {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "刷卡失败");
                }
            }
        }).start();
    }

    /**
     * 取消等待刷卡
     */
    public static void cancelWaitForCard(final Handler mHandler) {
        // Cleared before the close command is sent, so any wait loop in startPOS or getCardNumber
        // stops on its next poll without posting its own failure.
        isRead = false;

        new Thread(new Runnable() {
            public void run() {
                //关闭刷卡器指令
                String hex = "A3 00";
                String pass = SecretKey;
                //生成待发送消息数据
                byte[] data = OperationUtils.generate(hex, pass);

                BluetoothConnection connection = CBApplication.getInstance().getConnection();
                NetRequestUtil netRequestUtil = new NetRequestUtil();
                byte[] result = netRequestUtil.sendData(data, connection);
                //通信是否正确
                boolean success = false;
                // Success needs a reply, a parseable message and a 00 status word; any other
                // outcome posts CANCEL_POS_FAIL.
                if (result != null) {
                    //获取返回信息
                    byte[] receiveMessage = MessageDataUtil.getReceiveMessage(result, pass);
                    if (receiveMessage != null) {
                        String statusWord = MessageDataUtil.getStatusWord(receiveMessage);
                        //是否返回正确
                        if ("00".equals(statusWord)) {
                            success = true;
                        }
                    }
                }
                if (success) {
                    Utils.sendMessage(mHandler, Utils.CANCEL_POS_SUCCESS);
                } else {
                    Utils.sendMessage(mHandler, Utils.CANCEL_POS_FAIL);
                }
            }
        }).start();
    }

    /**
     * 获取设备sn信息
     */
    public static void getSN(final Handler mHandler) {
        new Thread(new Runnable() {
            public void run() {
                // getCpuID does its own exchange with the reader; a null return is the only
                // failure signal checked here.
                String cpuID = V50Tools.getCpuID(SecretKey);
                if (null == cpuID) {
                    // 无法获取到SN信息
                    Utils.sendMessage(mHandler, Utils.GET_SN_FAIL, "获取SN失败");
                } else {
                    // 获取到SN信息
                    Utils.sendMessage(mHandler, Utils.GET_SN_SUCCESS, cpuID);
                }
            }
        }).start();
    }

    /**
     * 获取卡号
     */
    public static void getCardNumber(final Handler mHandler) {
        new Thread(new Runnable() {
            public void run() {
                // Re-arms the shared flag, as startPOS does. The open, wait and read sequence
                // below matches startPOS, but failures post GET_CARDNUM_FAIL.
                isRead = true;
                //打开刷卡器指令
                String hex = "A3 01";
                String pass = SecretKey;
                //生成待发送消息数据
                byte[] data = OperationUtils.generate(hex, pass);

                BluetoothConnection connection = CBApplication.getInstance().getConnection();

                NetRequestUtil netRequestUtil = new NetRequestUtil();
                byte[] result = netRequestUtil.sendData(data, connection);
                //验证结果数据,前两位为返回状态，剩余为真实数据
                if (result == null) {
                    Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "开启刷卡器失败");
                } else {
                    //验证是否是错误信息
                    boolean te = MessageDataUtil.effectData(result);

                    if (!te) {
                        Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "打开刷卡器返回信息错误");
                        return;
                    }

                    //去头去尾
                    byte resultArr[] = new byte[result.length - 3];
                    System.arraycopy(result, 2, resultArr, 0, resultArr.length);
                    //解密
                    result = DESUtil.decrypt(resultArr, pass.getBytes());

                    if (result[2] != 0x00) {
                        Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "启动刷卡程序失败");
                        return;
                    }

                    //休眠
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    InputStream input = connection.getInputStream();
                    int temp = 0;
                    Integer dataLength = null;
                    int len;
                    //接收数据
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ByteArrayOutputStream lengthbaos = new ByteArrayOutputStream();
                    int i = 0;
                    Utils.sendMessage(mHandler, Utils.GET_CARDNUM_WAIT);
                    while (isRead) {
                        try {
                            len = input.available();
                            if (len == 0) {
                                Thread.sleep(200);
                                continue;
                            }
                            temp = input.read();
                            lengthbaos.write(temp);
                            baos.write(temp);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            dataLength = null;
                            break;
                        }
                        // 前两位就是长度标识,后面是后面的数据大小
                        i++;
                        if (i == 2) {
                            dataLength = MessageDataUtil.getInt(lengthbaos.toByteArray());
                        }
                        // 前两位是长度,后面是具体数据内容
                        if (dataLength != null) {
                            // The read stops after the two length bytes plus dataLength body
                            // bytes, the same framing that startPOS uses.
                            if (dataLength == (i - 2))
                                break;
                        }

                    }
                    if (dataLength == null) {
                        // When the loop ended because of a cancel, the failure message is left to
                        // cancelWaitForCard.
                        if (isRead) {
                            Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "没读到卡数据");
                        }
                        return;
                    }
                    // 刷卡结果
                    byte[] cardResultTo50Byte = baos.toByteArray();
                    // 截取获取刷卡结果状态
                    String statusWord = MessageDataUtil.getStatusWordBeforeEncode(cardResultTo50Byte);
                    //打开后 命令返回数据
                    if ("00".equals(statusWord)) {
                        //有效卡数据
                        byte[] cardResultByte = MessageDataUtil.getDecodeMessage(cardResultTo50Byte);
                        byte[] resultByteIC = MessageDataUtil.getMessageInfo(cardResultByte);
                        String icCardResult = ByteUtils.getHexStr(resultByteIC);
                        if (TextUtils.isEmpty(icCardResult)) {
                            Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "没读到卡数据");
                            return;
                        }
                        // A chip card needs its own command sequence to yield a number, so
                        // getIcCardNum takes over on a new thread.
                        if ("00".equals(icCardResult.trim())) {
                            //电子现金模式交易
                            getIcCardNum(mHandler);
                        } else {
                            //磁条卡模式交易

                            BankCardMagneticInfo info = MessageDataUtil.getCardMagneticInfo(cardResultTo50Byte, pass);
                            if (info == null) {
                                Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "没读到卡数据");
                                return;
                            }
                            // 二磁道信息
                            String two = new String(info.getTwo());
                            // 卡号
                            String cardNumber = two.replace(";", "").replace("?", "");
                            String[] twoArray = cardNumber.split("=");

                            // Only the part of track two before '=' is posted. No PIN is requested
                            // and nothing is encrypted in this flow.
                            Utils.sendMessage(mHandler, Utils.GET_CARDNUM_SUCCESS, twoArray[0]);
                        }
                    } else {
                        Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "刷卡失败");
                    }
                }
            }
        }).start();
    }

    /**
     * @param authdata  授权时的数据
     * @param authcode  授权码
     * @param respcode  应答码
     * @param emvresult 交易结果
     * @param reverflag 是否是冲正交易
     * @param issuerscript 发卡行脚本
     */
    public static void sendICPayResult(final Handler mHandler, final String authdata, final String authcode,
                                       final String respcode, final String issuerscript, final String emvresult,
                                       final String reverflag) {
        new Thread(new Runnable() {
            public void run() {
                // Builds the C7 command as hex text: the result flag and reversal flag, then the
                // four length fields, then the four values in the same order as their lengths
                // (auth data, issuer script, auth code, response code).
                String C7Hex = "";
                C7Hex += ("C7 ");
                //（0-验证未通过，1-交易成功）。
                C7Hex += V50Tools.getHexByStringNotEmpty(emvresult);
                //填写 0-正常，1-冲正
                C7Hex += V50Tools.getHexByStringNotEmpty(reverflag);

                // Each length is followed by a space so that the hex bytes stay space-separated
                // when they are concatenated.
                C7Hex += V50Tools.getHexLengthByString(authdata) + " ";
                C7Hex += V50Tools.getHexLengthByString(issuerscript) + " ";
                C7Hex += V50Tools.getHexLengthByString(authcode) + " ";
                C7Hex += V50Tools.getHexLengthByString(respcode) + " ";
                C7Hex += V50Tools.getHexByString(authdata);
                C7Hex += V50Tools.getHexByString(issuerscript);
                C7Hex += V50Tools.getHexByString(authcode);
                C7Hex += V50Tools.getHexByString(respcode);

                //C7指令
                String hex = C7Hex;
                String pass = SecretKey;
                //生成待发送消息数据
                byte[] data = OperationUtils.generate(hex, pass);

                BluetoothConnection connection = CBApplication.getInstance().getConnection();
                NetRequestUtil netRequestUtil = new NetRequestUtil();
                byte[] result = netRequestUtil.sendData(data, connection);
                //验证结果数据,前两位为返回状态，剩余为真实数据
                if (result == null) {
                    Utils.sendMessage(mHandler, Utils.WRITE_IC_FAIL, "写入IC卡失败");
                    return;
                }
                //获取返回信息
                byte[] receiveMessage = MessageDataUtil.getReceiveMessage(result, pass);
                if (receiveMessage == null) {
                    Utils.sendMessage(mHandler, Utils.WRITE_IC_FAIL, "写入IC卡失败");
                    return;
                }
                String statusWord = MessageDataUtil.getStatusWord(receiveMessage);
                //是否返回正确
                if ("00".equals(statusWord)) {
                    //获取有效信息
                    byte[] mC7ResultByte = MessageDataUtil.getMessageInfo(receiveMessage);
                    if (mC7ResultByte.length == 0) {
                        Utils.sendMessage(mHandler, Utils.WRITE_IC_FAIL, "写入IC卡失败");
                        return;
                    }
                    String mC7ResultData = ByteUtils.getHexStr(mC7ResultByte);
                    // The first hex byte of the reply body is the length of the value that
                    // follows. For example, a leading "02" gives valueLength 2, and that many
                    // bytes after index 0 are then taken.
                    String mLength = mC7ResultData.split(" ")[0];
                    int valueLength = Integer.parseInt(mLength, 16);
                    // The extracted bytes are turned back into text, and that text selects the
                    // outcome below.
                    String mResultC7 = V50TLVUtils.substringByIndex(mC7ResultData, 1, valueLength);
                    String mResultMsg = V50TLVUtils.getStringFromHex(mResultC7);

                    //返回结果为 00 代表完成
                    if ("00".equals(mResultMsg)) {
                        // Reply text 00 means the chip accepted the result, 10 is reported as
                        // IC_PAY_FAIL and 11 as IC_PAY_FLUSHES.
                        Utils.sendMessage(mHandler, Utils.IC_PAY_SUCCESS);
                        return;
                    } else if ("10".equals(mResultMsg)) {
                        Utils.sendMessage(mHandler, Utils.IC_PAY_FAIL);
                        return;
                    } else if ("11".equals(mResultMsg)) {
                        Utils.sendMessage(mHandler, Utils.IC_PAY_FLUSHES);
                        return;
                    }
                }
                // Reached for a non-00 status word or for any reply text not matched above.
                Utils.sendMessage(mHandler, Utils.WRITE_IC_FAIL, "写入IC卡失败");
            }
        }).start();
    }

    /**
     * 获取刷卡结果信息
     */
    public static void getFlushesInfo(final Handler mHandler) {
        new Thread(new Runnable() {
            public void run() {
                // Fetches the C6 reply and posts it as hex without separators, so "AB CD" becomes
                // "ABCD". An empty or null reply is reported as failure.
                byte[] result = Utils.getReturnValue("C6");
                if (result == null || result.length == 0) {
                    Utils.sendMessage(mHandler, Utils.GET_FLUSHES_FAIL);
                    return;
                }

                String resultIC = ByteUtils.getHexStr(result);
                resultIC = resultIC.replace(" ", "");
                Utils.sendMessage(mHandler, Utils.GET_FLUSHES_SUCCESS, resultIC);
            }
        }).start();
    }

    private static void checkVersion(final Handler mHandler, final Context context) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    //1.连接刷卡器之前先调用此方法检测网络
                    if (!V50Tools.goodNet(context)) {
                        // The network is checked first because the server version request below
                        // needs it.
                        Utils.sendMessage(mHandler, Utils.INIT_FAIL, "没有网络连接");
                        return;
                    }
                    //2.检测SDK版本是否可用,取到版本信息
                    final HttpPostRepay hps = new HttpPostRepay();
                    String mSDKResult = hps.submitDataByDoPost(mCheckVersionURL, null);
                    mSDKResult = URLDecoder.decode(mSDKResult, "UTF-8");
                    Gson gson = new Gson();
                    Update mUpdate = gson.fromJson(mSDKResult, Update.class);

                    //3.进行机器版本比较
                    //3.1 连接指令,取到版本信息
                    byte[] bytes = Utils.getReturnValue("A1");
                    // A null reply to the A1 command means the version could not be read over
                    // Bluetooth.
                    if (bytes == null) {
                        Utils.sendMessage(mHandler, Utils.INIT_FAIL, "蓝牙传输数据失败");
                        return;
                    }
                    String localVersion = new String(bytes);

                    //转化为数字字符串
                    String localVersionInt = localVersion.split("=")[1].replace(".", "");
                    // Takes the text after '=' in the reader's reply and removes the dots before
                    // comparing as integers. For example, "1.2.3" becomes 123, and a server
                    // version "1.2.4" gives 124, which starts the download.
                    int localVersionNumber = Integer.parseInt(localVersionInt);
                    String serverVersionString = mUpdate.getSdkPosVersion().replace(".", "");
                    int serverVersionInt = Integer.parseInt(serverVersionString);
                    // Only a strictly lower local version triggers the update. Equal or higher
                    // versions report INIT_SUCCESS.
                    if (localVersionNumber < serverVersionInt) {
                        Utils.sendMessage(mHandler, Utils.UPDATING);
                        V50Tools.beginDownloadPos(mHandler, mUpdate.getSdkPosUrl(), SecretKey);
                    } else {
                        Utils.sendMessage(mHandler, Utils.INIT_SUCCESS);
                    }
                } catch (Exception e) {
                    // Any exception from the request, the JSON parse or the number parsing ends as
                    // INIT_FAIL.
                    e.printStackTrace();
                    Utils.sendMessage(mHandler, Utils.INIT_FAIL, "打开POS失败");
                }
            }
        }).start();
    }

    /**
     * 插入型IC卡逻辑
     */
    private static void onHandleICcard(final Handler mHandler, final String cash, final boolean isShowMoney) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //输入密码
                String pinNumber = getPassword(mHandler, cash, isShowMoney);
                // The PIN is collected first because the D2 command below carries it to the reader
                // before the amount is sent.
                if (pinNumber == null) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没有获取到密码");
                    return;
                }
                //发送密码
                String D2Code = V50Tools.formatSendData(pinNumber);
                // The order matters: PIN (D2), then amount (D1), then the C3 command with a code
                // and a 14-digit timestamp. Each step must report success before the next one is
                // sent.
                String D2Command = "D2 " + D2Code;
                boolean setPassWordStatus = Utils.getStatusValue(D2Command);
                if (!setPassWordStatus) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "发送密码错误");
                    return;
                }
                //发送金额
                String D1Code = V50Tools.formatSendData(cash + "");
                String D1Command = "D1 " + D1Code;
                boolean setMoneyStatus = Utils.getStatusValue(D1Command);
                if (!setMoneyStatus) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "发送金额错误");
                    return;
                }
                //发送C3指令
                String mEMVCode = "100001";
                // The timestamp is formatted from the device's current local time, and it is sent
                // without a length prefix, unlike the code before it.
                SimpleDateFormat mFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String mFormatterString = mFormatter.format(new Date());
                mEMVCode = V50Tools.formatSendData(mEMVCode);
                mFormatterString = V50Tools.formatSendDataNotLength(mFormatterString);
                String mEmvCodeCommandC3 = "C3 " + mEMVCode + " " + mFormatterString;
                // C3 is tried up to four times in total, once here and three more times in the
                // loop, with 200 ms pauses, before the chip read is reported as failed.
                byte[] emv = Utils.getReturnValue(mEmvCodeCommandC3);
                int i = 1;
                while (emv == null) {
                    if (i >= 4) {
                        Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没有获取到IC卡信息");
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    emv = Utils.getReturnValue(mEmvCodeCommandC3);
                    i = i + 1;
                }

                //55域数据
                String mlocalEmv = ByteUtils.getHexStr(emv);
                // The C3 reply, formatted as hex, becomes the field 55 data in the result bean.
                String mEmv = Utils.formatReturnInfo(mlocalEmv);

                //获取IC卡号
                byte[] result = Utils.getReturnValue("C8");
                if (result == null) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没有获取到IC卡信息");
                    return;
                }
                String mResultC8 = ByteUtils.getHexStr(result);
                String mResult = V50TLVUtils.getStringFromHex(mResultC8);
                // The first two characters of the C8 text are skipped. For example,
                // "ab1234=2512x|y" gives card number "1234", track two "1234=2512x" and expiry
                // "2512".
                String ic_cardNo = mResult.substring(2).split("=")[0];
                String ic_cardTwoData = mResult.substring(2).split("\\|")[0];
                String[] ic_cardArray = ic_cardTwoData.split("=");

                //获取23域数据
                byte[] result23 = Utils.getReturnValue("C5");
                if (result23 == null) {
                    Utils.sendMessage(mHandler, Utils.START_POS_FAIL, "没有获取到IC卡信息");
                    return;
                }
                String mStringC5 = new String(result23);
                // The first character of the C5 reply is dropped, and the rest becomes the field
                // 23 data.
                String ic_data23 = mStringC5.substring(1);

                //组装V50ICCardBean 实体
                String cardNumber = ic_cardTwoData.replace(";", "").replace("?", "").replace("=", "D");
                // Track two is padded to 48 characters with F, the same way as in the magnetic
                // flow, before it is encoded with the PIN key.
                while (cardNumber.length() < 48) {
                    cardNumber += "F";
                }

                V50ICCardBean iCcardBean = new V50ICCardBean();
                iCcardBean.setCardNo(ic_cardNo);
                iCcardBean.setData23(ic_data23);
                iCcardBean.setData55(mEmv);
                // The expiry is the first four characters after '=' in the chip's track two data.
                iCcardBean.setExpireDate(ic_cardArray[1].substring(0, 4));
                if ("".equals(pinNumber)) {
                    iCcardBean.setPin(pinNumber);
                } else {
                    iCcardBean.setPin(Utils.getEncodePin(pinNumber, ic_cardNo, mPinKey));
                }
                // Unlike the magnetic bean, no track three is set for a chip card.
                iCcardBean.setTrackTwo(V50Tools.encode(cardNumber, mPinKey));

                Utils.sendMessage(mHandler, Utils.START_IC_SUCCESS, iCcardBean);
            }
        }).start();
    }

    /**
     * 插入型IC卡 获取IC卡号
     */
    private static void getIcCardNum(final Handler mHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fixed PIN and an amount of 0.01 are sent only so that the reader will complete
                // the C3 exchange. The card number is then read through C8.
                String password = "123456";
                //发送密码
                String D2Code = V50Tools.formatSendData(password);
                String D2Command = "D2 " + D2Code;
                boolean setPassWordStatus = Utils.getStatusValue(D2Command);
                if (!setPassWordStatus) {
                    Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "获取IC卡数据错误");
                    return;
                }

                //发送金额 发送0.01元去获取IC卡信息
                String D1Code = V50Tools.formatSendData("0.01");
                // As in onHandleICcard, D1 follows a successful D2, and C3 is retried up to four
                // times in total.
                String D1Command = "D1 " + D1Code;
                boolean setMoneyStatus = Utils.getStatusValue(D1Command);
                if (!setMoneyStatus) {
                    Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "获取IC卡数据错误");
                    return;
                }
                //发送C3指令
                String mEMVCode = "000001";
                SimpleDateFormat mFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
                String mFormatterString = mFormatter.format(new Date());
                mEMVCode = V50Tools.formatSendData(mEMVCode);
                mFormatterString = V50Tools.formatSendDataNotLength(mFormatterString);
                String mEmvCodeCommandC3 = "C3 " + mEMVCode + " " + mFormatterString;
                byte[] emv = Utils.getReturnValue(mEmvCodeCommandC3);
                int i = 1;
                while (emv == null) {
                    if (i >= 4) {
                        Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "没有获取到IC卡信息");
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    emv = Utils.getReturnValue(mEmvCodeCommandC3);
                    i = i + 1;
                }

                //获取IC卡号
                byte[] result = Utils.getReturnValue("C8");
                if (result == null) {
                    Utils.sendMessage(mHandler, Utils.GET_CARDNUM_FAIL, "没有获取到IC卡信息");
                    return;
                }
                String mResultC8 = ByteUtils.getHexStr(result);
                String mResult = V50TLVUtils.getStringFromHex(mResultC8);
                // The card number is parsed from the C8 text in the same way as in onHandleICcard:
                // the first two characters are skipped and the text is cut at '='.
                String ic_cardNo = mResult.substring(2).split("=")[0];
                Utils.sendMessage(mHandler, Utils.GET_CARDNUM_SUCCESS, ic_cardNo);
            }
        }).start();
    }

    /**
     * 根据密码键盘输入金额获取返回数据
     */
    private static String getPassword(Handler mHandler, String cash, Boolean isShowMoney) {
        // Runs on the caller's thread and blocks until the reader replies with the entered PIN.
        Utils.sendMessage(mHandler, Utils.WAITING_FOR_PASSWORD);
        String hex = null;
        // With isShowMoney set, the B1 command carries the amount so the reader can display it.
        // Otherwise the shorter AC command asks for the PIN alone.
        if (isShowMoney) {
            //输入密码指令
            hex = "B1 06 ";
            // The amount length is written as two zero-padded decimal digits. For example, "1.00"
            // has length 4 and becomes "04", and a 12-character amount gives "12".
            hex += String.format("%2s", cash.length()).replace(" ", "0") + " ";
            hex += ByteUtils.getHexStr(cash.getBytes());
        } else {
            // The amount is not sent in this form, so the reader prompts for the PIN without
            // displaying a sum.
            hex = "AC 01 06";
        }
        String pass = SecretKey;
        //生成待发送消息数据
        byte[] data = OperationUtils.generate(hex, pass);

        BluetoothConnection connection = CBApplication.getInstance().getConnection();
        NetRequestUtil netRequestUtil = new NetRequestUtil();
        // A null reply returns null, which callers treat the same as a cancel.
        byte[] result = netRequestUtil.sendData(data, connection);
        if (result == null) {
            return null;
        }
        String input = MessageDataUtil.getInput(result, pass);
        //持卡人取消输入，视为没有密码
        if ("cancel".equals(input)) {
            // A cardholder cancel is turned into null so callers can post their "no password"
            // failure.
            return null;
        }
        // An empty string is passed through unchanged, and callers store it as an unencoded empty
        // PIN.
        return input;
    }

}
