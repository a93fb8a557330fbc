/*
 * Callbacks for picking quality and connecting. The no-argument invoke connects the activity's
 * control channel to the target held in item. The one-argument invoke pairs the picked string with
 * the other half of the current StartCommand and calls CameraCommands.setQuality. owner and item
 * change type by call path: MainActivity and PcTarget for invoke(), CameraCommands and
 * StartCommand for invoke(Object).
 */
package app.camera;

import com.teachslides.cam.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Callbacks for the size and frame rate pickers, and for connecting to a chosen target. */
public final class QualityListener implements Function1, Function0 {
    public final int mode;
    public final Object owner;
    public final Object item;

    public QualityListener(Object owner, Object item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override public Object invoke() {
        ControlChannel control = ((MainActivity) owner).control;
        control.connect((PcTarget) item);
        return Unit.INSTANCE;
    }

    @Override public Object invoke(Object value) {
        Object owner = this.owner;
        Object item = this.item;
        String picked = (String) value;
        switch (mode) {
            // In mode 0 the pick is a size and the rate is kept from the command; in any other
            // mode the pick is a rate and the size is kept.
            case 0: {
                String fps = ((StartCommand) item).rate;
                ((CameraCommands) owner).setQuality(picked, fps);
                return Unit.INSTANCE;
            }
            default: {
                String size = ((StartCommand) item).size;
                ((CameraCommands) owner).setQuality(size, picked);
                return Unit.INSTANCE;
            }
        }
    }
}
