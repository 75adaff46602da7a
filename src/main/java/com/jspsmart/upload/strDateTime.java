package com.jspsmart.upload;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class strDateTime{
	
   
   /**
    * Set to the time of each getDateTime call, so every call reports the call time.
    */
   GregorianCalendar aCalendar    = new GregorianCalendar();
   Date now;
   int intYear;
   int intMonth;
   int intDay;
   int intHour;
   int intMinute;
   int intSecond;
   int intMilliS;
   String strDateTime;
   String strYear;
   String strMonth;
   String strDay;
   String strHour;
   String strMinute;
   String strSecond;
   String strMilliS;
   
   // Concatenates the unpadded calendar fields (month 1 to 12) of the time of the call
   public String getDateTime (){ 
      now            = new Date();
      aCalendar.setTime(now);
      intYear        = aCalendar.get(Calendar.YEAR);
      intMonth       = aCalendar.get(Calendar.MONTH) + 1;
      intDay         = aCalendar.get(Calendar.DAY_OF_MONTH);
      intHour        = aCalendar.get(Calendar.HOUR_OF_DAY) ;
      intMinute      = aCalendar.get(Calendar.MINUTE) ;
      intSecond      = aCalendar.get(Calendar.SECOND) ;
      intMilliS      = aCalendar.get(Calendar.MILLISECOND) ;
      strYear        = Integer.toString(intYear);
      strMonth       = Integer.toString(intMonth);
      strDay         = Integer.toString(intDay);
      strHour        = Integer.toString(intHour);
      strMinute      = Integer.toString(intMinute);
      strSecond      = Integer.toString(intSecond);
      strMilliS      = Integer.toString(intMilliS);
      // Fields have no separators or padding, so length varies: 2024, January (1), day 5,
      // 9:07:03.042 gives "20241597342".
      strDateTime    = strYear + strMonth + strDay + strHour + strMinute + strSecond + strMilliS;
      return strDateTime;
   }
   
}
