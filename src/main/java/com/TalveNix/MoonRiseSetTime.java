/*
 * Computes local clock times of moonrise, moonset and lunar transit for one date and place,
 * returned as "HH:MM" strings or "--:--". getMoonRiseSetTime turns the date into a modified Julian
 * date shifted by the device time-zone offset and derives sidereal-time bounds for that day. It
 * then calls CalcMoonPos again and again, feeding each result back in as the next time estimate.
 * CalcMoonPos builds the moon's ecliptic position from CalcLambda, CalcBeta and CalcEpsilon, turns
 * it into rise, transit and set times, and hands these back only through static fields. Those
 * fields and the day-shift counters are shared, so each result must be read before the next call
 * overwrites it.
 */
package com.TalveNix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;

class MoonRiseSetTime {

    private static double PI = 3.14159265358979;
    private static double RAD = 180.0 / PI;  //  Radian in degrees
    private static double DEG = 1.0/RAD;     //  pi/180 , Conversion from degrees to radians

    /**
     * dt0 and dt0n are the sidereal time, in turns, at the start of the requested local day and of
     * the next day; CalcMoonPos modes 1 to 3 shift candidate times by a whole turn to keep them
     * between the two.
     */
    private static double dt0, dt0n;
    /**
     * Outputs of the latest CalcMoonPos call: rise (M_O), transit (M_S) and set (M_I), each a
     * modified Julian date in UT once that call returns.
     */
    private static double M_S, M_I, M_O;
    /**
     * Count whole-day shifts for rise (1) and set (3); once a time has been moved one way it is
     * not moved the other way, which stops an estimate flipping between days.
     */
    private static int add_cnt1, add_cnt3, sub_cnt1, sub_cnt3;

