package abbi.io.abbisdk;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class LogEntry {

    private String message;
    private long timestampMillis;
    private int level;

    public LogEntry(int level, String message, long timestampMillis){
        this.level = level;
        this.message = message;
        this.timestampMillis = timestampMillis;
    }

    /**
     * Only ERROR entries get a label. Other levels keep an empty slot, which leaves two spaces
     * before the message.
     */
    @Override
    public String toString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
        return String.format("%s : %s %s", date, level == Log.ERROR ? "ERROR:" :"", message);
    }
}
