/*
 * Holds helpers for a device app: slicing fixed-position fields out of device reply strings,
 * doubling and undoing a four-character mobile key, HMAC-SHA256 hex signing, a random number, a
 * timestamp, and the package version. Several parsers return a fixed fallback string when the
 * input has an unexpected length. A static Handler acts as a restartable three-second timer.
 */
package com.quaneza.matrix.configracation.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tool {
    private Context mContext;
    private static final String TAG = Tool.class.getSimpleName() + "------------------";

    public Tool(Context context) {
        this.mContext = context;
    }

    public String subStringWithData(String dataResult) {
        String result = "";

        // The input must be at least 20 characters long, or this throws
        // StringIndexOutOfBoundsException; the slice is only logged.
        String str = dataResult.substring(13, 20);
        Log.v(TAG, "data -- " + dataResult + "---length = " + dataResult.length() + "-----str - " + str);

        for (int i = 0; i < dataResult.length(); i++) {
            if (dataResult.charAt(i) == '[') {
                // Spaces are removed before slicing, so the bracket is found again in the shortened
                // string.
                dataResult = dataResult.replace(" ", "");
                // Keeps the text after the first '[' and drops the last character; for a
                // 16-character remainder such as "ABCDE12345678XYZ", the next step keeps indices 5
                // to 12, "12345678".
                dataResult = dataResult.substring(dataResult.indexOf('[') + 1, dataResult.length() - 1);
                Log.v(TAG, "data - " + dataResult + "--length - " + dataResult.length());
                if (dataResult.length() == 16) {
                    dataResult = dataResult.substring(5, dataResult.length() - 3);
                } else {
                    Log.v(TAG, "通许key出错");
                }

                Log.v(TAG, "data -- " + dataResult);
                break;
            }
        }

        // Any result that is not exactly 8 characters, including input with no '[', yields the
        // fixed fallback.
        if (dataResult.length() == 8) {
            result = dataResult;
        } else {
            result = "62120080";
        }

        return result;
    }

    public String subStringWithName(String result) {
        result = result.substring(4);
        return result;
    }

    /**
     * Doubles each character: "1234" becomes "11223344", since each insert at 2i+1 lands right
     * after the original character once earlier copies have shifted it.
     */
    public String addDoubleStringWithMobileKey(String result) {
        String string = "";
        if (result.length() == 4) {
            StringBuilder sb = new StringBuilder(result);
            for (int i = 0; i < result.length(); i++) {
                sb.insert(2 * i + 1, result.substring(i, i + 1));
            }

            string = sb.toString();
        } else {
            string = "62120080";
        }

        return string;
    }

    public String deleteDoubleStringWithMobileKey(String output) {
        String result = "";

        // Undoes the doubling by taking characters at even indices, so "11223344" gives "1234";
        // inserting at i appends because the builder holds i characters.
        if (output.length() == 8) {
            StringBuilder sb2 = new StringBuilder("");
            for (int i = 0; i < 4; i++) {
                sb2.insert(i, output.substring(2 * i, 2 * i + 1));
            }

            result = sb2.toString();
        } else {
            result = "1234";
        }

        return result;
    }

    public String subStringWithMobileKey(String val) {

        String result = "";
        for (int i = 0; i < val.length(); i++) {
            if (val.charAt(i) == 'A') {
                // From the first 'A', drops the final character and spaces, then keeps characters
                // 4 to 11; at least 12 characters must remain, and with no 'A' the result is
                // empty.
                result = val.substring(i, val.length() - 1);
                result = result.replace(" ", "");
                result = result.substring(4, 12);

                Log.v(TAG, "result ------------- subStringWithMobileKey ------- " + result);

                break;
            }

        }
        return result;
    }

    public List<String> subStringWithBluetoothInfo(String info) {
        String result = "";
        for (int i = 0; i < info.length(); i++) {
            if (info.charAt(i) == 'A' && info.charAt(i + 1) == '9') {
                result = info.substring(i, info.length() - 1);
                result = result.replace(" ", "");

                Log.v(TAG, "result -----subStringWithBluetoothInfo------- " + result);
                break;
            }
        }

        Log.v(TAG, "ressult substring ----------- " + result);
        // The key lies between the leading "A9" and the last six characters, and mix is the two
        // characters before the last four; "A9KKKKMMxxxx" gives key "KKKK" and mix "MM". The
        // result needs at least 8 characters, or substring throws.
        String key = result.substring(2, result.length() - 6);
        Log.v(TAG, " ----- key length - " + key.length() + "  --- result - " + result);

        String mix = result.substring(result.length() - 6, result.length() - 4);
        List<String> list = new ArrayList<String>();
        list.add(0, key);
        list.add(1, mix);
        return list;
    }

    /**
     * java sha256_HMAC 加密
     *
     * @param message 消息
     * @param secret  秘钥
     * @return 加密后字符串
     */
    public String sha256_HMAC(String message, String secret) {

        String hash = "";
        try {
            // Any exception is printed and the method returns an empty string; both strings are
            // encoded with the platform default charset.
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] test = sha256_HMAC.doFinal(message.getBytes());

            hash = byteArrayToHexString(test);

        } catch (Exception e) {
            System.out.println("Error HmacSHA256 ===========" + e.getMessage());
        }
        return hash;
    }

    private static String byteArrayToHexString(byte[] b) {
        StringBuilder buf = new StringBuilder();
        int len = b == null ? 0 : b.length;
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF reads the byte as unsigned, and single digits get padded, so 0x0A
            // becomes "0a"; a SHA-256 MAC yields 64 hex characters.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                buf.append('0');
            }
            buf.append(hex);
        }
        return buf.toString().toLowerCase();
    }

    public String getrandom() {
        Random rand = new Random();
        // Gives 0 to 99 with no zero padding, so the string has one or two digits.
        int rand_int = rand.nextInt(100);
        String rand_num = String.valueOf(rand_int);
        return rand_num;
    }

    public String getDateString() {
        // Uses the device's default time zone and builds a new formatter on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate =   new Date(System.currentTimeMillis());//获取当前时间
        String dateString = simpleDateFormat.format(curDate);
        return dateString;
    }

    public int getVersionCode(Context mContext) {
        PackageInfo pi = getPackageInfo(mContext);
        // If the package lookup fails, pi is null and reading versionCode throws
        // NullPointerException.
        return pi.versionCode;
    }

    public String getVersionName(Context mContext) {
        String name = getPackageInfo(mContext).versionName;
        Log.v(TAG, "name --- " + name);
        return getPackageInfo(mContext).versionName;
    }

    private static PackageInfo getPackageInfo(Context mContext) {
        PackageInfo pi = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            pi = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Clears any pending message 0 before posting a new one, so repeated calls within three
     * seconds push the single firing later.
     */
    public static void restTime() {
        if (mhandler.hasMessages(0))
            mhandler.removeMessages(0);
        mhandler.sendMessageDelayed(mhandler.obtainMessage(0), 3000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads Tool; message 0
     * only logs.
     */
    static Handler mhandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg.what == 0) {

                Log.e("d-------------- ", " come back");

            }
        }

    };

}