    /**
     * Returns {rise, set, transit}, with month 1-based (Calendar gets month - 1). UT is turned
     * into clock time with the device default time zone only; geo_lng affects the sidereal time
     * but not that offset.
     */
    static String[] getMoonRiseSetTime(Context context, int year, int month, int date, double geo_lat, double geo_lng) {

        int    gmtDiff, dst;
        double gmtDiffDec, offset;
        double di0, h_tmp, m_tmp;
        double tcs, tcs1, tcs2;
        String hText, mText;

        String[] str = new String[3];

        TimeZone tz = TimeZone.getDefault();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // DST is applied unless the stored preference holds something other than "1"; a missing
        // key counts as "1".
        String useDst = sp.getString("prefkey_dst", "1");

        if (useDst != null && useDst .equals("1")) {
            Calendar c = Calendar.getInstance();
            // DST is sampled at 02:00 local time on the requested date, so that single instant
            // decides the whole day.
            c.set(year, month - 1, date, 2, 0);
            dst = tz.inDaylightTime(c.getTime()) ? 1 : 0;
        } else {
            dst = 0;
        }

        // Whole minutes, so UTC+5:30 gives 5.5 hours below. getRawOffset excludes DST, which is
        // added below as one hour.
        gmtDiff = tz.getRawOffset() / (1000 * 60);

        gmtDiffDec = gmtDiff / 60.0;
        if (dst == 1) {
            gmtDiffDec += 1.0;
        }

        // Offset in days; for UTC+9 it is 9 / 24 = 0.375, and tcs becomes the UT instant of local
        // midnight as a modified Julian date.
        offset = gmtDiffDec / 24.0;
        tcs = Calcmjd(year, month, date) - offset;

        double M_lng, M_St, M_GCR;

        M_lng = geo_lng / 360.0;

        M_St = 0.671262 + M_lng;
        M_GCR = 1.002737909;

        // M_St + (t - 40000) * M_GCR maps a modified Julian date t to sidereal turns; CalcMoonPos
        // inverts the same formula when it returns its times.
        dt0 = M_St + (tcs - 40000.0) * M_GCR; //年月日から恒星時を求める

        // date + 1 may pass the end of the month; Calcmjd adds the day linearly, so January 32
        // gives the same value as February 1.
        double tcs_tmp = Calcmjd(year, month, date + 1) - offset;
        dt0n = (M_GCR * ( tcs_tmp - 40000.0 )) + M_St ;

        // Local noon of the requested day, as a UT modified Julian date.
        di0 = Calcmjd(year, month, date) + 0.5 - offset;

        // Must be reset before the first mode 1 or mode 3 call, or shifts counted for an earlier
        // date would block shifts for this one.
        add_cnt1 = sub_cnt1 = add_cnt3 = sub_cnt3 = 0;

        //正午の月位置を求める
        CalcMoonPos(1, di0, M_St + (di0 - 40000.0) * M_GCR, geo_lat, geo_lng);
        // The mode 1 call above, made at noon, already counts any day shift it makes; this mode 0
        // call at the resulting transit estimate shifts nothing, and its three outputs become the
        // starting guesses.
        CalcMoonPos(0, M_S, M_St + (M_S - 40000.0) * M_GCR, geo_lat, geo_lng);

        //月の出,中天,月の入の初期値
        tcs1 = M_O;
        tcs2 = M_I;
        double tcsaFirst = M_S;
        // Each event is refined by evaluating the moon's position at the current estimate and
        // taking the new estimate; two passes are made, then the change between the last two is
        // tested.
        CalcMoonPos(1, tcs1, M_St + (tcs1 - 40000.0) * M_GCR, geo_lat, geo_lng); //１回目の月の出,中天,月の入を求める
        tcs1 = M_O;
        CalcMoonPos(1, tcs1, M_St + (tcs1 - 40000.0) * M_GCR, geo_lat, geo_lng);

        //0.7日以上月の出が変化する時は無し
        double Moon_rise = Math.abs(M_O - tcs1);
        tcs1 = M_O;
        // A jump of more than 0.7 day marks no rise, stored as -1, which later fails both the >
        // 0.0 test and the range test. If the acos in CalcMoonPos got an argument outside [-1, 1],
        // M_O is NaN; comparisons with NaN are false, so it is not set to -1 but still fails the
        // range test and prints "--:--".
        if(0.7 < Moon_rise) {
            tcs1 = -1;
        }

        CalcMoonPos(3, tcs2, M_St + (tcs2 - 40000.0) * M_GCR, geo_lat, geo_lng); //月の入を求める
        tcs2 = M_I;
        CalcMoonPos(3, tcs2, M_St + (tcs2 - 40000.0) * M_GCR, geo_lat, geo_lng);

        //0.7日以上月の入が変化する時は無し
        double Moon_set = Math.abs(M_I - tcs2);
        tcs2 = M_I;
        if(0.7 < Moon_set) {
            tcs2 = -1;
        }

        // The transit refinement starts again from the mode 0 guess, not from a rise or set
        // result.
        double tcsa = tcsaFirst;

        CalcMoonPos(2, tcsa, M_St + ((tcsa - 40000.0) * M_GCR), geo_lat, geo_lng);  //中天を求める
        tcsa = M_S;
        CalcMoonPos(2, tcsa, M_St + ((tcsa - 40000.0) * M_GCR), geo_lat, geo_lng);

        //0.7日以上月の中天が変化する時は無し
        double Moon_ins = Math.abs(M_S - tcsa);
        tcsa = M_S;
        if(0.7 < Moon_ins) {
            tcsa = -1;
        }

        // A third pass is made only for a rise or set still accepted; the transit gets two passes.
        if(tcs1 > 0.0){
            CalcMoonPos(1, tcs1, M_St + ((tcs1 - 40000.0) * M_GCR), geo_lat, geo_lng);//２回目の月の出を求める
            tcs1 = M_O;
        }

        if(tcs2 > 0.0){
            CalcMoonPos(3, tcs2, M_St + ((tcs2 - 40000.0) * M_GCR), geo_lat, geo_lng);//２回目の月の入を求める
            tcs2 = M_I;
        }

        // Converts UT to local clock time: the fractional day plus the offset, wrapped once if it
        // reaches 1. A negative offset can leave it below zero, which the h < 0 step repairs.
        double datfmt_tm = tcs1 - Math.floor(tcs1) + offset;

        if(datfmt_tm >= 1.0)
            datfmt_tm -= 1.0;

        // The rise is printed only if it falls in [tcs, tcs + 1), the local day expressed in UT.
        if((tcs1 >= tcs) && (tcs1 < tcs + 1.0)) {

            double tcs_m = datfmt_tm * 24.0;

            double h_int = Math.floor(tcs_m);
            double m_int = tcs_m - h_int;

            long h = (long) h_int;
            // Rounding can give 60 minutes, which is carried into the hour; 23:59.6 would become
            // 24:00, so it is clamped to 23:59 instead.
            long m = Math.round(m_int * 60.0);
            if (m == 60) {
                h++;
                m = 0;
                if (h == 24) {
                    h = 23;
                    m = 59;
                }
            }

            // Example: offset -5/24 and a UT fraction of 0.1 give -0.1083 day, tcs_m = -2.6, h =
            // -3, m = round(0.4 * 60) = 24, then h + 24 = 21, giving "21:24", which is 02:24 UT
            // minus five hours.
            if (h < 0) {
                h += 24;
            }

            if (h < 10) {
                hText = "0" + h;
            } else {
                hText = String.valueOf(h);
            }

            if (m < 10) {
                mText = "0" + m;
            } else {
                mText = String.valueOf(m);
            }

            str[0] = hText + ":" + mText;
        } else {
            str[0] = "--:--";
        }

        // Same conversion, range test and formatting as for the rise, written to str[1].
        datfmt_tm = tcs2 - Math.floor(tcs2) + offset;

        if(datfmt_tm >= 1.0)
            datfmt_tm -= 1.0;

        if((tcs2 >= tcs) && (tcs2 < tcs + 1.0)) {

            double tcs_m = datfmt_tm * 24.0;

            double h_int = Math.floor(tcs_m);
            double m_int = tcs_m - h_int;

            long h = (long) h_int;
            long m = Math.round(m_int * 60.0);
            if (m == 60) {
                h++;
                m = 0;
                if (h == 24) {
                    h = 23;
                    m = 59;
                }
            }

            if (h < 0) {
                h += 24;
            }

            if (h < 10) {
                hText = "0" + h;
            } else {
                hText = String.valueOf(h);
            }

            if (m < 10) {
                mText = "0" + m;
            } else {
                mText = String.valueOf(m);
            }

            str[1] = hText + ":" + mText;
        } else {
            str[1] = "--:--";
        }

        // tcsa < 0 means the transit jumped more than 0.7 day, so the unrefined mode 0 guess is
        // formatted instead, under the same range test.
        if(tcsa < 0.0){
            //中天が定まらない時は初期値を使う
            if ((tcsaFirst >= tcs) && (tcsaFirst < tcs + 1.0)) {

                double tmp = tcsaFirst - Math.floor(tcsaFirst) + offset;

                if(tmp >= 1.0)
                    tmp -= 1.0;

                h_tmp = Math.floor(tmp * 24.0);
                m_tmp  = Math.round((tmp * 24.0 - h_tmp) * 60.0);//端数処理
                if(m_tmp == 60.0){
                    if((h_tmp + 1.0) == 24){
                        h_tmp = 23;
                        m_tmp = 59;
                    } else {
                        h_tmp++;
                        m_tmp = 0;
                    }
                }

                if(h_tmp < 0.0)
                    h_tmp += 24.0;

                if(h_tmp < 10.0){
                    hText = "0" + (int)h_tmp;
                } else {
                    hText = String.valueOf((int)h_tmp);
                }

                if(m_tmp < 10.0){
                    mText = "0" + (int)m_tmp;
                } else {
                    mText = String.valueOf((int)m_tmp);
                }

                str[2] = hText + ":" + mText;
            } else {
                str[2] = "--:--";
            }
        } else
        {
            double tmp = tcsa - Math.floor(tcsa) + offset;

            if(tmp >= 1.0)
                tmp -= 1.0;

            if((tcsa >= tcs) && (tcsa < tcs + 1.0)){

                h_tmp = Math.floor(tmp * 24.0);
                m_tmp  = Math.round((tmp * 24.0 - h_tmp) * 60.0);//端数処理
                if(m_tmp == 60.0){
                    if((h_tmp + 1.0) == 24){
                        h_tmp = 23;
                        m_tmp = 59;
                    } else {
                        h_tmp++;
                        m_tmp = 0;
                    }
                }

                if(h_tmp < 0.0)
                    h_tmp += 24.0;

                if(h_tmp < 10.0){
                    hText = "0" + (int)h_tmp;
                } else {
                    hText = String.valueOf((int)h_tmp);
                }

                if(m_tmp < 10.0){
                    mText = "0" + (int)m_tmp;
                } else {
                    mText = String.valueOf((int)m_tmp);
                }

                str[2] = hText + ":" + mText;

            } else {
                str[2] = "--:--"; //中天
            }
        }

        return str;
    }

