/*
 * Reads device memory figures from ActivityManager, turns byte counts into readable strings
 * rounded to two decimals, and logs diagnostics through NDLog. The device's total memory is read
 * once and kept in a static field, so isUnderLineMemoryDevice reuses it after the first call.
 * sysLowMemory logs the system totals and this process's PSS breakdown, then returns the system's
 * own low-memory flag. Values given in kilobytes, such as the PSS fields, go through
 * getFormatSizeM, which scales them to bytes before formatting.
 */
package com.weltaria.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.weltaria.common.newstatistic.utils.NDLog;

import java.math.BigDecimal;

public class DevicesUtils {
    public static final String TAG = "COM-DevicesUtils";
    /**
     * The first operand is a long, so the whole product 1073741824 is computed in long arithmetic.
     */
    public static final long MEMORY_G = 1024L * 1024 * 1024;
    /**
     * Zero means the total has not been read yet; getTotalMemory uses that as its cache test.
     */
    private static long sTotalMemory;
    private static final long ONE_G_MEMORY_SIZE_DEVICE = MEMORY_G;
    private static final long THREE_G_MEMORY_SIZE_DEVICE = MEMORY_G * 3;

    /**
     * Queried fresh on every call, unlike the cached total, since available memory changes over
     * time.
     */
    public static long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Divides by 1024 at each step and stops at the first unit where the value is at least 1. For
     * example, 1536 gives kiloByte 1.5 and megaByte 0.0015, so the result is "1.50KB". Inputs
     * under 1024 skip rounding, so 512 becomes "512.0Byte".
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + "Byte";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString makes BigDecimal round the printed decimal value
            // rather than the exact binary double.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        // There is no unit above TB, so anything from 1024 GB up is shown in TB, with values past
        // 1024 allowed.
        return new BigDecimal(Double.toString(teraBytes)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }

    /**
     * The argument is in kilobytes. For example, 2048 becomes 2097152 bytes, which formats as
     * "2.00MB".
     */
    public static String getFormatSizeM(double pSize) {
        double size = pSize * 1024;
        return getFormatSize(size);
    }

    /**
     * return total memory of the device, unit is Byte
     */
    public static long getTotalMemory(Context context) {
        // If the system ever reported a total of 0, the cache would never be filled and every call
        // would query again.
        if (0 != sTotalMemory) {
            return sTotalMemory;
        }
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        sTotalMemory = memoryInfo.totalMem;
        return sTotalMemory;
    }

    /**
     * @param warningMemorySize unit:G
     */
    public static boolean isUnderLineMemoryDevice(Context context, int warningMemorySize) {
        // Multiplying the int by the long MEMORY_G promotes it to long, so 3 gives 3221225472
        // without int overflow. The comparison is inclusive, so a device with exactly that much
        // memory counts as under the line.
        long requestMemorySize = warningMemorySize * MEMORY_G;
        long memorySize = DevicesUtils.getTotalMemory(context);
        log("isUnderLineMemoryDevice memorySize:" + memorySize + " requestSize " + requestMemorySize);
        return memorySize <= requestMemorySize;
    }

    private static void log(String log) {
        NDLog.i(TAG, log);
    }


    /**
     * 打印 输出内存
     */
    private static void printDebugMemory(ActivityManager activityManager) {
        // Only this process's pid is passed, so at most one entry is expected. The length check
        // below guards against an empty array.
        Debug.MemoryInfo[] memInfoArray = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        // Summary.Pss规定为：提供给Dalvik和Native的内存页的总量
        if (memInfoArray.length > 0) {
            log("-PSS memoryInfo,totalPss: " + getFormatSizeM(memInfoArray[0].getTotalPss()));
            int dalvikPss = memInfoArray[0].dalvikPss;
            int privateDirty = memInfoArray[0].dalvikPrivateDirty;
            int sharedDirty = memInfoArray[0].dalvikSharedDirty;
            log(" dalvikPss: " + getFormatSizeM(dalvikPss));
            log(" privateDirty: " +  getFormatSizeM(privateDirty));
            log(" sharedDirty: "  +  getFormatSizeM(sharedDirty));
            log("\n");

            // native
            int nativePss = memInfoArray[0].nativePss;
            // Reuses the dirty-page variables from the Dalvik block, so each log line must run
            // before they are overwritten.
            privateDirty = memInfoArray[0].nativePrivateDirty;
            sharedDirty = memInfoArray[0].nativeSharedDirty;
            log(" nativePss: " + getFormatSizeM(nativePss));
            log(" privateDirty: " + getFormatSizeM(privateDirty));
            log(" sharedDirty: " + getFormatSizeM(sharedDirty));

            // other
            int otherPss = memInfoArray[0].otherPss;
            privateDirty = memInfoArray[0].otherPrivateDirty;
            sharedDirty = memInfoArray[0].otherSharedDirty;
            log(" otherPss: "  + getFormatSizeM(otherPss));
            log(" privateDirty: "  + getFormatSizeM(privateDirty));
            log(" sharedDirty: "  + getFormatSizeM(sharedDirty));
        }
    }

    /**
     * 通过查询 查看是否低内存运行
     *
     * @return true 低内存运行 ,否则false
     */
    public static boolean sysLowMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        // 总大小
        log("系统总内存:" + getFormatSize(mi.totalMem));
        // 剩余大小
        log("系统剩余内存:" + getFormatSize(mi.availMem));
        // threshold is the available-memory level at or below which the system reports lowMemory.
        log("系统剩余内存低于 " + getFormatSize(mi.threshold) + " 时视为低内存运行");
        // 是否处于低内存运行
        log("系统是否处于低内存运行：" + mi.lowMemory);

        // Called only for logging; it does not change the returned flag.
        printDebugMemory(am);
        return mi.lowMemory;
    }
}
