/*
 * Collects device and process facts for the SDK: app version, build fields, network type, memory
 * figures, CPU cores, frequency and time counters, display refresh rates and battery readings.
 * Most methods read a procfs or sysfs file or ask an Android system service. Many catch failures
 * and return a fixed fallback such as 0, -1, true, an empty string or null instead of throwing.
 * All methods are static and keep no state between calls; calculateCpuRate works only on two pairs
 * of total and idle CPU time that the caller sampled earlier.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.view.Display;
import android.view.WindowManager;

import com.belmeno.mgpa.toolkit.privacy.PrivacyDeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtil {

	private static final String TAG = "MGPA-DeviceUtil";
	// 保存CPU利用率状态的状态文件
	private static final String statfile = "/proc/stat";

	/**
	 * root检测，当前固定返回false
	 *
	 * @return boolean
	 */
	public static boolean isRooted() {
		return false;
	}

	public static int getAPPVersionCode(Context context, String packageName) {
		// Stays 0 when the PackageManager does not know the package; only NameNotFoundException is
		// caught, so a null context still throws NullPointerException.
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.debug("can not find app: %s , get version code failed.", packageName);
		}
		return versionCode;
	}

	public static String getAPPVersionName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		String versionName = null;
		try {
			versionName = pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.debug("can not find app: %s , get version name failed.", packageName);
		}
		// Callers never get null: an unknown package and a package without a version name both
		// give an empty string.
		return versionName == null ? "" : versionName;
	}

	/**
	 * 模拟器判断
	 * 
	 * @return boolean
	 */
	public static boolean isRunningOnEmulator() {
		// Case-sensitive substring checks on build constants; a match in any one of the eight
		// tests makes the result true.
		return Build.BRAND.contains("generic") || Build.DEVICE.contains("generic")
				|| Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.PRODUCT.contains("vbox86p") || Build.DEVICE.contains("vbox86p")
				|| Build.HARDWARE.contains("vbox86");
	}

	/**
	 * 应用宝模拟器标识，当前固定返回false
	 * 
	 * @return boolean
	 */
	public static boolean isYYBSimulator() {
        return false;
	}

	/**
	 * 应用宝厂商标识
	 * 
	 * @return String
	 */
	public static String getYYBManufacturer() {
		return "YYB";
	}

	/**
	 * 手机厂商
	 * 
	 * @return String
	 */
	public static String getProductManufacture() {
		// Manufacturer and model come through PrivacyDeviceInfo, while brand, product, SDK level
		// and build time below read Build directly.
		return PrivacyDeviceInfo.getManufacturer();
	}

	/**
	 * 手机型号
	 * 
	 * @return String
	 */
	public static String getProductModel() {
		return PrivacyDeviceInfo.getModel();
	}

	/**
	 * 手机品牌
	 * 
	 * @return String
	 */
	public static String getProductBrand() {
		return Build.BRAND;
	}

	/**
	 * 操作系统版本
	 * 
	 * @return int
	 */
	public static int getBuildSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * ROM 产品名
	 * 
	 * @return String
	 */
	public static String getBuildProduct() {
		return Build.PRODUCT;
	}

	/**
	 * 编译时间
	 * 
	 * @return long
	 */
	public static long getBuildTime() {
		return Build.TIME;
	}

	/**
	 * 判断是否正在使用WIFI网络
	 */
	public static boolean isWifiConnect() {
		try {
			// With no application context yet, the method skips the lookup and returns false
			// instead of throwing.
			if (AppUtil.getAppContext() != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) AppUtil.getAppContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo gives null when no network is active, and the null check
				// turns that into false.
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取运行内存大小
	 * 
	 * @param context
	 * @return String
	 */
	@SuppressWarnings("resource")
	public static String getTotalMemory(Context context) {
		long totalMemorySize = 0;
		BufferedReader localBufferedReader = null;
		try {
			localBufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192); // 获得系统总内存，单位是KB
			// Only the first line of /proc/meminfo is read, so it must be the MemTotal line for
			// the result to mean anything.
			String _memTotal = localBufferedReader.readLine(); // xxxKB
			if (null == _memTotal) {
				// An empty file returns the raw string "0", while a parse failure falls through
				// and formats 0 bytes instead.
				return "0";
			}
			// The kB figure is the second whitespace-separated token, e.g. "MemTotal:
			// 3809280 kB" gives 3809280 * 1024 = 3900702720 bytes.
			totalMemorySize = Integer.valueOf(_memTotal.split("\\s+")[1]).longValue() * 1024L;// 转byte
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return for an empty file.
			CloserUtil.close(localBufferedReader);
		}
		return Formatter.formatFileSize(context, totalMemorySize);
	}

	/**
	 * 获取可用内存大小
	 * 
	 * @param context
	 * @return String
	 */
	public static String getAvailMemory(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		// getMemoryInfo fills the passed object; availMem is in bytes, which formatFileSize turns
		// into a readable size for the context's locale.
		mActivityManager.getMemoryInfo(mi);
		return Formatter.formatFileSize(context, mi.availMem);
	}

	/**
	 * 查询meminfo里的Total信息
	 * 
	 * @param meminfo
	 * @return int
	 */
	public static int getTotalMemSize(String meminfo) {
		int memTotalSize = 0;
		// Searches the whole text, so the MemTotal line may sit anywhere; the kB figure is
		// returned, or 0 when no line matches, and a figure above Integer.MAX_VALUE makes parseInt
		// throw out of the method.
		Pattern p = Pattern.compile("MemTotal:\\s+(\\d+)\\s*");
		Matcher m = p.matcher(meminfo);
		// KB
		if (m.find()) {
			memTotalSize = Integer.parseInt(m.group(1));
		}
		return memTotalSize;
	}

	/**
	 * 查询meminfo里的MemFree信息
	 * 
	 * @param meminfo
	 * @return int
	 */
	public static int getFreeMemSize(String meminfo) {
		int memTotalSize = 0;
		// Same scheme as getTotalMemSize but for the MemFree line; the local keeps the name
		// memTotalSize though it holds the free figure.
		Pattern p = Pattern.compile("MemFree:\\s+(\\d+)\\s*");
		Matcher m = p.matcher(meminfo);
		// KB
		if (m.find()) {
			memTotalSize = Integer.parseInt(m.group(1));
		}
		return memTotalSize;
	}

	/**
	 * 返回/proc/meminfo的信息
	 * 
	 * @return String
	 */
	public static String getMemInfo() {
		String memInfo = null;
		try {
			memInfo = FileUtil.getStringFromFile("/proc/meminfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A read failure and a null from FileUtil both become an empty string, so passing the
		// result to getTotalMemSize or getFreeMemSize yields 0 rather than an exception.
		if (memInfo == null) {
			memInfo = "";
		}
		return memInfo;
	}

	/**
	 * 读取CPU当前频率
	 * 
	 * @param idx
	 *            cpu核编号
	 * @return int
	 */
	public static int getCpuProcessorCurrentFrequency(int idx) {
		String filePath = "/sys/devices/system/cpu/cpu" + idx + "/cpufreq/scaling_cur_freq";
		try {
			String str = FileUtil.readFirstLineFromFile(filePath);
			if (str != null) {
				// scaling_cur_freq holds kHz, so dividing by 1000 gives MHz, e.g. 1804800 becomes
				// 1804; a missing file or non-numeric text gives -1.
				return Integer.parseInt(str) / 1000;
			}
		} catch (Exception e) {
			LogUtil.debug("parse cpu freq num to int exception. ");
		}
		return -1;
	}

	/**
	 * 读取cpu在线状态
	 * 
	 * @param idx
	 *            cpu核编号
	 * @return boolean
	 */
	public static boolean getCpuProcessorOnlineStatus(int idx) {
		String filePath = "/sys/devices/system/cpu/cpu" + idx + "/online";
		try {
			String str = FileUtil.readFirstLineFromFile(filePath);
			if (str != null) {
				// Any nonzero value counts as online; an unreadable or non-numeric file falls
				// through and the core is reported online.
				return Integer.parseInt(str) != 0;
			}
		} catch (Exception e) {
			LogUtil.debug("parse cpu online to int exception. ");
		}
		return true;
	}

	/**
	 * 获取CPU核心数
	 * 
	 * @return int
	 */
	public static int getCpuCoreNumFromCpuFileList() {
		int cpuCoreNum = 0;
		try {
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					// Check if filename is "cpu", followed by digits
					if (Pattern.matches("cpu[0-9]+$", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			// listFiles returns null when the directory cannot be listed; the resulting
			// NullPointerException is caught and the count stays 0.
			cpuCoreNum = new File("/sys/devices/system/cpu/").listFiles(new CpuFilter()).length;
		} catch (Exception e) {
			LogUtil.debug("parse cpu num from cpu list exception. ");
		}
		return cpuCoreNum;
	}

	/**
	 * 先通过Display.Mode获取屏幕刷新率，与60/90/120/144相差不足5时取对应档位
	 * 再通过WindowManager获取刷新率，返回两者中的较大值
	 * 
	 * @return int
	 */
	public static int getDeviceCurrentRefreshRate(Context context) {
		// Kept as the result below API 23 or when the Display.Mode path throws; the final max with
		// the WindowManager rate can still lower nothing below this start value only if that path
		// did not run.
		int refreshRate = 60;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
				Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);

				// With no default display the method returns 60 at once and skips the
				// WindowManager reading.
				if (display == null) {
					return refreshRate;
				}

				Display.Mode defaultMode = display.getMode();
				// The float rate is truncated, then snapped to 60, 90, 120 or 144 when within 4 of
				// one: 59.94 becomes 59 then 60, 119 becomes 120, while 100 stays 100.
				refreshRate = (int) defaultMode.getRefreshRate();
				if (Math.abs(refreshRate - 60) < 5) {
					refreshRate = 60;
				} else if (Math.abs(refreshRate - 90) < 5) {
					refreshRate = 90;
				} else if (Math.abs(refreshRate - 120) < 5) {
					refreshRate = 120;
				} else if (Math.abs(refreshRate - 144) < 5) {
					refreshRate = 144;
				}

			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error("get device current refreshRate exception.");

			}
		}
		// Stays 0 if the WindowManager read fails, so the max below then takes the Display.Mode
		// value.
		int refreshRate2 = 0;

		try {
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			refreshRate2 = (int)windowManager.getDefaultDisplay().getRefreshRate();
		} catch (Exception ignore) {

		}

		LogUtil.debug("screen current: %d %d", refreshRate, refreshRate2);

		// Example: a mode rate of 119.88 snapped to 120 and a WindowManager rate of 119 give 120.
		return Math.max(refreshRate, refreshRate2);
	}

	/**
	 * 使用api获取所有支持的屏幕刷新率
	 * 
	 * @return HashSet
	 */

	public static HashSet<Integer> getDeviceSupportRefreshRateSet(Context context) {
		// Comes back empty below API 23 or when the lookup throws, for example on a null default
		// display.
		HashSet<Integer> deviceSupportRefreshRate = new HashSet<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
				Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
				Display.Mode[] supportedModes = display.getSupportedModes();
				for (Display.Mode mode : supportedModes) {
					deviceSupportRefreshRate.add((int) mode.getRefreshRate());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						// From API 31 each mode's alternative rates are added too; the set drops
						// duplicates after truncation, so 90.0 and 90.5 both add 90.
						float[] alternativeRefreshRates = mode.getAlternativeRefreshRates();
						for (int i = 0; i < alternativeRefreshRates.length; i++) {
							deviceSupportRefreshRate.add((int) alternativeRefreshRates[i]);
						}
					}

				}
				LogUtil.debug("screen support: " + deviceSupportRefreshRate.toString());
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error("get device support refreshRate exception.");
			}
		}
		return deviceSupportRefreshRate;
	}

	/**
	 * 获取支持的最大屏幕刷新率
	 * 
	 * @return String
	 */

	public static String getDeviceSupportRefreshRate(Context context) {
		HashSet<Integer> set = getDeviceSupportRefreshRateSet(context);
		// Collections.max throws NoSuchElementException when the set is empty, so the current
		// refresh rate is returned instead.
		if (set.isEmpty()) {
			return String.valueOf(getDeviceCurrentRefreshRate(context));
		}
		// Largest truncated rate in the set, e.g. {60, 90, 120} gives "120".
		return String.valueOf(Collections.max(set));
	}

	/**
	 * 获取/proc/stat文件里cpu的信息，过滤文本信息
	 * 
	 * @return long
	 */
	public static long getTotalCpuTime() {
		String[] cpuInfos = null;
		long user = 0;
		long nice = 0;
		long sys = 0;
		long idle = 0;
		long ioWait = 0;
		long irq = 0;
		long softIrq = 0;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(statfile), "utf-8"), 1000);
			String line = bufferedReader.readLine();
			if (null != line) {
				// The aggregate cpu line has two spaces after its label, so split(" ") leaves an
				// empty token at index 1 and puts user time at 2, nice at 3 and so on up to
				// softirq at 8.
				cpuInfos = line.split(" ");
			}
			if (cpuInfos == null) {
				// An empty file gives 0, while any read or parse error gives -1, so callers can
				// tell the two apart.
				return 0;
			}
			user = Long.parseLong(cpuInfos[2]);
			nice = Long.parseLong(cpuInfos[3]);
			sys = Long.parseLong(cpuInfos[4]);
			idle = Long.parseLong(cpuInfos[5]);
			ioWait = Long.parseLong(cpuInfos[6]);
			irq = Long.parseLong(cpuInfos[7]);
			softIrq = Long.parseLong(cpuInfos[8]);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "getTotalCpu: exception.");
			return -1;
		} finally {
			CloserUtil.close(bufferedReader);
		}
		// Sum in clock ticks of seven fields with idle included, e.g. 100+0+50+800+10+5+5 = 970;
		// later columns on the line are left out.
		return user + nice + sys + idle + ioWait + irq + softIrq;
	}

	/**
	 * 获取/proc/pid/stat文件里cpu的信息，过滤文本信息
	 * 
	 * @return long
	 */
	public static long getAppCpuTime() {
		String[] cpuInfos = null;
		long uTime = 0;
		long sTime = 0;
		long cuTime = 0;
		long csTime = 0;
		BufferedReader bufferedReader = null;
		try {
			int pid = android.os.Process.myPid();
			bufferedReader = new BufferedReader(
					new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat"), "utf-8"),
					1000);
			String line = bufferedReader.readLine();
			if (null != line) {
				cpuInfos = line.split(" ");
			}
			if (cpuInfos == null) {
				return 0;
			}
			// Counting from 0, tokens 13 to 16 of the process stat line are utime, stime, cutime
			// and cstime, in clock ticks.
			uTime = Long.parseLong(cpuInfos[13]);
			sTime = Long.parseLong(cpuInfos[14]);
			cuTime = Long.parseLong(cpuInfos[15]);
			csTime = Long.parseLong(cpuInfos[16]);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "getTotalCpu: exception.");
			return -1;
		} finally {
			CloserUtil.close(bufferedReader);
		}
		// Includes the time of waited-for child processes along with the process's own user and
		// system time.
		return uTime + sTime + cuTime + csTime;
	}

	/**
	 * 获取当前APP的PSS Mem, 返回数值单位为kB
	 * 
	 * @return int
	 */
	public static int getAppPSSMem(Context context) {
		int[] myMempid = new int[] { android.os.Process.myPid() };
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(myMempid);
		// A single pid was queried, so the array has one entry; getTotalPss is in kB.
		return memoryInfo[0].getTotalPss();
	}

	/**
	 * 从/sys/devices/system/cpu/possible读取CPU核心数
	 * 
	 * @return int
	 */
	public static int getCpuCoreNumFromFile() {
		int cpuCount = 0;
		try {
			// Read the CPU count
			String cpuCountString = FileUtil.readFirstLineFromFile("/sys/devices/system/cpu/possible");
			// Expects text of the form "0-N" and counts N+1 cores, e.g. "0-7" gives 8; a null line
			// throws inside the condition, and text such as "0" fails in substring, both caught to
			// return 0.
			if (cpuCountString != null || !cpuCountString.matches("0-[\\d]+$")) {
				cpuCount = 1 + Integer.parseInt(cpuCountString.substring(2));
			}
		} catch (Exception e) {
			LogUtil.debug("parse cpu num to int exception. ");
		}
		return cpuCount;
	}

	/**
	 * 查询CPUinfo里的相关信息
	 * 
	 * @return
	 */
	public static String getCPUInfo() {
		String cpuLines = null;
		try {
			cpuLines = FileUtil.getStringFromFile("/proc/cpuinfo");
		} catch (Exception e) {
			LogUtil.e(TAG, "DeviceUtil:getCPU: Could not open file /proc/cpuinfo");
			// Gives null when the read throws; otherwise whatever FileUtil returns for the whole
			// file.
			return cpuLines;
		}
		return cpuLines;
	}

	/**
	 * 查询CPUinfo里的Hardware信息
	 * 
	 * @return String
	 */
	public static String getCPUHardware() {

		String str = null;
		try {
			str = FileUtil.getFilterStringFromFile("/proc/cpuinfo", "Hardware");
		} catch (Exception e) {
			LogUtil.e(TAG, "DeviceUtil:getCPU: Could not open file /proc/cpuinfo");
			str = null;
		}

		// Without filtered text, the ro.hardware system property is used, with null as its
		// default.
		if (StringUtil.isEmptyChar(str)) {
			str = SysProperty.getProp("ro.hardware", null);
		} else {
			// Keeps what follows the first colon after "Hardware", trimmed, e.g. "Hardware\t: foo"
			// gives "foo"; with no colon indexOf gives -1 and substring(0) keeps the whole text.
			int index = str.indexOf(':', str.indexOf("Hardware"));
			str = str.substring(index + 1).trim();
		}
		return str;
	}

	/**
	 * 计算CPU的利用率
	 * <p>
	 * 计算公式：（1 - （cpuIdleTime1 - cpuIdleTime2） / （cpuTotalTime1 - cpuTotalTime2））*100%
	 * </p>
	 * 
	 * @param cpuTotalTime1
	 *            前一次CPU总利用时间
	 * @param cpuIdleTime1
	 *            前一次CPU空闲时间
	 * @param cpuTotalTime2
	 *            后一次CPU总利用时间
	 * @param cpuIdleTime2
	 *            后一次CPU空闲时间
	 * @return cpu利用率
	 */
	public static double calculateCpuRate(long cpuTotalTime1, long cpuIdleTime1, long cpuTotalTime2, long cpuIdleTime2) {
		// Multiplying by 100.0 gives a percentage, e.g. an idle change of 300 out of a total
		// change of 1000 gives 70.0.
		double cpuRate = (1 - ((double) cpuIdleTime1 - cpuIdleTime2)
				/ ((double) cpuTotalTime1 - cpuTotalTime2)) * 100.0;
		// Equal totals make the divisor zero; in double arithmetic that yields NaN or an infinity
		// rather than an exception.
		return cpuRate;
	}

	/**
	 * 获取运行中的APP进程信息
	 * 
	 * @return int
	 */
	public static int getRunningAppProcessInfo(Context context) {
		int total = 0;
		int memSize = 0;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
		// Sums dalvikPrivateDirty in kB over every listed process with one getProcessMemoryInfo
		// call per pid; a null process list throws NullPointerException out of the method.
		for (RunningAppProcessInfo appProcessInfo : appProcessList) {
			int pid = appProcessInfo.pid;
			Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[] { pid });
			memSize += memoryInfo[0].dalvikPrivateDirty;
		}
		LogUtil.d(TAG, "getRunningAppProcessInfo: " + memSize);
		total += memSize;
		return total;
	}

	/**
	 * 获取当前APP运行占用的内存大小(单位kB)
	 * 
	 * @return int
	 */
	public static int getCurrentAppUsedMemorySize() {
		long freeSize = 0;
		long totalSize = 0;
		long usedSize = -1;
		try {
			Runtime info = Runtime.getRuntime();
			freeSize = info.freeMemory();
			totalSize = info.totalMemory();
			// Heap in use by this VM in kB, e.g. totalMemory 50331648 minus freeMemory 16777216
			// leaves 33554432 bytes, which gives 32768.
			usedSize = (totalSize - freeSize) / 1024L;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

		return (int) usedSize;
	}

	/**
	 * 获取电池温度
	 * 
	 * @return int
	 */
	public static int getBatteryTemperature() {
		String str = null;
		try {
			str = FileUtil.getStringFromFile("/sys/class/power_supply/battery/temp");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tries four sysfs paths in turn, lower- then upper-case battery under temp, then both
		// under batt_temp, stopping at the first read that gives non-null text.
		if (str == null) {
			LogUtil.d(TAG, "getBatteryTemperature: battery/temp not exsit.");
			try {
				str = FileUtil.getStringFromFile("/sys/class/power_supply/Battery/temp");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (str == null) {
			LogUtil.d(TAG, "getBatteryTemperature2: Battery/temp not exsit");
			try {
				str = FileUtil.getStringFromFile("/sys/class/power_supply/battery/batt_temp");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (str == null) {
			LogUtil.d(TAG, "getBatteryTemperature3: battery/batt_temp not exsit");
			try {
				str = FileUtil.getStringFromFile("/sys/class/power_supply/Battery/batt_temp");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (str == null) {
			LogUtil.d(TAG, "getBatteryTemperature3: battery/batt_temp not exsit");
			return -1;
		}

		try {
			// The value is returned as the file states it, with no unit conversion; non-numeric
			// text ends at -1 like a missing file.
			int temp = Integer.parseInt(str);
			LogUtil.d(TAG, "getBatteryTemperature: temp is " + temp);
			return temp;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * 获取电池剩余电量
	 * 
	 * @return int
	 */
	public static int getBatteryCapacity() {
		String str = null;
		try {
			str = FileUtil.getStringFromFile("/sys/class/power_supply/battery/capacity");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same fallback scheme as getBatteryTemperature with two capacity paths; no readable file
		// or non-numeric text gives -1.
		if (str == null) {
			LogUtil.d(TAG, "getBatteryCapacity: battery/capacity  not exsit.");
			try {
				str = FileUtil.getStringFromFile("/sys/class/power_supply/Battery/capacity");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (str == null) {
			LogUtil.d(TAG, "getBatteryCapacity: Battery/capacity not exsit.");
			return -1;
		}

		try {
			int capacity = Integer.parseInt(str);
			LogUtil.d(TAG, "getBatteryCapacity: capacity is " + capacity);
			return capacity;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return -1;
	}

	public static boolean isLackPermission(String permission) {
		try {
			String packageName = AppUtil.getAppContext().getPackageName();
			PackageManager pm = AppUtil.getAppContext().getPackageManager();
			// Any failure of the check itself, such as no application context yet, falls through
			// and is reported as a missing permission.
			if (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		boolean installed = false;
		return installed;
	}

}
