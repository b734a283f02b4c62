package scratchpush;
import net.fortuna.ical4j.data.CalendarBuilder;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchIcalTest {
  @Test public void t() throws Exception {
  String ics="BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:x\r\nBEGIN:VEVENT\r\nUID:u\r\nDTSTART;TZID=Europe/London:20260613T150000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
  net.fortuna.ical4j.model.Calendar c=new CalendarBuilder().build(new StringReader(ics));
  net.fortuna.ical4j.model.Component e=(net.fortuna.ical4j.model.Component)c.getComponents().get(0);
  net.fortuna.ical4j.model.property.DtStart d=(net.fortuna.ical4j.model.property.DtStart)e.getProperty("DTSTART");
  System.out.println("SCRATCH " + d.getValue()+" "+d.getDate().getTime()+" tz="+d.getTimeZone()+ " default="+java.util.TimeZone.getDefault().getID()+" "+java.util.Locale.getDefault()+" cal="+java.util.Calendar.getInstance().getClass());
  java.util.TimeZone tz = d.getTimeZone();
  System.out.println("SCRATCH offset " + (tz==null?null:tz.getOffset(1781359200000L)) + " raw " + (tz==null?null:tz.getRawOffset()));
  }
}
