/*
 * Reads the geomagnetic rotation vector sensor, turns each reading into a compass heading in
 * degrees, and hands heading and accuracy to subclasses through onCompassValuesChanged. Listening
 * starts in onResume and stops in onPause. Readings are stored in fields and delivered through an
 * UpdateLimiter instead of on every sensor event.
 */
package de.norrebex.joinr.activities.map;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import de.norrebex.joinr.activities.parents.JoinrGroupActivity;
import de.norrebex.joinr.caches.UpdateLimiter;

/**
 * Sensor Connector for compass interactions
 *
 */

public abstract class MapSensorParentActivity extends JoinrGroupActivity implements SensorEventListener {
    // sensors
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private Sensor mCompass;


    /**
     * Latest accuracy and heading, written by onSensorChanged and read by the limiter callback.
     */
    private int mAccuracy;
    private float mHeading;

    // compass values update limit
    private UpdateLimiter mLimiter = new UpdateLimiter(50) {
        @Override
        public void onUpdateInterval() {
            super.onUpdateInterval();
            // The fields are read when the limiter fires, so subclasses get the newest stored
            // reading.
            onCompassValuesChanged(mHeading, mAccuracy);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // compass sensor
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);

    }

    // register sensors
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_UI);
    }

    // unregister sensors
    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        try {
            if (event.sensor.getType() == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) {

                mAccuracy = event.accuracy;

                // A 9-element array receives the 3x3 rotation matrix, from which getOrientation
                // fills azimuth, pitch and roll in radians.
                float[] mRotationMatrix = new float[9];
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                float[] orientation = new float[3];
                SensorManager.getOrientation(mRotationMatrix, orientation);
                // Azimuth lies in -π..π, so the heading ranges from -180 to 180; for example π/2
                // becomes 90.
                mHeading = (float) Math.toDegrees(orientation[0]);

                mLimiter.scheduleUpdate();
            }
        } catch (Exception e ) {
        }
    }

    /**
     * Subclasses receive the heading in degrees together with the sensor's accuracy value.
     */
    public abstract void onCompassValuesChanged(float mHeading, int mAccuracy);

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
