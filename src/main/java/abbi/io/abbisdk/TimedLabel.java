/*
 * A serializable pair of a label string and a boxed Long time, read and written only through plain
 * getters and setters.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

public class TimedLabel implements Serializable{

    private Long time;

    private String label;


    public String getLabel() {
        return label;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getTime() {
        return time;
    }
}
