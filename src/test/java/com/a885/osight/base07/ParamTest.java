/*
 * Checks the parameter round trip. gimAssist opens ParamSetActivity with its current values, and
 * the edited values come back as an OK result that changes the distance, speed and gear. A field
 * the parser refuses keeps the screen open.
 */
package com.a885.osight.base07;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParamTest {
    private static ParamSetActivity open(Intent intent, String circumference) {
        ParamSetActivity screen = Robolectric.buildActivity(ParamSetActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.param_circumference)).setText(circumference);
        return screen;
    }

    @Test
    public void editedParametersChangeTotalSpeedAndGear() {
        Rig rig = new Rig();
        rig.connect();
        // 10 wheel revolutions and 5 crank revolutions in 5120 ticks: 120 rpm and 60 rpm, a ratio
        // of 2.
        rig.csc(100, 1024, 50, 1024);
        rig.csc(110, 6144, 55, 6144);
        rig.activity.findViewById(R.id.buttonParam).performClick();
        ShadowActivity.IntentForResult started = shadowOf(rig.activity).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);

        ParamSetActivity screen = open(started.intent, "1000");
        assertEquals("50", ((EditText) screen.findViewById(R.id.param_chainring)).getText().toString());
        ((EditText) screen.findViewById(R.id.param_cogs)).setText("11, 20, 25");
        screen.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(rig.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // With circumference 1000, the total of 10 revolutions shows as 10 * 1000 / 1e6 = 0.01 km
        // as soon as the result arrives. It uses the default-locale %f format, not the render's
        // %.2f.
        assertEquals(String.format("%f", 0.01), rig.text(R.id.textTR));
        rig.tick(StateMachine.WARMUP_STEPS + 1);
        // 120 rpm * 1000 mm * 60 / 1e6 = 7.2 km/h. Of 50/11, 50/20 and 50/25, the ratio 2 is
        // nearest 50/25, the third cog.
        assertEquals("7.2", rig.text(R.id.textTL));
        assertEquals("3", rig.text(R.id.textGearDisp));
    }

    @Test
    public void anEmptyFieldIsRefusedAndTheScreenStays() {
        Intent intent = new Intent();
        new MeasurementProcessor().putParams(intent);
        // An empty circumference splits into one empty part, which Float.parseFloat refuses.
        ParamSetActivity screen = open(intent, "");
        screen.findViewById(R.id.button_ok).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.param_refused), ShadowToast.getTextOfLatestToast());
    }
}