    /**
     * Computes rise, transit and set from the moon's position at MJD tcs and writes them to M_O,
     * M_S and M_I. Mode 1 may shift the rise a day, 2 the transit, 3 the set, and any other value
     * shifts nothing. M_St2 is the sidereal time in turns at tcs; its whole part picks the
     * sidereal day.
     */
    private static void CalcMoonPos(int mode, double tcs, double M_St2, double geo_lat, double geo_lng) {

        double lambda, beta, epsilon;
        double sinh, cosh;
        double d, M, j;

        // 月の出入り時の天頂距離
        double ramda0 = 89.61667;

        lambda = CalcLambda(tcs);
        beta = CalcBeta(tcs);
        epsilon = CalcEpsilon(tcs);

        // sinh is the sine of the declination and cosh the x component of the direction, both from
        // ecliptic lambda and beta with obliquity epsilon, in degrees divided by RAD.
        sinh = Math.cos(beta / RAD) * Math.sin(lambda / RAD) * Math.sin(epsilon / RAD) +
                Math.sin(beta / RAD) * Math.cos(epsilon / RAD);
        cosh = Math.cos(beta / RAD) * Math.cos(lambda / RAD);

        d = Math.asin(sinh);
        //計算の簡略化のため、赤道座標を先に求めている。
        M = Math.atan((Math.cos(beta / RAD) * Math.sin(lambda / RAD) * Math.cos(epsilon / RAD)
                - Math.sin(beta / RAD) * Math.sin(epsilon / RAD)) / cosh);
        // atan returns only (-π/2, π/2); adding π when cosh < 0 picks the correct half-turn, then
        // negative angles are lifted into [0, 2π), so M is the right ascension in radians.
        if((cosh) < 0) M = M + PI;
        if(M < 0) M = M + 2.0 * PI;

        // Hour angle in radians at which the zenith distance equals ramda0, from cos H = cos z /
        // (cos φ cos δ) − tan φ tan δ. If the moon never crosses that circle, the argument leaves
        // [-1, 1] and j is NaN.
        j = Math.acos((Math.cos(DEG * ramda0) / (Math.cos(DEG * geo_lat) * Math.cos(d))) - Math.tan(DEG * geo_lat) * Math.tan(d));
        // Dividing by 2π gives fractions of a sidereal turn: transit at M / 2π, with rise and set
        // j / 2π before and after it.
        M_O = (M - j) / 2 / PI;
        M_S = M / 2 / PI;
        M_I = (M + j) / 2 / PI;

        // The parameter is reused: the position is already computed, so from here tcs holds the
        // whole number of sidereal turns.
        tcs = Math.floor(M_St2);

        if(mode == 1) { //月の出の計算
            // A rise before the day's start is moved one turn later and one after the next day's
            // start one turn earlier, unless the opposite shift has already happened.
            if(tcs + M_O < dt0 && sub_cnt1 == 0) { //1日先に送る 自身　0 add
                tcs = tcs + 1.0;
                add_cnt1++;
            } else if(tcs + M_O > dt0n  && add_cnt1 == 0) { //1日手前に戻す 自身　0 sub
                tcs = tcs - 1.0;
                sub_cnt1++;
            }
        }

        else if(mode == 2) { //ここから中天の計算
            if(tcs + M_S < dt0) { //1日先に送る
                tcs = tcs + 1.0;
            } else if(tcs + M_S > dt0n) { //1日手前に戻す
                tcs = tcs - 1.0;
            }
        }

        else if(mode == 3) {//ここから月の入の計算
            // M + j can exceed 2π, making M_I up to about 1.5; subtracting 1 brings it back into a
            // single turn before the day-bound test.
            if(M_I > 1.0) { //タイムスパンを合わせる
                M_I = M_I - 1.0;
            }

            if(tcs + M_I < dt0 && sub_cnt3 == 0) { //1日先に送る 自身　0 add
                tcs = tcs + 1.0;
                add_cnt3++;
            } else if(tcs + M_I > dt0n  && add_cnt3 == 0) { //1日手前に戻す 自身　0 sub
                tcs = tcs - 1.0;
                sub_cnt3++;
            }
        }

        double hh = geo_lng / 360.0;

        // Inverts the sidereal formula: turns minus the constant and longitude terms, divided by
        // the rate and plus 40000, gives a modified Julian date in UT.
        M_O = ((M_O + tcs - 0.671262 - hh) / 1.002737909 + 40000.0);
        M_S = ((M_S + tcs - 0.671262 - hh) / 1.002737909 + 40000.0);
        M_I = ((M_I + tcs - 0.671262 - hh) / 1.002737909 + 40000.0);

    }

