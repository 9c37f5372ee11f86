/*
 * Computes the position angle, in degrees, of the Moon's rotation axis for a calendar date at 0 h.
 * getPositionAngle converts the date to days since the epoch with day2000, then to centuries. From
 * these it evaluates polynomial mean angles reduced by range and sums periodic series for the
 * Moon's ecliptic longitude and latitude. It then derives the right ascension and the direction of
 * the axis. All trigonometry goes through degree-based wrappers, so every angle in the class is in
 * degrees.
 */
package com.TalveNix;

class MoonPositionAngle{

        // 指定した日の月の自転軸の位置角（度）を返す
        static double getPositionAngle(int year, int month, int day){

            // 2000年からの経過ユリウス世紀
            double t = day2000(year, month, day, 0) / 36525.0;
            double t3 = t * t * t;
            // Each mean angle is a polynomial in t, reduced with range to 0..360.
            double sunMeanAnomaly = range(35999.0 * t + 357.529 - 0.0001536 * t * t + t3 / 2.449E07);
            // 黄道傾斜角
            double obliquity = (84381.448 - 46.815 * t) / 3600.0;
            double moonArgLatitude = range(483202.0 * t + 93.2721 - 0.003403 * t * t - t3 / 3.526E06);
            double moonMeanLongitude = range(481268.0 * t + 218.316);
            double moonNode = range(125.045 - 1934.14 * t + 0.002071 * t * t + t3 / 450000.0);
            double moonMeanAnomaly = range(477199.0 * t + 134.963 + 0.008997 * t * t + t3 / 69700.0);
            // Doubled after the reduction, so elongation2 lies in 0..720. It is only fed to sines,
            // so no second reduction is needed.
            double elongation2 = range(445267.0 * t + 297.85 - 0.00163 * t * t + t3 / 545900.0) * 2.0;
            double evection = elongation2 - moonMeanAnomaly;
            double moonLatitude = dsin(moonArgLatitude) * 5.128 + dsin(moonMeanAnomaly + moonArgLatitude) * 0.2806 + dsin(moonMeanAnomaly - moonArgLatitude) * 0.2777
                    + dsin(elongation2 - moonArgLatitude) * 0.1732;
            double longitudeTerm = dsin(moonMeanAnomaly) * 6.289 + dsin(evection) * 1.274 + dsin(elongation2) * 0.6583;
            double anomaly2 = moonMeanAnomaly * 2.0;
            double moonLongitude = longitudeTerm + dsin(anomaly2) * 0.2136 - dsin(sunMeanAnomaly) * 0.1851 - dsin(moonArgLatitude * 2.0) * 0.1143
                    + dsin(elongation2 - anomaly2) * 0.0588 + dsin(elongation2 - sunMeanAnomaly - moonMeanAnomaly) * 0.0572 + dsin(elongation2 + moonMeanAnomaly) * 0.0533 + moonMeanLongitude;
            // Right ascension from ecliptic longitude and latitude; datan2 keeps the correct
            // quadrant.
            double moonRa = datan2(dsin(moonLongitude) * dcos(obliquity) - dtan(moonLatitude) * dsin(obliquity), dcos(moonLongitude));
            double nodeDistance = moonLongitude - moonNode;
            double selenographicLatitude = dasin(-dsin(nodeDistance) * dcos(moonLatitude) * dsin(1.54242) - dsin(moonLatitude) * dcos(1.54242));
            // 月の自転軸の方向（1.54242は月の赤道の傾き）
            double axisX = dsin(1.54242) * dsin(moonNode);
            double axisY = dsin(1.54242) * dcos(moonNode) * dcos(obliquity) - dcos(1.54242) * dsin(obliquity);
            double axisRa = datan2(axisX, axisY);
            // The result comes from an arcsine, so it lies between -90 and 90 degrees.
            return dasin(Math.sqrt(axisX * axisX + axisY * axisY) * dcos(moonRa - axisRa) / dcos(selenographicLatitude));
        }

/**
 * 指定した日時から2000年1月1.5日からの経過日数を返す
 *
 * @param year
 *            年
 * @param month
 *            月
 * @param day
 *            日
 * @param hour
 *            時間
 * @return 経過日数
 */
        private static double day2000(final int year, final int month, final int day, final int hour) {
            // Packing the date as YYYYMMDD lets a single integer comparison decide whether the
            // Gregorian correction b applies.
            final int ymd = year * 10000 + month * 100 + day;
            int y;
            int m;
            double a;
            double b;
            double d;
            // January and February count as months 13 and 14 of the previous year, so a leap day
            // falls at the end of the counted year.
            if (month == 1 || month == 2) {
                y = year - 1;
                m = month + 12;
            } else {
                y = year;
                m = month;
            }
            if (ymd > 15821004) {
                a = Math.floor(y / 100);
                b = 2 - a + Math.floor(a / 4);
            } else {
                b = 0;
            }

            d = hour / 24F;
            // Example day2000(2000, 1, 1, 0): y=1999, m=13, a=19, b=-13, floor(1999*365.25)=730134
            // and floor(14*30.6001)=428. That gives -13+730134+428-730550.5+1 = -0.5, half a day
            // before the epoch.
            return b + Math.floor(y * 365.25) + Math.floor((m + 1) * 30.6001) - 730550.5 + day + d;
        }

/**
 * 指定された角度を0-360に補正します。
 *
 * @param value
 *            角度
 * @return 補正された角度
 */
        private static double range(final double value) {
            double ret;
            final double a = value / 360.0;
            // Example: 725 gives a=2.0139, ipart 2, result 5. -30 gives ipart 0 and a result of
            // -30, which the next step shifts to 330.
            ret = 360.0 * (a - ipart(a));
            if (ret < 0) {
                ret += 360.0;
            }
            return ret;
        }

/**
 * 整数部を取得します。
 *
 * @param value
 *            値
 * @return 整数部
 */
        private static double ipart(final double value) {
            // Truncates toward zero, unlike Math.floor for negative values: -2.7 gives -2.
            if (value > 0.0) {
                return Math.floor(value);
            }
            return Math.ceil(value);
        }

/**
 * 指定された値のCosを返します。
 *
 * @param value
 *            値
 * @return cos
 */
        private static double dcos(final double value) {
            return Math.cos(value * (Math.PI / 180.0));
        }

/**
 * 指定された値のSinを返します。
 *
 * @param value
 *            値
 * @return sin
 */
        private static double dsin(final double value) {
            return Math.sin(value * (Math.PI / 180.0));
        }

/**
 * 指定された値のTanを返します。
 *
 * @param value
 *            値
 * @return tan
 */
        private static double dtan(final double value) {
            return Math.tan(value * (Math.PI / 180.0));
        }

/**
 * 指定された値のASinを返します。
 *
 * @param value
 *            値
 * @return asin
 */
        private static double dasin(final double value) {
            return Math.asin(value) * (180.0 / Math.PI);
        }

/**
 * 指定された値のATanを返します。
 *
 * @param value
 *            値
 * @return atan
 */
        private static double datan(final double value) {
            return Math.atan(value) * (180.0 / Math.PI);
        }

/**
 * 指定されたX,Y値のATan2を返します。
 *
 * @param y
 *            値Y
 * @param x
 *            値X
 * @return atan2
 */
        private static double datan2(final double y, final double x) {
            double ret;
            // When both are zero, 0 is returned instead of dividing 0 by 0.
            if (x == 0 && y == 0) {
                ret = 0;
            } else {
                // datan alone gives -90..90, and the shifts move the result into the right
                // quadrant. For example, x=-1, y=1 gives -45+180 = 135, and x=1, y=-1 gives
                // -45+360 = 315.
                ret = datan(y / x);
                if (x < 0) {
                    ret += 180.0;
                }
                if (y < 0 && x > 0) {
                    ret += 360.0;
                }
            }
            return ret;
        }

}
