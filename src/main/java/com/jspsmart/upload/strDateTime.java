package com.jspsmart.upload;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class strDateTime{
	
   
   /**
    * Created once with the object, so every call to getDateTime reports the construction time, not
    * the call time.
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
   
   // Concatenates the unpadded calendar fields (month is zero-based) of the time the object was created
   public String getDateTime (){ 
      intYear        = aCalendar.get(Calendar.YEAR);
      intMonth       = aCalendar.get(Calendar.MONTH);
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
      // Fields have no separators or padding, so length varies: 2024, month index 0, day 5,
      // 9:07:03.042 gives "20240597342".
      strDateTime    = String.valueOf(new StringBuffer(String.valueOf(String.valueOf(strYear))).append(strMonth).append(strDay).append(strHour).append(strMinute).append(strSecond).append(strMilliS));
      return strDateTime;
   }
   
}