    /**
     * Obliquity of the ecliptic in degrees; T counts Julian centuries of 36525 days from modified
     * Julian date 51544.5.
     */
    private static double CalcEpsilon(double jd) {
        double T;

        T = (jd - 51544.5 + 0.00074074) / 36525;

        return (23.4393 -0.013 * T + 0.0026 * Math.cos((235 + 1934 * T) * DEG));
    }

    /**
     * Moon's ecliptic latitude in degrees as a sum of periodic terms in T, not reduced to any
     * range.
     */
    private static double CalcBeta(double jd) {
        double T;
        double re;

        T = (jd - 51544.5 + 0.00074074) / 36525;

        re =    + 5.1281  * Math.cos((3.273      + 483202.019  * T) * DEG)  + 0.2806 * Math.cos((138.24     + 960400.890  * T) * DEG)
                + 0.2777  * Math.cos((48.31      +   6003.150  * T) * DEG)  + 0.1733 * Math.cos((52.43      + 407332.200  * T) * DEG)
                + 0.0554  * Math.cos((104.0      + 896537.400  * T) * DEG)  + 0.0463 * Math.cos((82.5       +  69866.700  * T) * DEG)
                + 0.0326  * Math.cos((239.0      +1373736.200  * T) * DEG)  + 0.0172 * Math.cos((273.2      +1437599.800  * T) * DEG)
                + 0.0093  * Math.cos((187.0      + 884531.000  * T) * DEG)  + 0.0088 * Math.cos((87.        + 471196.000  * T) * DEG)
                + 0.0082  * Math.cos((55.        + 371333.000  * T) * DEG);

        return re;
    }

