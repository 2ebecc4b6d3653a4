package abbi.io.abbisdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Manages motion detection of the device.
 *
 */
public class MotionDetector implements SensorEventListener {
    private ArrayList<Double> magnitudeWindow;
    /**
     * -1 marks that no gyroscope reading has arrived yet; a magnitude is never negative.
     */
    private double lastMagnitude = -1;
    private float[] lastValues = new float[3];
    /**
     * Static, so every new MotionDetector replaces the manager all instances use.
     */
    private static SensorManager sensorManager;
    private Sensor linearAccelerometer;
    private Sensor gyroscope;

    public MotionDetector(){
        sensorManager = (SensorManager) ABBI.getApp().getSystemService(Context.SENSOR_SERVICE);
        // magnitudeWindow is created only inside this check, so classifyWindow needs a non-null
        // SensorManager.
        if(sensorManager!=null) {
            // get accelerometer
            linearAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // gyro can be null, since some devices does not have it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Only set on API 18 and up; start() registers only the linear accelerometer.
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
            }
            magnitudeWindow = new ArrayList<>();
        }
    }

    /**
     * Calculates the similarity between the two decimals.
     * @param x first value
     * @param y second value
     * @return the computed similarity
     */
    private double similarity(double x , double y) {
        // Scales both values by the same factor, then returns 1 minus smaller/larger, e.g. x=25,
        // y=20 gives 1 - 20/25 = 0.2. Equal nonzero inputs give 0.
        while (x > 1) { x /= 10; y /= 10; }
        return 1 - (x > y ? y / x : x / y);
    }

    /**
     * Rounds the input to dp decimal places.
     * @param input input value
     * @param dp the number of decimal places
     * @return the scaled value
     */
    private double roundTo(double input, double dp) {
        double scale = Math.pow(10, dp);
        return Math.round(input * scale) / scale;
    }

    /**
     * Calculates the magnitude of a vector.
     * @param values values in vector
     * @return magnitude of the vector
     */
    private double vectorMagnitude(float...values) {
        // Euclidean length, e.g. (3, 4, 0) gives 5.
        double sum = 0;
        for (int i = 0; i < values.length; i++) sum += (values[i] * values[i]);
        return Math.sqrt(sum);
    }

    /**
     * Adds the magnitude of the values to the window. Once the window holds 10 values,
     * computes their mean, reports the motion state by thresholding it and clears the window.
     * @return the computed mean, or 0 while the window is being filled
     */
    public double classifyWindow(float[] values) {
        double currentMag = roundTo(vectorMagnitude(values), 3);

        // The window fills with 10 samples; the call that finds it full classifies and clears
        // without adding its own sample, so each classification spans 11 calls.
        if (magnitudeWindow.size() == 10) {
            double windowTotal = 0;
            int windowSize = magnitudeWindow.size();
            for (int i = 0; i < windowSize; i++) windowTotal += magnitudeWindow.get(i);
            double mean = windowTotal / windowSize;

            // Bands on the mean are below 0.008, up to 0.05 and up to 0.08, with everything higher
            // reported as RUNNING.
            if (mean < 0.008) ActivityState.getInstance().setMotionState("STATIC"); // static
            else if (mean > 0.008 && mean <= 0.05) ActivityState.getInstance().setMotionState("SLOW_WALK"); // slow
            else if (mean > 0.05 && mean <= 0.08) ActivityState.getInstance().setMotionState("FAST_WALK"); // fast
            else ActivityState.getInstance().setMotionState("RUNNING"); // running
            magnitudeWindow.clear();
            return mean;
        }
        magnitudeWindow.add(currentMag);
        return 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Handles changes in sensor events.
     * Classifies linear accelerometer outputs and keeps the last uncalibrated gyroscope output.
     * @param event Sensor data.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] value;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
                value = event.values;
                classifyWindow(value);
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                // Copies the three axes so lastValues holds its own array, not event.values.
                value = new float[3];
                value[0] = event.values[0];
                value[1] = event.values[1];
                value[2] = event.values[2];
                double magnitude = vectorMagnitude(value);
                if (-1 != lastMagnitude) {
                    similarity(magnitude, lastMagnitude);
                }
                lastMagnitude = magnitude; // last magnitude
                lastValues = value; // last values
                break;
        }
    }

    /**
     * Starts the motion detector.
     */
    public void start() {
        if(sensorManager!=null) {
            // register linear accelerometer
            sensorManager.registerListener(this, linearAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Stops the motion detector.
     */
    public void stop() {
        if(sensorManager!=null) {
            // Removes this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }
}
