package jp.co.dravalor.lib;

public class Util {

	/**
	 * 今から指定ミリ秒後の時刻を返します。
	 * @param millis 何ミリ秒後か
	 * @return その時刻 (System.currentTimeMillis() と同じ形式、AlarmManager.RTC_WAKEUP 用)
	 */
	public static long getAfterTime(long millis) {
		return System.currentTimeMillis() + millis;
	}
}