    /**
     * Moon's ecliptic longitude in degrees: a mean term growing with T plus periodic corrections.
     */
    private static double CalcLambda(double jd) {
        double T;
        double re;

        T = (jd - 51544.5 + 0.00074074) / 36525;

        re = 218.3166  + 481267.8811 * T - 0.0015 * T * T
                + 6.2888  * Math.cos((44.963     + 477198.868 * T) * DEG)  + 1.274   * Math.cos((10.74      + 413335.35  * T) * DEG)
                + 0.6583  * Math.cos((145.7      + 890534.22  * T) * DEG)  + 0.2136  * Math.cos((179.93     + 954397.74  * T) * DEG)
                + 0.1851  * Math.cos((87.53      +  35999.05  * T) * DEG)  + 0.1144  * Math.cos((276.5      + 966404.   * T) * DEG)
                + 0.0588  * Math.cos((124.2      +  63863.5   * T) * DEG)  + 0.0571  * Math.cos((13.2       + 377336.3   * T) * DEG)
                + 0.0533  * Math.cos((280.7      +1367733.1 * T) * DEG)  + 0.0458  * Math.cos((148.2      + 854535.2   * T) * DEG)
                + 0.0409  * Math.cos((47.4       + 441199.8   * T) * DEG)  + 0.0347  * Math.cos((27.9       + 445267.1   * T) * DEG)
                + 0.0304  * Math.cos((222.5      + 513197.9   * T) * DEG)  + 0.0154  * Math.cos((41.       +  75870.     * T) * DEG)
                + 0.0125  * Math.cos((52.        +1443603.     * T) * DEG)  + 0.0110  * Math.cos((142.       + 489205.     * T) * DEG)
                + 0.0107  * Math.cos((246.       +1303870.     * T) * DEG)  + 0.0100  * Math.cos((315.       +1431597.     * T) * DEG)
                + 0.0085  * Math.cos((111.       + 826671.     * T) * DEG)  + 0.0079  * Math.cos((188.       + 449334.     * T) * DEG)
                + 0.0068  * Math.cos((323.       + 926533.     * T) * DEG)  + 0.0052  * Math.cos((107.       +  31932.     * T) * DEG)
                + 0.0050  * Math.cos((205.       + 481266.     * T) * DEG);

        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, raised here to 330; the
        // result lies in [0, 360).
        re = re % 360.0;

        if(re < 0)
            re = re + 360.0;

        return re;
    }

    /**
     * Modified Julian date at 0h for a Gregorian date; January and February count as months 13 and
     * 14 of the previous year, so the leap day falls at the end. Example: 2000-01-01 becomes
     * 1999/13, giving 730134 + 4 - 19 + 336 + 1 - 678912 = 51544.
     */
    private static double Calcmjd(int year, int month, int day) {
        double d1, d2, d3, d4;

        if (month <= 2){
            year = year - 1;
            month = month + 12;
        }

        d1 = Math.floor(365.25 * year);
        d2 = Math.floor(year / 400.0);
        d3 = -Math.floor(year / 100.0);
        d4 = Math.floor((month - 2.0) * 30.59);

        return( (d1 + d2 + d3 + d4) + day - 678912.0 );
    }
}
