/*
 * Counts non-working days in a time span: weekends, nine fixed-date holidays and three movable
 * feasts computed from Easter. getFreeDayCnt steps through the span a day at a time and asks
 * ifFreeDay about each instant. ifFreeDay checks the weekday and the fixed dates, then calls
 * getHoliday for that year's movable dates. getHoliday computes Easter as a day-of-year ordinal
 * and converts offsets from it into calendar dates with getHolidayDate. Nothing is cached, so
 * every checked day recomputes its year's feast table.
 */
package com.talrarex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsFreeDaysHelper {
    
    
    private static final Logger log = LoggerFactory.getLogger(NotificationsFreeDaysHelper.class);
    /**
     * Counts free days at each 24-hour step from startTime while below endTime. It then keeps
     * stepping from endTime itself while that day is free, so free days that push the end later
     * are also counted. Example: Friday 00:00 to Monday 00:00 counts Saturday and Sunday, giving
     * 2, and Monday stops the extension. If endTime fell on a Saturday, the extension would add
     * Saturday and Sunday. With startTime at or after endTime, only the extension runs.
     */
    public static long getFreeDayCnt(long startTime, long endTime) {
        log.debug("**** getFreeDayCnt("+String.valueOf(startTime)+", "+String.valueOf(endTime)+") ****");
        long lCnt = 0;
        long lNewLimitTime = endTime;
        for(long l=startTime; l<endTime; l+=24*60*60*1000)
            if(ifFreeDay(l)) {
                lCnt++; 
            }
        
        while(ifFreeDay(lNewLimitTime)) {
            lNewLimitTime = lNewLimitTime +  24*60*60*1000;
            lCnt++; 
        }
        log.debug("*** getFreeDayCnt: "+String.valueOf(lCnt)+" ***");
        return lCnt;
    }
    
    protected static boolean ifFreeDay(long lTime) {
        
        try {
            // Calendar.getInstance uses the default time zone, so the day an instant falls on
            // depends on the server's configuration.
            Calendar tempDate = Calendar.getInstance();
            tempDate.setTimeInMillis(lTime);
            
            //soboty i niedziele
            if(tempDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || tempDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                return true;
            }
            //swieta stale
            int iMonth = tempDate.get(Calendar.MONTH) + 1;
            int iDay = tempDate.get(Calendar.DAY_OF_MONTH);
            
            if(iMonth == 1 && iDay == 1) { //nowy rok
                return true;
            }
            if(iMonth == 1 && iDay == 6) { //trzech kroli
                return true;
            }
            if(iMonth == 5 && iDay == 1) { //pierwszy maja
                return true;
            }
            if(iMonth == 5 && iDay == 3) { //trzeci maja
                return true;
            }
            if(iMonth == 8 && iDay == 15) { //Wniebowziecie NMP
                return true;
            }
            if(iMonth == 11 && iDay == 1) { //Wszystkich Swietych
                return true;
            }
            if(iMonth == 11 && iDay == 11) { //Narodowe Swieto Niepodleglosci
                return true;
            }
            if(iMonth == 12 && iDay == 25) { //1Boze Narodzenie
                return true;
            }
            if(iMonth == 12 && iDay == 26) { //2Boze Narodzenie
                return true;
            }

            // Only three of the map's movable dates count as free here. If getHoliday returns
            // null, the dereference throws and the catch reports the day as not free.
            HashMap<String, Calendar> swieta = getHoliday(tempDate.get(Calendar.YEAR));
            if(iMonth == swieta.get("Lany Poniedziałek").get(Calendar.MONTH)+1 && iDay == swieta.get("Lany Poniedziałek").get(Calendar.DAY_OF_MONTH)) { //Lany Poniedzialek
                return true;
            }
            if(iMonth == swieta.get("Zesłanie Ducha Świętego").get(Calendar.MONTH)+1 && iDay == swieta.get("Zesłanie Ducha Świętego").get(Calendar.DAY_OF_MONTH)) { //Zeslanie Ducha Swietego
                return true;
            }
            if(iMonth == swieta.get("Boże Ciało").get(Calendar.MONTH)+1 && iDay == swieta.get("Boże Ciało").get(Calendar.DAY_OF_MONTH)) { //Boze Cialo
                return true;
            }
            
            return false;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
    
    //---                                                                                                   
    //--- Funkcja przekazuje mapę zawierającą daty obchodzonych świąt ruchomych dla określonego roku      
    //---                                                                                                   
    public static HashMap<String, Calendar> getHoliday(int year) {
        log.trace("************************* getHoliday(year="+String.valueOf(year)+") ********************");
        try {
            HashMap<String, Calendar> swieta = new HashMap<String, Calendar>();
            // Rok przestepny                                                                          
            double yearFloor = Math.floor(year);
            // Gregorian leap rule applied in order: divisible by 4, except by 100, unless by 400.
            // For example, 1900 gives 0 and 2000 gives 1. The resulting 0 or 1 shifts every
            // ordinal after February.
            int leapYear = 0;
            if(yearFloor%4 == 0) {
                leapYear = 1;
            }
            if(yearFloor%100 == 0) {
                leapYear = 0;
            }
            if(yearFloor%400 == 0) {
                leapYear = 1;
            }
            
            // Wyliczenie dnia Wielkanocy
            double goldenNumber = year - 19*Math.floor(year/19);
            
            // Gregorian Easter arithmetic, with each remainder written as x minus n times
            // floor(x/n). For 2024 it gives goldenNumber 10, century 20, epact 4, weekdayOffset 5
            // and moonCorrection 0.
            double century = Math.floor(year/100);
            double yearInCentury = year - 100*century;
            double centuryLeapDays = Math.floor(century/4);
            double centuryLeapRemainder = century - 4*centuryLeapDays;
            
            double solarCorrection = Math.floor((century+8)/25);
            double lunarCorrection = Math.floor((century-solarCorrection+1)/3);
            double epact = (19*goldenNumber+century-centuryLeapDays-lunarCorrection+15) - 30*Math.floor((19*goldenNumber+century-centuryLeapDays-lunarCorrection+15)/30);
            
            double yearLeapDays = Math.floor(yearInCentury/4);
            double yearLeapRemainder = yearInCentury - 4*yearLeapDays;
            double weekdayOffset = (32+2*centuryLeapRemainder+2*yearLeapDays-epact-yearLeapRemainder) - 7*Math.floor((32+2*centuryLeapRemainder+2*yearLeapDays-epact-yearLeapRemainder)/7);
            
            double moonCorrection = Math.floor((goldenNumber+11*epact+22*weekdayOffset)/451);
            double easterMonth = Math.floor((epact+weekdayOffset-7*moonCorrection+114)/31);
            double easterDayOffset = (epact+weekdayOffset-7*moonCorrection+114) - 31*easterMonth;
            // Turns the month and day into a 1-based day of year. 31*month-34 gives the days
            // before that month in a common year: 59 for March and 90 for April. easterDayOffset+1
            // is the day of the month. For 2024: easterMonth 3, easterDayOffset 30, leapYear 1,
            // giving 59+30+1+1=91, which is 31 March.
            double easterOrdinal = -34+31*easterMonth+easterDayOffset+1+leapYear;
            
            // Obliczanie dat obchodzonych świąt ruchomych                                                            
            swieta.put("Tłusty czwartek", getHolidayDate(leapYear, (int)easterOrdinal-52, year));
            // Each feast is a fixed day offset from the Easter ordinal, for example +1 for the
            // Monday after Easter. The map keys are the names ifFreeDay looks up, so renaming one
            // breaks that lookup.
            swieta.put("Ostatnia sobota karnawału", getHolidayDate(leapYear, (int)easterOrdinal-50, year));
            swieta.put("Ostatki", getHolidayDate(leapYear, (int)easterOrdinal-47, year));
            swieta.put("Popielec", getHolidayDate(leapYear, (int)easterOrdinal-46, year));
            swieta.put("Niedziela Palmowa", getHolidayDate(leapYear, (int)easterOrdinal-7, year));
            swieta.put("Wielki Czwartek", getHolidayDate(leapYear, (int)easterOrdinal-3, year));
            swieta.put("Wielki Piątek", getHolidayDate(leapYear, (int)easterOrdinal-2, year));
            swieta.put("Wielka Sobota", getHolidayDate(leapYear, (int)easterOrdinal-1, year));
            swieta.put("Wielkanoc", getHolidayDate(leapYear, (int)easterOrdinal, year));
            swieta.put("Lany Poniedziałek", getHolidayDate(leapYear, (int)easterOrdinal+1, year));
            swieta.put("Wniebowstąpienie", getHolidayDate(leapYear, (int)easterOrdinal+39, year));
            swieta.put("Zesłanie Ducha Świętego", getHolidayDate(leapYear, (int)easterOrdinal+49, year));
            swieta.put("Boże Ciało", getHolidayDate(leapYear, (int)easterOrdinal+60, year));
            
            return swieta;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
    
    //---                                                                                                   
    //--- Funkcja przekazuje datę dla podanego numeru dnia w roku (pr - 1 dla roku przestępnego)    
    //---                                                                                                   
    public static Calendar getHolidayDate(int pr, int kt, int year) {
        log.trace("************************* getHolidayDate(pr="+String.valueOf(pr)+", kt="+String.valueOf(kt)+", year="+String.valueOf(year)+") ********************");
        try {
            // The thresholds are cumulative day counts at the end of each month (31, 59+pr, 90+pr,
            // 120+pr, 151+pr). Each one passed overwrites month and date, so the last one passed
            // wins. The month is zero-based, as GregorianCalendar expects. Example: pr 1 and kt 92
            // pass 31, 60 and 91, giving date 1 and month 3, which is 1 April. Ordinals from
            // getHoliday fall between late January and late June.
            int month = 0;
            int date = kt;
            if(kt>31) {
                date = kt-31;
                month = 1;
            }
            if(kt>59+pr) {
                date = kt-59-pr;
                month = 2;
            }
            if(kt>90+pr) {
                date = kt-90-pr;
                month = 3;
            }
            if(kt>120+pr) {
                date = kt-120-pr;
                month = 4;
            }
            if(kt>151+pr) {
                date = kt-151-pr;
                month = 5;
            }
            return new GregorianCalendar(year, month, date);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
