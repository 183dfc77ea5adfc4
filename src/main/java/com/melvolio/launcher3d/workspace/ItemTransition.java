/*
 * Moves one BobbingIcon in a straight line from a start point to an end point over a fixed
 * duration, drawing it on every frame. A caller calls start, which places the icon at the start
 * point, calls the listener's onStart and marks the transition running. Progress advances only
 * inside draw, using the frame delta, so the icon moves only while this group is drawn; act adds
 * nothing. When the duration is reached, the state is cleared, onEnd fires and the icon is
 * released.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

public class ItemTransition extends WidgetGroup {
    TransitionListener listener;
    BobbingIcon target;
    Vector2 startPos, endPos;
    boolean running = false;
    /**
     * duration is in seconds to match Gdx delta time; start resets elapsed to zero.
     */
    float duration = 0.2f, elapsed = 0;

    public interface TransitionListener {
        void onStart(BobbingIcon bobbingIcon); // Called before the transition begins.
        void onEnd(BobbingIcon bobbingIcon); // Called once the transition ends.
    }

    public void start(BobbingIcon target, Vector2 startpos, Vector2 endpos, TransitionListener listener) {
        this.target = target;
        this.listener = listener;
        elapsed = 0.0f;
        startPos = startpos;
        endPos = endpos;
        if (target != null)
            target.setPosition(startpos.x, startpos.y);
        if (this.listener != null)
            listener.onStart(target);
        running = true;
    }

    @Override
    public void layout() {
        super.layout();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        if (running && target != null) {
            elapsed += Gdx.graphics.getDeltaTime();
            // Clamping keeps progress at 1 once time runs out. For example, elapsed 0.3 with
            // duration 0.2 gives 1.0, so x and y land exactly on endPos.
            float progress = Interpolation.linear.apply(Math.min(elapsed, duration) / duration);
            float dx = endPos.x - startPos.x;
            float dy = endPos.y - startPos.y;
            float x = dx * progress + startPos.x;
            float y = dy * progress + startPos.y;
            target.setPosition(x, y);

            target.drawBobbing(batch, parentAlpha);
            // onEnd runs before release. The fields are cleared first, so start may reuse this
            // transition, even from onEnd.
            if (Math.min(elapsed, duration) >= duration) {
                BobbingIcon ended = target;
                TransitionListener endListener = listener;
                target = null;
                listener = null;
                running = false;
                if (endListener != null)
                    endListener.onEnd(ended);
                ended.release();
            }
        }
    }
}
